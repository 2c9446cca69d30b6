/*
 * Lets an employee type an issue and posts it to the server as feedback, showing a blocking
 * progress dialog while the request runs. The report button checks the text box and hands
 * non-empty text to reportIssue, which builds a JSON body and sends it through an anonymous
 * HttpAsyncTaskHelper subclass. That subclass's onPostExecute shows the server's message and
 * closes the dialog. The text box and the single progress dialog are fields shared by the click
 * handler, the request callbacks and prepareProgressDialog. sendEmail posts an IssueModel carrying
 * the device IMEI to a separate support endpoint and uses no dialog.
 */
package qa.isc.ISCDispatcher.activities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.reflect.TypeToken;

import org.json.JSONException;
import org.json.JSONObject;

import qa.isc.ISCDispatcher.R;
import qa.isc.ISCDispatcher.enums.HttpRequestType;
import qa.isc.ISCDispatcher.helpers.Global;
import qa.isc.ISCDispatcher.helpers.Helper;
import qa.isc.ISCDispatcher.helpers.HttpAsyncTaskHelper;
import qa.isc.ISCDispatcher.models.IssueModel;
import qa.isc.ISCDispatcher.models.ResponseModel;

public class ReportIssueActivity extends AppCompatActivity {

    EditText issueEditText;
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.report_issue);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The up arrow in the toolbar behaves exactly like the back key.
        toolbar.setNavigationOnClickListener((View v)-> {
            onBackPressed();
        });

        issueEditText = findViewById(R.id.issue_etxt);
        final LinearLayout requiredIssue = findViewById(R.id.required_message);

        Button reportButton = findViewById(R.id.report_btn);

        reportButton.setOnClickListener((View v)-> {
            // String.valueOf turns the Editable into plain text; only a zero-length string counts
            // as missing, so text made only of spaces is still sent.
            String message = String.valueOf(issueEditText.getText());

            // An empty box shows the required hint and sends nothing; otherwise the hint is hidden
            // again before the request starts.
            if(message.isEmpty()) {
                requiredIssue.setVisibility(View.VISIBLE);
            } else {
                requiredIssue.setVisibility(View.GONE);
                reportIssue(message);
            }
        });
    }

    void reportIssue(String message) {

        // The dialog is shown before the connectivity check, so every branch below has to dismiss
        // it; it is not cancelable, so the user cannot close it themselves.
        prepareProgressDialog();

        // When Helper.isConnected reports no connection, the dialog is simply closed again and no
        // message is shown.
        if(Helper.isConnected(getApplicationContext())) {

            // Request body: a fixed title from resources, the typed text, the employee id from the
            // global device model and the literal sender type Employee.
            JSONObject stringContent = new JSONObject();

            try {
                stringContent.put("Title", getString(R.string.report_title));
                stringContent.put("Description", message);
                stringContent.put("SenderId", Global.deviceModel.getEmployeeId());
                stringContent.put("SenderType", "Employee");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            TypeToken<Object> token = new TypeToken<Object>(){};

            // The URL given to execute is the server address plus Feedback/Create, and the
            // helper's ResponseModel arrives in onPostExecute.
            new HttpAsyncTaskHelper(getApplicationContext(), HttpRequestType.HttpPost, token, stringContent.toString()) {

                @Override
                protected void onPostExecute(ResponseModel response) {

                    // Any exception here, including a null response making isSuccess fail, falls
                    // back to the generic server error text and is written to the log file.
                    try {

                        if (response.isSuccess()) {

                            Helper.alert(getApplicationContext(), response.getMessage());
                            // Only a successful report clears the box; a failed one keeps the text
                            // so it can be sent again.
                            issueEditText.setText("");
                            progressDialog.dismiss();

                        } else {
                            Helper.alert(getApplicationContext(), response.getMessage());
                            progressDialog.dismiss();
                        }

                    } catch (Exception ex) {

                        Helper.alert(getApplicationContext(), getString(R.string.server_error_message));
                        progressDialog.dismiss();
                        Helper.logExceptionToFile(ex);
                    }
                }
            }.execute(Global.serverAddress + "Feedback/Create");
        } else {
            progressDialog.dismiss();
        }
    }

    /**
     * Sends the text as an IssueModel with the device IMEI to Support/ReportIssue. Unlike
     * reportIssue, it shows no progress dialog and does nothing at all when offline.
     */
    void sendEmail(String message) {

        if (Helper.isConnected(getApplicationContext())) {

            IssueModel issue = new IssueModel();
            issue.setIMEI(Global.deviceModel.getIMEI());
            issue.setMessage(message);

            String params = issue.toJson();

            TypeToken<Object> token = new TypeToken<Object>(){};

            new HttpAsyncTaskHelper(getApplicationContext(), HttpRequestType.HttpPost, token, params) {

                @Override
                protected void onPostExecute(ResponseModel response) {

                    try {

                        if (response.isSuccess()) {
                            Helper.alert(getApplicationContext(), response.getMessage());
                            issueEditText.setText("");
                        } else {
                            Helper.alert(getApplicationContext(), response.getMessage());
                        }
                    } catch (Exception ex) {
                        Helper.alert(getApplicationContext(), getString(R.string.server_error_message));
                        Helper.logExceptionToFile(ex);
                    }
                }
            }.execute(Global.serverAddress + "Support/ReportIssue");
        }
    }
    
    /**
     * Creates the dialog once and reuses it, so later reports only show the same instance again.
     */
    private void prepareProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(ReportIssueActivity.this);
            progressDialog.setMessage(getString(R.string.progress_message));
            progressDialog.setCancelable(false);
        }

        progressDialog.show();
    }
}
