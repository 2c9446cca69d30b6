/*
 * Sends the driver to the end point of a selected job, using either the Sygic navigation app
 * through its remote API or Google Maps. It then waits for the driver to say whether the
 * destination was reached. A fresh start reads the job and navigation type from the intent; for
 * sygic it connects the API, and the connection callback calls registerCallback and starts
 * routing. The reached button returns RESULT_OK, and the other button just finishes. isReached and
 * navigationType survive recreation, and a recreated activity already marked reached finishes with
 * RESULT_OK at once.
 */
package qa.isc.ISCDispatcher.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.sygic.sdk.remoteapi.Api;
import com.sygic.sdk.remoteapi.ApiCallback;
import com.sygic.sdk.remoteapi.ApiLocation;
import com.sygic.sdk.remoteapi.ApiNavigation;
import com.sygic.sdk.remoteapi.exception.InvalidLocationException;
import com.sygic.sdk.remoteapi.exception.NavigationException;
import com.sygic.sdk.remoteapi.model.Position;
import com.sygic.sdk.remoteapi.model.WayPoint;

import qa.isc.ISCDispatcher.R;
import qa.isc.ISCDispatcher.helpers.Helper;
import qa.isc.ISCDispatcher.models.JobModel;

public class StartNavigationActivity extends AppCompatActivity{

    /**
     * Set only in the sygic branch of a fresh onCreate; the connection callback,
     * startSygicNavigation and onDestroy all use it.
     */
    Api mApi;
    /**
     * Keys for the saved instance state bundle, separate from the intent extra keys read in
     * onCreate.
     */
    static final String IS_REACHED = "isReached";
    static final String NAVIGATION_TYPE = "navigationType";
    JobModel selectedJob;
    String navigationType;
    /**
     * Set by the two buttons and saved with the instance state, so a recreated activity can tell
     * the job was already confirmed.
     */
    boolean isReached;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.navigation);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // A null bundle means a first start: the intent extras are read and navigation is
        // launched. A recreated activity does not launch navigation again.
        if (savedInstanceState == null) {

            Bundle bundle = getIntent().getExtras();
            selectedJob = bundle.getParcelable("selectedJob");
            navigationType = bundle.getString("navigation_type");

            switch (navigationType) {
                case "sygic":
                    try {
                        // Binds to the Sygic service by package and service class name; routing
                        // starts later, in mApiCallback.onServiceConnected, not here.
                        mApi = Api.init(getApplicationContext(), "com.sygic.drive", "com.sygic.drive.SygicService", mApiCallback);
                        mApi.connect();
                    } catch (Exception e) {
                        Helper.logExceptionToFile(e);
                        Helper.logUncaughtExceptionToFile(e);
                        Helper.alert(getApplicationContext(), e.getMessage());
                        e.printStackTrace();
                        Helper.alert(getApplicationContext(), getString(R.string.map_error_message));
                    }
                    break;

                case "google":
                    startGoogleNavigation(selectedJob.getEndLatitude(), selectedJob.getEndLongitude());
                    break;

                // Any other type starts no navigation and leaves only the two buttons.
                default:
                    break;
            }

        } else {
            // Read here as well because onRestoreInstanceState runs after onCreate, too late for
            // this check.
            isReached = savedInstanceState.getBoolean(IS_REACHED);

            if (isReached) {
                Intent returnIntent = new Intent();
                setResult(Activity.RESULT_OK, returnIntent);
                finish();
            }
        }

        Button reachedButton = findViewById(R.id.yesButton);
        Button cancelButton = findViewById(R.id.noButton);

        reachedButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                isReached = true;
                // RESULT_OK tells the caller the destination was reached; the cancel button sets
                // no result, so the caller gets the default canceled result.
                Intent returnIntent = new Intent();
                setResult(Activity.RESULT_OK, returnIntent);
                finish();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                isReached = false;
                finish();
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Only these two values are kept; selectedJob and mApi are not saved.
        savedInstanceState.putBoolean(IS_REACHED, isReached);
        savedInstanceState.putString(NAVIGATION_TYPE, navigationType);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        isReached = savedInstanceState.getBoolean(IS_REACHED);
        navigationType = savedInstanceState.getString(NAVIGATION_TYPE);
    }

    /**
     * Connection callback from the Sygic API: a connect calls registerCallback and starts the
     * route, a disconnect calls registerCallback again, and events are ignored.
     */
    private ApiCallback mApiCallback = new ApiCallback() {

        @Override
        public void onServiceConnected() {
            try {
                mApi.registerCallback();
                startSygicNavigation(selectedJob);
            } catch (RemoteException e) {
                Helper.logExceptionToFile(e);
            } catch (Exception e) {
                Helper.logExceptionToFile(e);
            }
        }

        @Override
        public void onServiceDisconnected() {
            try {
                mApi.registerCallback();
            } catch (RemoteException e) {
                Helper.logExceptionToFile(e);
            } catch (Exception e) {
                Helper.logExceptionToFile(e);
            }
        }

        @Override
        public void onEvent(int i, String s) {
        }
    };

    /**
     * First brings the Sygic app forward, then routes to the job's end point. A failure to show
     * only alerts, and navigation is still attempted.
     */
    void startSygicNavigation(JobModel job) {

        try {

            mApi.show(false);

        } catch (RemoteException e) {
            Helper.logExceptionToFile(e);
            Helper.alert(getApplicationContext(), getString(R.string.map_error_message));
        }

        try {

            // Coordinates are scaled by 100000 and truncated toward zero: 25.2854471 becomes
            // 2528544 and 51.5310472 becomes 5153104.
            int latitude = (int)(job.getEndLatitude() * 100000);
            int longitude = (int)(job.getEndLongitude() * 100000);

            // A coordinate that truncates to 0, such as zero or any value smaller than 0.00001
            // degree, skips navigation without an alert.
            if(latitude != 0 && longitude != 0) {
                // Longitude is passed before latitude to both constructors.
                Position mPosition = new Position(longitude, latitude);
                String mAddress = ApiLocation.getLocationAddressInfo(mPosition, 0);
                WayPoint mWayPoint = new WayPoint(mAddress,longitude, latitude);
                ApiNavigation.startNavigation(mWayPoint, 0, false, 0);
            }

        } catch (NavigationException e) {
            Helper.logExceptionToFile(e);
            Helper.alert(getApplicationContext(), getString(R.string.map_error_message));
        } catch (InvalidLocationException e) {
            // An invalid location is only logged; the user sees no alert.
            Helper.logExceptionToFile(e);
        }
    }

    private void startGoogleNavigation(double latitude, double longitude) {

        // Nothing is launched when Helper.isGpsEnabled is false; the user gets the GPS disabled
        // message instead.
        if(Helper.isGpsEnabled(getApplicationContext())) {

            // For latitude 25.3 and longitude 51.5 this builds google.navigation:q=25.3,51.5.
            String uri = "google.navigation:q=" + latitude + "," + longitude;
            Uri gMapIntentUri = Uri.parse(uri);
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gMapIntentUri);
            // Restricting the intent to the Google Maps package keeps other apps from handling it.
            mapIntent.setPackage("com.google.android.apps.maps");
            startActivity(mapIntent);

        } else {
            Helper.alert(getApplicationContext(), getString(R.string.gps_disabled));
        }
    }

    @Override
    protected void onDestroy() {

        // mApi is not set again when the activity is recreated from a saved state
        if(navigationType != null && navigationType.equals("sygic") && mApi != null) {

            // disconnect still runs when unregistering throws, since the catch only logs.
            try {
                mApi.unregisterCallback();
            } catch (RemoteException e) {
                Helper.logExceptionToFile(e);
            }

            mApi.disconnect();
        }

        super.onDestroy();
    }
}
