/*
 * Lets the user view and change the server address stored in config.txt, in a Tracking Service
 * folder on external storage. The update button opens a dialog prefilled by getServiceIpAddress,
 * which parses the file into the shared configModel field. On confirm, the typed host:port is
 * split and stored in that same configModel object. The object is then serialized to JSON and
 * written back by updateServiceIpAddress. Only a successful write stops and restarts the service
 * through Helper.
 */
package qa.isc.ISCDispatcher.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import qa.isc.ISCDispatcher.R;
import qa.isc.ISCDispatcher.helpers.Helper;
import qa.isc.ISCDispatcher.models.ConfigModel;

public class SettingsActivity extends AppCompatActivity {

    /**
     * The same file name is used for reading and writing; both methods resolve it inside the
     * Tracking Service directory of external storage.
     */
    String fileName = "config.txt";
    /**
     * Starts as a fresh model and is replaced by the parsed file content in getServiceIpAddress.
     * When the file is missing, the update handler writes this fresh model with just the address
     * and port set.
     */
    ConfigModel configModel = new ConfigModel();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener((View v) -> {
            onBackPressed();
        });

        Button updateIpBtn = findViewById(R.id.update_ip_btn);

        updateIpBtn.setOnClickListener(v -> {

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(SettingsActivity.this);
            alertDialog.setMessage(getString(R.string.update_ip));

            LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE) ;
            View updateIpView = inflater.inflate(R.layout.update_ip_address, null);

            alertDialog.setView(updateIpView);

            final EditText ipAddressEditTxt = updateIpView.findViewById(R.id.ip_address);
            // Prefills the current host:port, or leaves the box empty when the file does not
            // exist, in which case an alert is shown.
            ipAddressEditTxt.setText(getServiceIpAddress());

            alertDialog.setPositiveButton(getString(R.string.update), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    String ipAddress = ipAddressEditTxt.getText().toString();
                    boolean success = false;

                    // An empty entry fails straight away without touching the file.
                    if(!ipAddress.equals("")) {

                        String[] result = ipAddress.split(":");

                        if(result.length == 2) {
                            configModel.setIPAddress(result[0]);
                            // The port is stored as the raw text after the colon; no numeric check
                            // happens here.
                            configModel.setPort(result[1]);
                            success = updateServiceIpAddress(configModel.toJson());
                        }

                        // The service is stopped and started again only after the new file was
                        // written.
                        if(success) {
                            Helper.alert(getApplicationContext(), getString(R.string.update_success_message));
                            Helper.stopRunningService(getApplicationContext());
                            Helper.runService(getApplicationContext());
                        } else {
                            Helper.alert(getApplicationContext(), getString(R.string.update_fail_message));
                        }
                    } else {
                        Helper.alert(getApplicationContext(), getString(R.string.update_fail_message));
                    }
                }
            });

            alertDialog.setNegativeButton(getString(R.string.cancel),null).show();
        });
    }

    private String getServiceIpAddress() {
        String ipAddress = "";
        // The leading slash in the child path still resolves under the storage root, giving the
        // same file that updateServiceIpAddress writes.
        File file = new File(Environment.getExternalStorageDirectory(), "/Tracking Service/"+fileName);

        if(file.exists()) {

            BufferedReader br = null;

            try {
                br = new BufferedReader(new FileReader(file));
                StringBuilder sb = new StringBuilder();
                String line;

                // readLine strips line breaks, so the lines are joined without separators before
                // JSON parsing.
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }

                // The parsed model replaces the field, so a later update starts from the file's
                // current content.
                configModel = ConfigModel.fromJson(sb.toString());
                ipAddress = configModel.getIPAddress() + ":" + configModel.getPort();
                br.close();

            } catch (IOException e) {
                Helper.logExceptionToFile(e);
            }

        } else {
            Helper.alert(getApplicationContext(), getString(R.string.file_not_found_message));
        }

        return ipAddress;
    }

    /**
     * Writes fileData as the whole new content of config.txt, creating the directory first if
     * needed. Returns true only when write, flush and close all succeeded.
     */
    private boolean updateServiceIpAddress(String fileData) {

        boolean isCreated = false;
        try
        {
            File dir = new File(Environment.getExternalStorageDirectory() +"/Tracking Service");
            // The mkdirs result is not checked; if the folder still does not exist, opening the
            // writer throws and the method returns false.
            if(!dir.exists()) dir.mkdirs();
            File file = new File(dir, fileName);
            FileWriter fileWriter = null;

            try
            {
                // FileWriter without an append flag truncates the file, so append here just writes
                // into the emptied file.
                fileWriter = new FileWriter(file);
                fileWriter.append(fileData);
                fileWriter.flush();
                fileWriter.close();
                isCreated =true;
            }
            catch (IOException ex)
            {
                Helper.logExceptionToFile(ex);

                try
                {
                    // The writer is closed only if it was opened, and an error on that close is
                    // logged too.
                    if(fileWriter!=null) fileWriter.close();
                }
                catch (IOException e)
                {
                    Helper.logExceptionToFile(e);
                }
            }
        }
        catch (Exception ex)
        {
            // Any other exception is logged and leaves the result false.
            Helper.logExceptionToFile(ex);
        }

        return  isCreated;
    }
}
