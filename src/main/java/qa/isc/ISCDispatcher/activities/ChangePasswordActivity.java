/*
 * Validates a current, new and confirmation password, then posts them with the device's employee
 * id to the Account/ChangePassword endpoint. checkValidation runs the per-field rules first,
 * followed by a check that the new and confirmation values match. If the server accepts the
 * change, the new password is written to the "UserSettings" preferences under "password" and the
 * screen closes. Otherwise the server's message is shown.
 */
package qa.isc.ISCDispatcher.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.reflect.TypeToken;

import java.util.Objects;

import qa.isc.ISCDispatcher.R;
import qa.isc.ISCDispatcher.enums.HttpRequestType;
import qa.isc.ISCDispatcher.helpers.Global;
import qa.isc.ISCDispatcher.helpers.Helper;
import qa.isc.ISCDispatcher.helpers.HttpAsyncTaskHelper;
import qa.isc.ISCDispatcher.models.ChangePasswordModel;
import qa.isc.ISCDispatcher.models.ResponseModel;

public class ChangePasswordActivity extends AppCompatActivity {
    EditText currentPassword,confirmPassword, newPassword;
    /**
     * Copies of the field texts are kept as fields so the asynchronous callback can still read the
     * new password after applyPasswordChange returns.
     */
    String textCurrentPassword, textNewPassword, textConfirmPassword;
    SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Shared Preferences
        sharedPreferences = getSharedPreferences("UserSettings", Context.MODE_PRIVATE);

        currentPassword = findViewById(R.id.currentPasswordText);
        confirmPassword = findViewById(R.id.confirmPasswordText);
        newPassword = findViewById(R.id.newPasswordText);
        Button saveButton = findViewById(R.id.saveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                applyPasswordChange();
            }
        });
    }

    /**
     * Errors appear on the offending field through setError, and nothing is sent unless every
     * check passes. With no connection the method returns without any message.
     */
    public void applyPasswordChange() {
        textCurrentPassword = currentPassword.getText().toString();
        textNewPassword = newPassword.getText().toString();
        textConfirmPassword = confirmPassword.getText().toString();

        if(checkValidation(textCurrentPassword, textNewPassword, textConfirmPassword)){

            // This runs after checkValidation, so a mismatch is reported only once all fields are
            // filled and the new password has passed its rules.
            if(textNewPassword.equals(textConfirmPassword)){

                if (Helper.isConnected(getApplicationContext())) {
                    try {

                        ChangePasswordModel model = new ChangePasswordModel();
                        // The account is identified by the employee id in the global device model.
                        // If that model is null, the exception is caught below and only logged.
                        model.setId(Global.deviceModel.getEmployeeId());
                        model.setOldPassword(textCurrentPassword);
                        model.setNewPassword(textNewPassword);
                        model.setConfirmPassword(textConfirmPassword);
                        String jsonParam = model.toJson();

                        // The response object is never read, so a plain Object type token is
                        // enough.
                        final TypeToken type = new TypeToken<Object>() {
                        };
                        new HttpAsyncTaskHelper(getApplicationContext(), HttpRequestType.HttpPost, type, jsonParam) {
                            @Override
                            protected void onPostExecute(ResponseModel responseModel) {
                                try {
                                    if (responseModel.isSuccess()) {
                                        Helper.alert(getApplicationContext(), responseModel.getMessage());
                                        // Store the new password in shared preferences
                                        sharedPreferences.edit().putString("password",textNewPassword).apply();
                                        finish();
                                    } else {
                                        Helper.alert(getApplicationContext(), responseModel.getMessage());
                                    }
                                } catch (Exception ex) {
                                    Helper.alert(getApplicationContext(), getString(R.string.server_error_message));
                                    Helper.logExceptionToFile(ex);
                                }
                            }
                        }.execute(Global.serverAddress + "/Account/ChangePassword");
                    } catch (Exception ex) {
                        Helper.logExceptionToFile(ex);
                    }
                }
            }else{
                confirmPassword.setError(getString(R.string.confirm_password_error_message));
            } 
        }
    }

    /**
     * Checks run in a fixed order and stop at the first failure, so only one field shows an error
     * at a time. The confirmation field is checked last.
     */
    boolean checkValidation(String textCurrentPassword, String textNewPassword, String textConfirmPassword) {

        if (textCurrentPassword.isEmpty()) {
            currentPassword.setError(getString(R.string.required_validation_message));
            return false;
        } else if (textNewPassword.isEmpty()) {
            newPassword.setError(getString(R.string.required_validation_message));
            return false;
        }  else if (!textNewPassword.matches(".*[a-zA-Z].*") && !textNewPassword.matches(".*[0-9].*")) {
            newPassword.setError(getString(R.string.atLeast_one_validation_message));
            return false;
        }  else if (textNewPassword.length() < 6) {
            newPassword.setError(getString(R.string.length_validation_message));
            return false;
        } else if (textConfirmPassword.isEmpty()) {
            confirmPassword.setError(getString(R.string.required_validation_message));
            return false;
        }

        return true;
    }
}
