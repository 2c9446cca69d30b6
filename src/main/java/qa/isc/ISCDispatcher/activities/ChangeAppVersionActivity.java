/*
 * Looks up an item by serial number, typed or scanned through BarcodeScannerActivity, and lets the
 * user choose a new application version for it. searchSerialNumber posts the serial to the
 * GetChangeForm endpoint. The returned model replaces the shared formModel field, and drawForm
 * renders it into the form and the version spinner. Spinner selections write the chosen version id
 * and name back into formModel. The save button then posts formModel's values to
 * ChangeApplicationVersion and closes the screen on success. A successful search has to come
 * before saving, since changeApplicationVersion dereferences formModel directly.
 */
package qa.isc.ISCDispatcher.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import qa.isc.ISCDispatcher.R;
import qa.isc.ISCDispatcher.enums.HttpRequestType;
import qa.isc.ISCDispatcher.helpers.Global;
import qa.isc.ISCDispatcher.helpers.Helper;
import qa.isc.ISCDispatcher.helpers.HttpAsyncTaskHelper;
import qa.isc.ISCDispatcher.models.ApplicationVersionModel;
import qa.isc.ISCDispatcher.models.ChangeAppVersionFormModel;
import qa.isc.ISCDispatcher.models.ResponseModel;
import qa.isc.ISCDispatcher.util.PermissionUtils;

public class ChangeAppVersionActivity extends AppCompatActivity {
    /**
     * Held so the anonymous scan-button listener can pass the activity to
     * ActivityCompat.requestPermissions, where "this" would refer to the listener.
     */
    Activity mActivity;
    ProgressBar loading;
    LinearLayout formLayout;
    LinearLayout objectNumberLayout;
    Spinner appVersionsSpinner;
    EditText serialNumEditTxt;
    TextView objectNumber;
    TextView currentAppVersion;
    /**
     * Form data from the last successful search. Each search replaces it, spinner selections
     * update it in place, and it is the only source for the save request.
     */
    ChangeAppVersionFormModel formModel;

    //Request codes
    private static final int BARCODE_REQUEST_CODE = 2;
    /**
     * These codes are matched in onActivityResult and onRequestPermissionsResult, which route the
     * scanner result and the permission answer back to this screen.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 3;

    //Permissions
    private static String[] barcodeReaderPermissions =  {Manifest.permission.CAMERA};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_app_version);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // requireNonNull throws at once if the toolbar did not become the support action bar,
        // rather than failing later on a null action bar.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The toolbar's up arrow behaves exactly like the back button.
                onBackPressed();
            }
        });

        mActivity = this;
        loading = findViewById(R.id.loading);
        formLayout = findViewById(R.id.form_layout);
        objectNumberLayout = findViewById(R.id.object_number_layout);
        objectNumber = findViewById(R.id.object_number);
        currentAppVersion = findViewById(R.id.current_app_version);
        appVersionsSpinner = findViewById(R.id.app_versions_spinner);
        appVersionsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Position 0 is the "select version" placeholder that drawForm adds, so choosing
                // it leaves formModel unchanged. For example, choosing position 2 stores the id
                // and name of the second version the server supplied.
                if(position > 0){
                    ApplicationVersionModel applicationVersion = (ApplicationVersionModel)adapterView.getItemAtPosition(position);
                    formModel.setNewApplicationVersionId(applicationVersion.getId());
                    formModel.setNewApplicationVersion(applicationVersion.getName());
                }
            }
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });
        serialNumEditTxt = findViewById(R.id.serial_number);

        serialNumEditTxt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action triggers a lookup. Returning true consumes it, while false
                // lets other editor actions run their default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    searchSerialNumber(serialNumEditTxt.getText().toString());
                    Helper.hideSoftKeyboard(v);
                    return true;
                }
                return false;
            }
        });
        serialNumEditTxt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Leaving the field also runs a lookup, so a serial number is searched whether the
                // user presses Done or just moves focus elsewhere.
                if(!hasFocus){
                    searchSerialNumber(serialNumEditTxt.getText().toString());
                    Helper.hideSoftKeyboard(v);
                }
            }
        });

        //Scan button
        Button scanBtn = findViewById(R.id.scan_btn);
        scanBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // With the camera permission already held, the scanner opens directly. Otherwise
                // the answer arrives in onRequestPermissionsResult, which opens the scanner if the
                // permission is granted.
                if(PermissionUtils.permissionsAlreadyGranted(getApplicationContext(), barcodeReaderPermissions)){
                    Intent intent = new Intent(getApplicationContext(), BarcodeScannerActivity.class);
                    startActivityForResult(intent, BARCODE_REQUEST_CODE);
                } else {
                    ActivityCompat.requestPermissions(mActivity , barcodeReaderPermissions, REQUEST_CAMERA_PERMISSION);
                }
            }
        });

        Button saveButton = findViewById(R.id.saveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                changeApplicationVersion();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the scanner request is handled; other request codes pass through the switch
        // untouched.
        switch(requestCode) {
            case BARCODE_REQUEST_CODE:
                // The scanner returns its text under the "result" extra. It is shown in the serial
                // field and searched at once, as if typed and confirmed.
                if(resultCode == Activity.RESULT_OK){
                    String barcode = data.getStringExtra("result");
                    serialNumEditTxt.setText(barcode);
                    searchSerialNumber(serialNumEditTxt.getText().toString());
                }
                break;
            }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(requestCode == REQUEST_CAMERA_PERMISSION){
            // A single permission is requested, so only the first grant result is checked. An
            // empty array, which occurs when the request is interrupted, is treated as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent(getApplicationContext(), BarcodeScannerActivity.class);
                startActivityForResult(intent, BARCODE_REQUEST_CODE);
            } else {
                // The snackbar receives only the permissions that were not granted, computed from
                // the parallel permissions and grantResults arrays.
                PermissionUtils.displayConditionalPermissionDenialSnackbar(this, R.string.camera_permission_message, PermissionUtils.whichPermissionsNotGranted(permissions, grantResults), REQUEST_CAMERA_PERMISSION, false);
            }
        }
    }

    /**
     * Null or empty input is ignored silently. Without a connection an alert is shown and no
     * request is sent.
     */
    private void searchSerialNumber(String serialNumber) {

        if(!TextUtils.isEmpty(serialNumber)){
            if (Helper.isConnected(getApplicationContext())) {
                // The progress bar is hidden by every branch of onPostExecute, or by the outer
                // catch if building or starting the task throws.
                loading.setVisibility(View.VISIBLE);
                try {
                    JSONObject jsonParam = new JSONObject();
                    try {
                        jsonParam.put("ItemSerialNumber", serialNumber);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The anonymous subclass keeps the generic argument so the helper can
                    // deserialize the response object as ChangeAppVersionFormModel. The cast in
                    // onPostExecute depends on this.
                    final TypeToken type = new TypeToken<ChangeAppVersionFormModel>() {
                    };
                    new HttpAsyncTaskHelper(getApplicationContext(), HttpRequestType.HttpPost, type, jsonParam.toString()) {
                        @Override
                        protected void onPostExecute(ResponseModel responseModel) {
                            try {
                                if (responseModel.isSuccess()) {
                                    loading.setVisibility(View.GONE);
                                    // The new model replaces any earlier one, including a version
                                    // already chosen for the previous item.
                                    formModel = (ChangeAppVersionFormModel) responseModel.getObject();
                                    drawForm();
                                } else {
                                    loading.setVisibility(View.GONE);
                                    Helper.alert(getApplicationContext(), responseModel.getMessage());
                                }
                            } catch (Exception ex) {
                                // Any failure while handling the response is reported as a generic
                                // server error and logged. This covers a null responseModel or a
                                // failed cast.
                                Helper.alert(getApplicationContext(), getString(R.string.server_error_message));
                                Helper.logExceptionToFile(ex);
                                loading.setVisibility(View.GONE);
                            }
                        }
                    }.execute(Global.serverAddress + "/ApplicationVersion/GetChangeForm");
                } catch (Exception ex) {
                    Helper.logExceptionToFile(ex);
                    loading.setVisibility(View.GONE);
                }
            } else {
                Helper.alert(getApplicationContext(), getString(R.string.connection_error_message));
            }
        }
    }

    private void drawForm() {
        // Does nothing when the search produced no model.
        if(formModel != null){
            formLayout.setVisibility(View.VISIBLE);
            currentAppVersion.setText(formModel.getOldApplicationVersionName());
            // The object-number row appears only when the server sent a non-empty value. Otherwise
            // it is hidden, so a previous item's number does not linger.
            if(!TextUtils.isEmpty(formModel.getObjectNumber())){
                objectNumber.setText(formModel.getObjectNumber());
                objectNumberLayout.setVisibility(View.VISIBLE);
            }else {
                objectNumberLayout.setVisibility(View.GONE);
            }
            // When no version list comes back, the spinner keeps whatever adapter it already had.
            if(formModel.getApplicationVersions() != null){
                List<ApplicationVersionModel> models = new ArrayList<>();
                // A placeholder with id 0 goes first, so real versions start at position 1.
                // changeApplicationVersion rejects ids of 0 or below, so the placeholder can never
                // be saved.
                models.add(new ApplicationVersionModel(0,getString(R.string.select_version)));
                models.addAll(formModel.getApplicationVersions());
                // ArrayAdapter displays each ApplicationVersionModel using its toString().
                ArrayAdapter<ApplicationVersionModel> versionsDataAdapter = new ArrayAdapter<ApplicationVersionModel>(getApplicationContext(), android.R.layout.simple_spinner_dropdown_item, models);
                versionsDataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                appVersionsSpinner.setAdapter(versionsDataAdapter);
            }
        }
    }

    private void changeApplicationVersion() {

        if (Helper.isConnected(getApplicationContext())) {
            // A version id of 0 or below means no real version has been chosen since the form was
            // loaded.
            if(formModel.getNewApplicationVersionId() <= 0){
                Helper.alert(getApplicationContext(), getString(R.string.version_required));
            }else {
                loading.setVisibility(View.VISIBLE);
                try {

                    // The request body carries the item id, the new version's id and name, and the
                    // current version name, all read from formModel.
                    JSONObject jsonParam = new JSONObject();
                    try {
                        jsonParam.put("ItemId", formModel.getItemId());
                        jsonParam.put("NewApplicationVersionId", formModel.getNewApplicationVersionId());
                        jsonParam.put("NewApplicationVersion", formModel.getNewApplicationVersion());
                        jsonParam.put("OldApplicationVersion", formModel.getOldApplicationVersionName());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    final TypeToken type = new TypeToken<ChangeAppVersionFormModel>() {
                    };
                    new HttpAsyncTaskHelper(getApplicationContext(), HttpRequestType.HttpPost, type, jsonParam.toString()) {
                        @Override
                        protected void onPostExecute(ResponseModel responseModel) {
                            try {
                                if (responseModel.isSuccess()) {
                                    loading.setVisibility(View.GONE);
                                    Helper.alert(getApplicationContext(), responseModel.getMessage());
                                    // On success the server's message is shown and the activity
                                    // closes. On failure it stays open so the user can pick again.
                                    finish();
                                } else {
                                    loading.setVisibility(View.GONE);
                                    Helper.alert(getApplicationContext(), responseModel.getMessage());
                                }
                            } catch (Exception ex) {
                                Helper.alert(getApplicationContext(), getString(R.string.server_error_message));
                                Helper.logExceptionToFile(ex);
                                loading.setVisibility(View.GONE);
                            }
                        }
                    }.execute(Global.serverAddress + "/ApplicationVersion/ChangeApplicationVersion");
                } catch (Exception ex) {
                    Helper.logExceptionToFile(ex);
                    loading.setVisibility(View.GONE);
                }
            }
        } else {
            Helper.alert(getApplicationContext(), getString(R.string.connection_error_message));
        }
    }
}
