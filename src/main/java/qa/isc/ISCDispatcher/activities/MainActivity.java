/*
 * Shows the logged-in employee's paged job list and moves each job to its next status through
 * server calls. Each onResume reloads the first page, and scrolling to the bottom fetches later
 * pages through getJobs(int), which appends to the jobList that the inner CustomAdapter draws. A
 * row's action button routes on the job's action name to a notes dialog, a stock lookup, the
 * camera or a navigation screen. Results from those screens come back through onActivityResult,
 * which opens a notes dialog that posts to a GetNextStatus endpoint and copies the returned job
 * into the list. One progressDialog field is shared by the status and logout requests, and a
 * fused-location client supplies coordinates for the accept and arrival steps.
 */
package qa.isc.ISCDispatcher.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import qa.isc.ISCDispatcher.R;
import qa.isc.ISCDispatcher.camera.OpenCamActivity;
import qa.isc.ISCDispatcher.enums.ConnectionStatusType;
import qa.isc.ISCDispatcher.enums.HttpRequestType;
import qa.isc.ISCDispatcher.events.RefreshListEvent;
import qa.isc.ISCDispatcher.events.TimeOutConnectionEvent;
import qa.isc.ISCDispatcher.helpers.Global;
import qa.isc.ISCDispatcher.helpers.Helper;
import qa.isc.ISCDispatcher.helpers.HttpAsyncTaskHelper;
import qa.isc.ISCDispatcher.models.DispatchingDeviceLoginModel;
import qa.isc.ISCDispatcher.models.DispatchingDeviceModel;
import qa.isc.ISCDispatcher.models.FilterModel;
import qa.isc.ISCDispatcher.models.ItemModel;
import qa.isc.ISCDispatcher.models.JobModel;
import qa.isc.ISCDispatcher.models.ResponseModel;
import qa.isc.ISCDispatcher.models.StatusModel;
import qa.isc.ISCDispatcher.util.PermissionUtils;

public class MainActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {
    /**
     * Message view shown in place of the list for an empty result, a failed response or a lost
     * connection. The getJobs methods swap its visibility against jobsListView, so when one is
     * visible the other is hidden.
     */
    public TextView Result;
    String longitude;
    String latitude;
    SharedPreferences sharedPreferences;
    Button retryBtn;
    CustomAdapter adapter;
    /**
     * Labels for the choice dialog built in doAction. It is reassigned each time that dialog
     * opens, either to Next/Skip or to Accept/Decline.
     */
    String[] actions;
    LatLng currentLatLong;
    /**
     * Job whose action launched a screen for a result or a camera permission request.
     * onActivityResult and onRequestPermissionsResult act on this field, not on the row, so it
     * must hold the right job before those callbacks arrive.
     */
    JobModel currentJob;
    Intent startNavigationIntent;
    /**
     * Sent as the employee filter in every job-list and stock request. It comes from
     * Global.deviceModel when that is set, otherwise from the stored preference, which gives 0
     * when the key is absent.
     */
    int employeeId;
    Toolbar toolbar;
    ProgressBar loading;
    List<StatusModel> listOfStatus;
    ArrayList<Boolean> isEnabled;
    ArrayList<JobModel> jobList = new ArrayList<>();
    ArrayList<ItemModel> itemList = new ArrayList<>();
    /**
     * Becomes true when any job-list response is handled. It starts false, so the scroll listener
     * waits for the first page, and the listener clears it when it asks for a page, so scrolling
     * cannot send a second page request before the previous one answers.
     */
    boolean isFinishExecution = false;
    /**
     * Last page merged into jobList. A full reload resets it to 1, and getJobs(int) raises it only
     * when the requested page brings items. The scroll listener asks for this value plus one.
     */
    public int currentPageNumber = 1;
    /**
     * Flipped on every menu-visibility callback rather than set from the callback's argument, so
     * it tracks the overflow menu only while the open and close callbacks alternate.
     */
    public boolean isOverflowMenuOpen = false;
    ConnectionStatusType dispatcherStatus = ConnectionStatusType.Disconnected;
    ConnectionStatusType dispatcherUpdatesStatus = ConnectionStatusType.Disconnected;
    ShowcaseView reportIssueShowcase;
    boolean isLoggingOut = false;
    /**
     * Shared by the status and logout requests. prepareProgressDialog builds it once and shows it
     * again on later calls, and both getJobs methods drop it when it is hidden so the next request
     * builds a new one.
     */
    ProgressDialog progressDialog;
    private SwipeRefreshLayout swipeContainer;
    public ListView jobsListView;
    boolean hasCallback = false;
    /**
     * Position of the row bound most recently. getView compares each new position with it to pick
     * the slide direction: after row 6, binding row 7 uses up_from_bottom and binding row 5 uses
     * down_from_top.
     */
    int lastPosition = -1;

    //Footer List
    View footerView;
    /**
     * Footer row views. getJobs(int) switches them between a "loading more" spinner and a warning
     * with a retry button for the page that failed.
     */
    ProgressBar footerLoading;
    TextView loadingMoreTxt;
    ImageView warningImageView;
    TextView footerWarningMessage;
    Button footerRetryBtn;
    /**
     * This activity as an Activity reference, used by the showcase hints and by permission
     * requests made from inside the adapter, where a plain "this" would mean the adapter.
     */
    Activity mActivity;

    //Permissions
    private static final int REQUEST_LOCATION_PERMISSION = 7;
    /**
     * Location permissions checked and requested together by getCurrentLocation, under request
     * code REQUEST_LOCATION_PERMISSION.
     */
    private static String[] LocationPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    private static final int REQUEST_CAMERA_PERMISSION = 8;
    /**
     * The camera action needs both permissions. onRequestPermissionsResult opens the camera only
     * when every entry was granted.
     */
    private static String[] CameraPermissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    //Activities Request Code
    private static final int OPEN_SYGIC_REQUEST_CODE = 4;
    private static final int OPEN_GOOGLE_REQUEST_CODE = 5;
    private static final int OPEN_CAM_ACTIVITY_REQUEST_CODE = 3;
    private static final int OPEN_DELIVER_ACTIVITY_REQUEST_CODE = 6;

    //Location
    LocationRequest mLocationRequest;
    /**
     * True from startLocationUpdates until stopLocationUpdates. onResume, onPause and onStop read
     * it to resume or stop updates, and getCurrentLocation reads it so it does not start a second
     * update request.
     */
    boolean mRequestingLocationUpdates;
    GoogleApiClient mGoogleApiClient;

    private static final String LIST_STATE = "listState";
    /**
     * Scroll state of the job list, saved in onSaveInstanceState or read back in
     * onRestoreInstanceState. The next onResume applies it once and then clears it.
     */
    private Parcelable mListState = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        //Initialization
        sharedPreferences = getSharedPreferences("UserSettings", MODE_PRIVATE);

        // Global.deviceModel is preferred because it holds the id of the current session. After
        // the process is recreated it can be null, so the value falls back to the copy in
        // preferences.
        if (Global.deviceModel != null) {
            employeeId = Global.deviceModel.getEmployeeId();
        } else {
            employeeId = sharedPreferences.getInt("employeeId", 0);
        }

        mActivity = this;
        // Connecting here gives the location client time to be ready before the first accept or
        // arrival needs a fix. onConnected only warns when GPS is off.
        buildGoogleApiClient();

        listOfStatus = new ArrayList<>();
        isEnabled = new ArrayList<>();
        loading = findViewById(R.id.loading);
        Result = findViewById(R.id.result);
        retryBtn = findViewById(R.id.retryBtn);

        // Must run before the click listener below, because it assigns jobsListView and the footer
        // views. Without it setOnItemClickListener would throw on a null list, and the catch would
        // only print the trace.
        initializeJobList();

        //Check Internet Connection
        if (!Helper.isConnected(MainActivity.this))
            Helper.alert(MainActivity.this, "Please connect to the internet and relaunch the application");

        //Job List Action
        try {
            // Tapping a row, not its action button, opens the details screen with the tapped
            // JobModel as the "selectedJob" extra. getItemAtPosition goes through the list's own
            // adapter, which includes the footer row.
            jobsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                    final JobModel selectedJob = (JobModel) parent.getItemAtPosition(position);
                    Intent intent = new Intent(MainActivity.this, JobDetailsActivity.class);
                    intent.putExtra("selectedJob", selectedJob);
                    startActivity(intent);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // setSupportActionBar has just installed the toolbar, so getSupportActionBar returns it
        // here and the menu-visibility listener below is attached to that same bar.
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.inflateMenu(R.menu.main);

        getSupportActionBar().addOnMenuVisibilityListener(new ActionBar.OnMenuVisibilityListener() {
            @Override
            public void onMenuVisibilityChanged(boolean isVisible) {
                isOverflowMenuOpen = !isOverflowMenuOpen;
            }
        });

        // Registers this device's Firebase token with the server on each creation so the server
        // can push to it. The call does nothing while offline and only logs the server's reply.
        registerFirebaseDeviceToken(FirebaseInstanceId.getInstance().getToken());
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The list is cleared and the page counter reset before the reload, so rows from before
        // the pause do not stay on screen while the first page loads behind the spinner.
        jobList.clear();
        currentPageNumber = 1;
        loading.setVisibility(View.VISIBLE);
        getJobs(); //Refresh the list content

        //Restore saved instance
        if (mListState != null)
            jobsListView.onRestoreInstanceState(mListState);

        // Cleared after use, so a later resume without a new saved state keeps the list's current
        // scroll instead of jumping back.
        mListState = null;

        //Location Updates
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            // Restarts updates only if they were running when onPause stopped them. onPause leaves
            // mRequestingLocationUpdates false after stopping, so this check passes only when an
            // update request is still marked as pending.
            if (mRequestingLocationUpdates)
                startLocationUpdates();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration is paired with the unregister in onStop, so the @Subscribe handlers below
        // only receive events while the activity is started.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onPause() {
        //Stop Location Updates
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            if (mRequestingLocationUpdates)
                stopLocationUpdates();
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        // A second stop for the case where updates were started after onPause, for example by
        // getCurrentLocation during a permission callback.
        if (mRequestingLocationUpdates) stopLocationUpdates();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The client connected in onCreate holds this activity as its listener.
        if (mGoogleApiClient != null) mGoogleApiClient.disconnect();
        super.onDestroy();
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        // Returning true below lets the menu show. The hint is built only when a menu is passed
        // in.
        if (menu != null) {
            // Builds the report-issue hint each time the menu opens. singleShot(3L) lets the
            // library show a given id only once, and each of the three hints in this class has
            // its own id.
            reportIssueShowcase = new ShowcaseView.Builder(mActivity)
                    .withMaterialShowcase()
                    .setContentTitle("\n\n\nReport Issue")
                    .setTarget(new ViewTarget(R.id.toolbar, mActivity))
                    .setContentText("\nIf you face any issue while using this application, you can report it to the SWD Team")
                    .singleShot(3L)
                    .build();

            // The dark background and hidden button make the hint close through
            // onOptionsItemSelected or onWindowFocusChanged, not through its own button.
            reportIssueShowcase.setBackgroundColor(getResources().getColor(R.color.transparent_dark_gray_background));
            reportIssueShowcase.hideButton();
        }
        return true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshListEvent(RefreshListEvent event) {
        // Shows the event's message, then reloads the first page. That reload replaces jobList, so
        // any extra pages already loaded are dropped.
        Helper.alert(getApplicationContext(), event.message);
        getJobs();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(TimeOutConnectionEvent event) {
        // A time-out ends any status or logout request in progress, so the shared progress dialog
        // is dismissed so that it does not block the screen.
        Helper.alert(getApplicationContext(), getString(R.string.timeout_connection));
        if (progressDialog != null) progressDialog.dismiss();
    }

    /**
     * Builds a client with the location API, registers this activity for connection and failure
     * callbacks, and starts connecting. The connection completes later through onConnected.
     * getCurrentLocation and the update methods need the client to be connected.
     */
    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(getApplicationContext()).addConnectionCallbacks(this)
                .addApi(LocationServices.API).addOnConnectionFailedListener(this).build();
        mGoogleApiClient.connect();
    }

    private void updateIfIsExisted(JobModel job) {
        if (jobList.size() > 0) {
            for (int i = 0; i < jobList.size(); i++) {
                if (jobList.get(i).getId() == job.getId()) {
                    JobModel.copyModel(job, jobList.get(i));
                    adapter.notifyDataSetChanged();
                    break;
                }
            }
        } else {
            getJobs();
        }
    }

    /**
     * Leaving the body empty without calling super keeps the Back key from closing this screen.
     * The logout menu item is the way out, and reset finishes the activity.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // employeeId and the list's scroll state go into the bundle. The copy kept in mListState
        // is also used directly when the activity resumes without being recreated.
        savedInstanceState.putInt("employeeId", employeeId);

        mListState = jobsListView.onSaveInstanceState();
        savedInstanceState.putParcelable(LIST_STATE, mListState);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The saved id is written back into Global.deviceModel, not into the employeeId field,
        // which onCreate has already set.
        if (Global.deviceModel != null)
            Global.deviceModel.setEmployeeId(savedInstanceState.getInt("employeeId"));

        mListState = savedInstanceState.getParcelable(LIST_STATE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every branch acts only on RESULT_OK, and all of them rely on currentJob having been set
        // when the screen was launched. Other request codes fall through and are ignored.
        switch (requestCode) {
            case OPEN_CAM_ACTIVITY_REQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    // The camera screen reports through the "isCompleted" extra whether its
                    // uploads finished. Only a completed run goes on to the notes dialog.
                    boolean isCompleted = data.getBooleanExtra("isCompleted", false);
                    if (isCompleted) {
                        showConfirmationDialog(currentJob);
                    } else {
                        // An unfinished camera run resets the shared upload counter, so the next
                        // camera launch counts from zero. openCamera resets it as well.
                        Global.completedUploadCount = 0;
                    }
                }
                break;
            case OPEN_SYGIC_REQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    try {
                        // Returning from the first navigation screen goes straight to the notes
                        // dialog for a plain next-status request, with no new coordinates set on
                        // the job.
                        showConfirmationDialog(currentJob);
                    } catch (Exception e) {
                        Helper.logExceptionToFile(e);
                    }
                }
                break;
            case OPEN_GOOGLE_REQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    try {
                        // The Google navigation branch records the arrival point as the job's end
                        // coordinates before the next-status dialog. When no fix younger than ten
                        // minutes exists, the coordinates are set to 0 and no dialog opens, so the
                        // step is not sent until the user acts again.
                        if (Helper.isGpsEnabled(getApplicationContext())) {
                            currentLatLong = getCurrentLocation();
                            if (currentLatLong == null) {
                                currentJob.setEndLatitude(0f);
                                currentJob.setEndLongitude(0f);
                            } else {
                                currentJob.setEndLatitude((float) currentLatLong.latitude);
                                currentJob.setEndLongitude((float) currentLatLong.longitude);
                                showConfirmationDialog(currentJob);
                            }
                        } else {
                            Helper.alert(getApplicationContext(), getString(R.string.gps_is_disabled));
                        }
                    } catch (Exception e) {
                        Helper.logExceptionToFile(e);
                    }
                }
                break;
            case OPEN_DELIVER_ACTIVITY_REQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    // The deliver screen opens only when getStockItems found items. Its successful
                    // return leads to the same notes dialog as the other actions.
                    showConfirmationDialog(currentJob);
                }
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each menu choice hides the report-issue hint first, so it does not stay drawn over the
        // toolbar when the user returns to this screen.
        switch (item.getItemId()) {
            case R.id.change_app_version:
                if (reportIssueShowcase != null) reportIssueShowcase.hide();
                startActivity(new Intent(getApplicationContext(), ChangeAppVersionActivity.class));
                break;
            case R.id.change_password:
                if (reportIssueShowcase != null) reportIssueShowcase.hide();
                startActivity(new Intent(getApplicationContext(), ChangePasswordActivity.class));
                break;
            case R.id.logout:
                if (reportIssueShowcase != null) reportIssueShowcase.hide();
                logout();
                break;
            case R.id.report_issue:
                if (reportIssueShowcase != null) reportIssueShowcase.hide();
                startActivity(new Intent(getApplicationContext(), ReportIssueActivity.class));
                break;
            default:
                break;
        }

        // The super call returns false for these items, and that result does not change how the
        // chosen screen opens.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // When focus comes back and the flag says the menu was open, the menu has just closed, so
        // the hint that was built on opening is taken down.
        if (hasFocus && isOverflowMenuOpen && reportIssueShowcase != null) reportIssueShowcase.hide();
    }

    private void initializeJobList() {

        swipeContainer = findViewById(R.id.swipeContainer);

        // Pull-to-refresh reloads only the first page. getJobs stops the refresh spinner on every
        // path, including the offline path.
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getJobs();
            }
        });

        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright);

        jobsListView = findViewById(R.id.jobs_list);

        final LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent because ListView.addFooterView supplies the layout parameters.
        footerView = mInflater.inflate(R.layout.footer, null, false);

        footerLoading = footerView.findViewById(R.id.footerLoading);
        loadingMoreTxt = footerView.findViewById(R.id.loadingMoreTxt);

        warningImageView = footerView.findViewById(R.id.warningImageView);
        footerWarningMessage = footerView.findViewById(R.id.footerWarningMessage);
        footerRetryBtn = footerView.findViewById(R.id.footerRetryBtn);

        // The footer is added before setAdapter. ListView wraps the adapter to include the footer
        // when it is set, which is why the scroll listener's item count includes the footer row.
        jobsListView.addFooterView(footerView);

        setAdapter();

        // Hint 1 runs once, through singleShot, and points at the swipe area. Hiding it can lead
        // to hint 2, so the hints appear in order.
        ShowcaseView mShowcaseView = new ShowcaseView.Builder(this).setTarget(new ViewTarget(R.id.swipeToRefresh, this))
                .setContentTitle("Welcome To ISC Dispatcher!")
                .setContentText("\n\nSwipe Down To Refresh Your Job List")
                .hideOnTouchOutside()
                .singleShot(1L).build();

        mShowcaseView.setBackgroundColor(getResources().getColor(R.color.transparent_gray_background));

        mShowcaseView.setOnShowcaseEventListener(new OnShowcaseEventListener() {
            @Override
            public void onShowcaseViewHide(ShowcaseView showcaseView) {
                // The action-button hint targets a view inside a row, so it is built only when the
                // list has rows. If the list is empty it does not appear after this first hint.
                if (!jobList.isEmpty()) {
                    ShowcaseView actionButtonShowcase = new ShowcaseView.Builder(mActivity).withMaterialShowcase()
                            .setContentTitle("\n\n\nAction Button")
                            .setTarget(new ViewTarget(R.id.actionBtn, mActivity))
                            .setContentText("\nClick On IT When You Want To Proceed To The Next Status")
                            .hideOnTouchOutside()
                            .singleShot(2L).build();
                    actionButtonShowcase.setBackgroundColor(getResources().getColor(R.color.transparent_gray_background));
                }
            }

            @Override
            public void onShowcaseViewDidHide(ShowcaseView showcaseView) {

            }

            @Override
            public void onShowcaseViewShow(ShowcaseView showcaseView) {
            }

            @Override
            public void onShowcaseViewTouchBlocked(MotionEvent motionEvent) {

            }
        });
    }

    public class EndlessScrollListener implements AbsListView.OnScrollListener {
        private int visibleThreshold = 10;
        private int currentPage = 1;
        private int previousTotal = 1;
        private boolean loading = true;


        public EndlessScrollListener() {
        }


        public EndlessScrollListener(int visibleThreshold) {
            this.visibleThreshold = visibleThreshold;
        }


        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            if (loading) {
                if (totalItemCount > previousTotal) {
                    loading = false;
                    previousTotal = totalItemCount;
                    currentPage++;
                    currentPageNumber = currentPage;
                    visibleItemCount = totalItemCount;
                }
            }
            if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
                getJobs(currentPage);
                loading = true;
            }
        }


        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

    }

    /**
     * Builds a new adapter over the same jobList and a new scroll listener each time it is called.
     * The getJobs() method calls it again after each successful first page, which resets the
     * listener's state.
     */
    public void setAdapter() {
        adapter = new CustomAdapter(MainActivity.this, getApplicationContext(), R.layout.job_list_row, jobList);
        jobsListView.setAdapter(adapter);
        jobsListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            // Only the most recent onScroll values are kept. The decision is made in
            // onScrollStateChanged, so a page loads when scrolling comes to rest at the bottom,
            // not in the middle of a fling.
            private int nextPage = 1;

            private int currentFirstVisibleItem;
            private int currentVisibleItemCount;
            private int totalItem;
            private int currentScrollState;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                this.currentScrollState = scrollState;
                this.isScrollCompleted();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                this.currentFirstVisibleItem = firstVisibleItem;
                this.currentVisibleItemCount = visibleItemCount;
                this.totalItem = totalItemCount;
            }

            private void isScrollCompleted() {
                // True when the last row is in view and scrolling has stopped. For example, 20
                // jobs plus the footer make totalItem 21, and with the first visible item at 15
                // and 6 rows visible, 21 - 15 = 6.
                if (this.totalItem - currentFirstVisibleItem == currentVisibleItemCount && this.currentScrollState == SCROLL_STATE_IDLE) {
                    // totalItem includes the footer row. With 20 jobs and 25 records, 21 ≤ 25, so
                    // the next page is fetched. Once 25 jobs are loaded, 26 > 25, so the footer
                    // spinner and text are hidden because everything has been fetched.
                    if (this.totalItem <= Global.totalRecords) {
                        // The next page number is worked out again from currentPageNumber on each
                        // stop at the bottom. A failed or empty page leaves that counter alone, so
                        // the same page is asked for on the next attempt.
                        nextPage = currentPageNumber + 1;
                        // Only sends a request once the previous list response has been handled.
                        // The flag is cleared at once, so a second stop at the bottom before the
                        // reply arrives does nothing.
                        if (isFinishExecution) {
                            getJobs(nextPage);
                            isFinishExecution = false;
                        }
                    } else {
                        footerLoading.setVisibility(View.GONE);
                        loadingMoreTxt.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    /**
     * Loads the first page (page number from resources) and replaces jobList wholesale.
     * currentPageNumber goes back to 1 once the list is replaced.
     */
    private void getJobs() {

        // Clears the shared dialog reference so the next prepareProgressDialog call builds a new
        // dialog, unless a status request's dialog is showing: its response dismisses it.
        if (progressDialog != null && !progressDialog.isShowing()) progressDialog = null;

        //Check for internet connection
        if (Helper.isConnected(getApplicationContext())) {
            // The list is shown before the request so the loading spinner and any earlier rows
            // appear while the request is in flight. The result handlers below may hide it again.
            jobsListView.setVisibility(View.VISIBLE);

            FilterModel model = new FilterModel();
            model.setEmployeeId(employeeId);
            model.setCurrentPage(getResources().getInteger(R.integer.current_page));
            model.setPageSize(getResources().getInteger(R.integer.page_size));
            String json = model.toJson();
            // The type token tells the request helper to parse the response list into JobModel
            // objects, which responseModel.getList() then returns.
            final TypeToken type = new TypeToken<ArrayList<JobModel>>() {
            };

            new HttpAsyncTaskHelper(getApplicationContext(), HttpRequestType.HttpPost, type, json) {
                @Override
                protected void onPostExecute(ResponseModel responseModel) {
                    try {
                        // Set first, before anything that can throw, so the scroll listener can
                        // ask for pages again whatever the outcome.
                        isFinishExecution = true;

                        if (responseModel.isSuccess()) {

                            //Clear and add new elements
                            jobList.clear();
                            // The contents are replaced inside the same list object because the
                            // adapter and the scroll logic hold references to it. Assigning a new
                            // list would leave them reading the old one.
                            jobList.addAll(responseModel.getList());
                            currentPageNumber = 1;

                            //End of Refresh
                            swipeContainer.setRefreshing(false);

                            // Total number of jobs on the server. The scroll listener compares it
                            // with the item count to decide whether more pages remain.
                            Global.totalRecords = responseModel.getTotalRecords();

                            // An empty result hides the list and shows the no-result text. The
                            // adapter is not rebuilt in that case.
                            if (jobList.size() == 0) {
                                if (jobsListView != null)
                                    jobsListView.setVisibility(View.GONE);

                                Result.setText(getString(R.string.no_result));
                                Result.setVisibility(View.VISIBLE);
                            } else {
                                Result.setVisibility(View.GONE);
                                jobsListView.setVisibility(View.VISIBLE);
                                // A new adapter and scroll listener are built on every successful
                                // load, so the page-loading state starts fresh with the replaced
                                // list.
                                setAdapter();
                            }
                        } else {
                            Helper.alert(getApplicationContext(), responseModel.getMessage());
                            swipeContainer.setRefreshing(false);

                            //Show Retry button
                            jobsListView.setVisibility(View.GONE);
                            Result.setVisibility(View.VISIBLE);
                            retryBtn.setVisibility(View.VISIBLE);
                            // A response that is not successful shows its server message as an
                            // alert, then replaces the list with the time-out text and a retry
                            // button.
                            Result.setText(getString(R.string.timeout_connection));

                            //Retry button action to fetch data
                            retryBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    //Loading
                                    loading.setVisibility(View.VISIBLE);

                                    Result.setVisibility(View.GONE);
                                    retryBtn.setVisibility(View.GONE);
                                    getJobs();
                                }
                            });
                        }
                        // The top spinner is hidden on both the success and failure paths. The
                        // catch block below hides it for exceptions.
                        loading.setVisibility(View.GONE);
                    } catch (Exception e) {
                        // Any exception while handling the response ends here. The response is
                        // checked with isConnected to tell a server fault from a lost connection.
                        loading.setVisibility(View.GONE);
                        swipeContainer.setRefreshing(false);
                        Helper.logExceptionToFile(e);

                        // While still online only an alert is shown and the current rows stay.
                        // Offline, the list is swapped for the connection message and a retry
                        // button.
                        if (Helper.isConnected(getApplicationContext())) {
                            Helper.alert(getApplicationContext(), getString(R.string.server_error_message));
                        } else {

                            //Show Retry button
                            Result.setText(getString(R.string.connection_error_message));
                            Result.setVisibility(View.VISIBLE);
                            retryBtn.setVisibility(View.VISIBLE);
                            jobsListView.setVisibility(View.GONE);

                            //Retry button action to fetch data
                            retryBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    //Loading
                                    loading.setVisibility(View.VISIBLE);

                                    Result.setVisibility(View.GONE);
                                    retryBtn.setVisibility(View.GONE);
                                    getJobs();
                                }
                            });
                        }
                    }
                }
            }.execute(Global.serverAddress + "Job/GetByEmployee");
        } else {
            // Offline, no request is sent and isFinishExecution is left as it was. The screen
            // shows the connection message, and retry runs the whole check again.
            loading.setVisibility(View.GONE);
            swipeContainer.setRefreshing(false);

            Result.setText(getString(R.string.connection_error_message));
            Result.setVisibility(View.VISIBLE);
            retryBtn.setVisibility(View.VISIBLE);
            jobsListView.setVisibility(View.GONE);

            retryBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //Loading
                    loading.setVisibility(View.VISIBLE);
                    Result.setVisibility(View.GONE);
                    retryBtn.setVisibility(View.GONE);
                    getJobs();
                }
            });
        }
        // Logged at once after the request is sent, so the size shown comes from before the
        // response arrives.
        Log.d("sizeList after job", String.valueOf(jobList.size()));
    }

    /**
     * Fetches one further page and appends it to jobList. The footer row shows progress or a retry
     * button for that page. nextPage is final so the retry listeners can ask for the same page
     * again.
     */
    public void getJobs(final int nextPage) {

        if (progressDialog != null && !progressDialog.isShowing()) progressDialog = null;

        //Check for internet connection
        if (Helper.isConnected(getApplicationContext())) {
            // The footer spinner only appears when rows already exist. Any earlier warning and
            // retry button in the footer are hidden first.
            if (jobList.size() != 0) {
                footerLoading.setVisibility(View.VISIBLE);
                loadingMoreTxt.setVisibility(View.VISIBLE);

                warningImageView.setVisibility(View.GONE);
                footerWarningMessage.setVisibility(View.GONE);
                footerRetryBtn.setVisibility(View.GONE);
            }

            FilterModel model = new FilterModel();
            model.setEmployeeId(employeeId);
            // Unlike getJobs(), the page comes from the caller. The page size still comes from
            // resources, so both methods split the pages the same way.
            model.setCurrentPage(nextPage);
            model.setPageSize(getResources().getInteger(R.integer.page_size));
            String json = model.toJson();
            TypeToken type = new TypeToken<ArrayList<JobModel>>() {
            };

            new HttpAsyncTaskHelper(getApplicationContext(), HttpRequestType.HttpPost, type, json) {
                @Override
                protected void onPostExecute(ResponseModel responseModel) {
                    try {
                        isFinishExecution = true;

                        if (responseModel.isSuccess()) {
                            // An empty page leaves currentPageNumber unchanged, so the next stop
                            // at the bottom asks for the same page again. For example, with the
                            // counter at 3 and page 4 empty, page 4 is asked for again.
                            if (responseModel.getList().size() > 0) {
                                jobList.addAll(responseModel.getList());

                                currentPageNumber = nextPage;
                            }
                            // The adapter is told about changes even for an empty page, so the
                            // rows are redrawn with the current list.
                            adapter.notifyDataSetChanged();
                        } else {
                            Helper.alert(getApplicationContext(), responseModel.getMessage());
                        }

                        loading.setVisibility(View.GONE);

                    } catch (Exception e) {
                        // Set again in the catch because the assignment in the try may not run,
                        // and the scroll listener would otherwise stop loading pages.
                        isFinishExecution = true;
                        Helper.logExceptionToFile(e);

                        if (Helper.isConnected(getApplicationContext())) {
                            Helper.alert(getApplicationContext(), getString(R.string.server_error_message));
                        } else {
                            // Offline failures swap the footer spinner for the warning and a retry
                            // button that asks for the same page.
                            footerLoading.setVisibility(View.GONE);
                            loadingMoreTxt.setVisibility(View.GONE);

                            warningImageView.setVisibility(View.VISIBLE);
                            footerWarningMessage.setVisibility(View.VISIBLE);
                            footerRetryBtn.setVisibility(View.VISIBLE);

                            footerRetryBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Each retry sends the request for the page that failed, not
                                    // currentPageNumber plus one.
                                    getJobs(nextPage);
                                }
                            });
                        }
                    }
                }
            }.execute(Global.serverAddress + "Job/GetByEmployee");
        } else {
            // Offline before sending, the footer shows the warning and retry at once, and
            // isFinishExecution stays false until a later response sets it.
            footerLoading.setVisibility(View.GONE);
            loadingMoreTxt.setVisibility(View.GONE);
            warningImageView.setVisibility(View.VISIBLE);
            footerWarningMessage.setVisibility(View.VISIBLE);
            footerRetryBtn.setVisibility(View.VISIBLE);

            footerRetryBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getJobs(nextPage);
                }
            });
        }
    }

    /**
     * Looks up the employee's stock before a barcode-type step. Items open the deliver screen,
     * whose successful return brings up the notes dialog, and an empty list sends the next-status
     * request directly with empty notes. Offline, nothing happens.
     */
    private void getStockItems(final JobModel job) {
        if (Helper.isConnected(getApplicationContext())) {
            JSONObject json = new JSONObject();

            try {
                json.put("EmployeeId", employeeId);
                // Reads the company id from Global.deviceModel, which the status requests below
                // read the same way.
                json.put("CompanyId", Global.deviceModel.getCompanyId());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            final TypeToken type = new TypeToken<ArrayList<ItemModel>>() {
            };

            new HttpAsyncTaskHelper(getApplicationContext(), HttpRequestType.HttpPost, type, json.toString()) {
                @Override
                protected void onPostExecute(ResponseModel responseModel) {
                    try {
                        if (responseModel.isSuccess()) {
                            // itemList is refilled in place and passed to the deliver screen as a
                            // parcelable list extra.
                            itemList.clear();
                            itemList.addAll(responseModel.getList());

                            if (itemList.size() > 0) {
                                Intent intent = new Intent(getApplicationContext(), DeliverActivity.class);
                                intent.putExtra("currentJob", job);
                                intent.putParcelableArrayListExtra("itemList", itemList);
                                // The deliver screen's result comes back under its own request
                                // code, which leads to showConfirmationDialog(currentJob).
                                startActivityForResult(intent, OPEN_DELIVER_ACTIVITY_REQUEST_CODE);
                            } else {
                                // With no stock to deliver, the step goes through the plain
                                // next-status request with empty notes, so no dialog is shown.
                                getNextStatus(job, "");
                            }
                        } else {
                            Helper.alert(getApplicationContext(), responseModel.getMessage());
                        }
                    } catch (Exception e) {
                        Helper.alert(getApplicationContext(), getString(R.string.server_error_message));
                        Helper.logExceptionToFile(e);
                    }
                }
            }.execute(Global.serverAddress + "Item/GetItemsByEmployee");
        }
    }

    /**
     * The dialog is not cancelable, so the user cannot start another action while a request is
     * running. An existing dialog is shown again instead of being built a second time, so repeated
     * calls never stack dialogs.
     */
    private void prepareProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(MainActivity.this);

            progressDialog.setMessage(getString(R.string.progress_message));
            progressDialog.setCancelable(false);
            progressDialog.show();
        } else {
            progressDialog.show();
        }
    }

    //Job GetNextStatus
    private void getNextStatus(boolean isSkipped, final JobModel job, String skipReason) {
        // Sends a skip (or next) for an optional status, with the reason as Notes. General jobs go
        // to the GeneralJob endpoint. The progress dialog appears first, and every response path
        // dismisses it, as does being offline.
        prepareProgressDialog();

        if (Helper.isConnected(getApplicationContext())) {
            JSONObject json = new JSONObject();

            try {
                // The reason goes in Notes, and IsSkipped tells the server whether this is a skip
                // or a normal next.
                json.put("Id", job.getId());
                json.put("IsSkipped", isSkipped);
                json.put("CompanyId", Global.deviceModel.getCompanyId());
                json.put("Notes", skipReason);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String url = Global.serverAddress + "Job/GetNextStatus";

            // General jobs use their own endpoint, but the payload and the way the response is
            // handled are the same.
            if (job.isGeneralJob()) {
                url = Global.serverAddress + "GeneralJob/GetNextStatus";
            }

            final TypeToken type = new TypeToken<JobModel>() {
            };

            new HttpAsyncTaskHelper(getApplicationContext(), HttpRequestType.HttpPost, type, json.toString()) {
                @Override
                protected void onPostExecute(ResponseModel responseModel) {
                    try {
                        if (responseModel.isSuccess()) {
                            // The server's updated job is copied into the object the dialog was
                            // opened for, which is the instance in jobList.
                            JobModel.copyModel((JobModel) responseModel.getObject(), job);

                            //Update job item
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    updateSelectedItem(job);
                                    adapter.notifyDataSetChanged();
                                }
                            });

                            Helper.alert(getApplicationContext(), responseModel.getMessage());
                            if (progressDialog != null) progressDialog.dismiss();
                        } else {
                            Helper.alert(getApplicationContext(), responseModel.getMessage());
                            if (progressDialog != null) progressDialog.dismiss();
                        }
                    } catch (Exception e) {
                        Helper.alert(getApplicationContext(), getString(R.string.server_error_message));
                        if (progressDialog != null) progressDialog.dismiss();
                        Helper.logExceptionToFile(e);
                    }
                }
            }.execute(url);
        } else {
            // Offline, the dialog shown above is dismissed and no request is sent.
            if (progressDialog != null) progressDialog.dismiss();
        }
    }

    /**
     * Builds the notes dialog used by Skip, labelled as required or optional from the job's
     * isNoteRequired. isSkipped is passed through unchanged to the matching getNextStatus.
     */
    private void showConfirmationDialog(final boolean isSkipped, final JobModel job) {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.status_notes, null);

        final EditText notesEditTxt = dialogView.findViewById(R.id.notes);
        TextView isOptionalTxt = dialogView.findViewById(R.id.isOptional);

        if (job.isNoteRequired()) {
            isOptionalTxt.setText(getString(R.string.required));
            isOptionalTxt.setTextColor(getResources().getColor(R.color.red));
        } else {
            isOptionalTxt.setText(getString(R.string.optional));
            isOptionalTxt.setTextColor(getResources().getColor(R.color.text));
        }

        builder.setView(dialogView);
        // The buttons get null listeners here, and the positive one is replaced in onShow. This
        // stops the dialog from closing when the notes check fails, while No still closes it
        // through its default behaviour.
        builder.setPositiveButton(android.R.string.yes, null).setNegativeButton(android.R.string.no, null);

        final AlertDialog notesDialog = builder.create();

        notesDialog.setMessage(getString(R.string.get_next_status));

        notesDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                // getButton only returns the button once the dialog is shown, which is why the
                // listener is attached inside the show listener.
                notesDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            String notes = notesEditTxt.getText().toString();
                            if (job.isNoteRequired()) {
                                // Whitespace-only notes count as empty. The error stays on the
                                // field and the dialog stays open, so no request is sent.
                                if (notes.trim().isEmpty()) {
                                    notesEditTxt.requestFocus();
                                    notesEditTxt.setError(getString(R.string.required_field));
                                } else {
                                    notesEditTxt.setError(null);
                                    getNextStatus(isSkipped, job, notes);

                                    if (dialog != null) dialog.dismiss();
                                }
                            } else {
                                getNextStatus(isSkipped, job, notes);
                                if (dialog != null) dialog.dismiss();
                            }
                        } catch (Exception e) {
                            Helper.logExceptionToFile(e);
                        }
                    }
                });
            }
        });
        notesDialog.show();
    }

    /**
     * Sends the accept or decline of a requested job with the start coordinates set in doAction.
     * When no fix was available those coordinates are 0.
     */
    private void getNextStatus(final JobModel job, boolean isAccepted, String notes) {
        prepareProgressDialog();

        if (Helper.isConnected(getApplicationContext())) {
            JSONObject json = new JSONObject();

            try {
                json.put("Id", job.getId());
                json.put("IsAccepted", isAccepted);
                // The start coordinates are read from the job here. doAction writes them just
                // before this dialog opens.
                json.put("StartLatitude", job.getStartLatitude());
                json.put("StartLongitude", job.getStartLongitude());
                json.put("CompanyId", Global.deviceModel.getCompanyId());
                json.put("Notes", notes);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String url = Global.serverAddress + "Job/GetNextStatus";

            if (job.isGeneralJob()) {
                url = Global.serverAddress + "GeneralJob/GetNextStatus";
            }

            final TypeToken type = new TypeToken<JobModel>() {
            };

            new HttpAsyncTaskHelper(getApplicationContext(), HttpRequestType.HttpPost, type, json.toString()) {
                @Override
                protected void onPostExecute(ResponseModel responseModel) {
                    try {
                        if (responseModel.isSuccess()) {
                            JobModel.copyModel((JobModel) responseModel.getObject(), job);

                            //Update job item
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    updateSelectedItem(job);
                                    adapter.notifyDataSetChanged();
                                }
                            });

                            Helper.alert(getApplicationContext(), responseModel.getMessage());
                            if (progressDialog != null) progressDialog.dismiss();
                        } else {
                            Helper.alert(getApplicationContext(), responseModel.getMessage());
                            if (progressDialog != null) progressDialog.dismiss();
                        }
                    } catch (Exception e) {
                        Helper.alert(getApplicationContext(), getString(R.string.server_error_message));
                        if (progressDialog != null) progressDialog.dismiss();
                        Helper.logExceptionToFile(e);
                    }
                }
            }.execute(url);
        } else {
            if (progressDialog != null) progressDialog.dismiss();
        }
    }

    /**
     * Builds the accept/decline notes dialog. Notes are optional only when accepting a job that
     * does not require them, so a decline always needs a reason.
     */
    private void showConfirmationDialog(final JobModel job, final boolean isAccepted) {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.status_notes, null);

        final EditText notesEditTxt = dialogView.findViewById(R.id.notes);
        TextView isOptionalTxt = dialogView.findViewById(R.id.isOptional);

        // Truth table for the label: accepted without required notes → optional; accepted with
        // required notes → required; declined → required whatever the job says.
        if (isAccepted && !job.isNoteRequired()) {
            isOptionalTxt.setText(getString(R.string.optional));
            isOptionalTxt.setTextColor(getResources().getColor(R.color.text));
        } else {
            isOptionalTxt.setText(getString(R.string.required));
            isOptionalTxt.setTextColor(getResources().getColor(R.color.red));
        }

        builder.setView(dialogView);
        builder.setPositiveButton(android.R.string.yes, null).setNegativeButton(android.R.string.no, null);

        final AlertDialog notesDialog = builder.create();

        notesDialog.setMessage(getString(R.string.get_next_status));

        notesDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                notesDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            String notes = notesEditTxt.getText().toString();
                            if (isAccepted && !job.isNoteRequired()) {
                                getNextStatus(job, isAccepted, notes);

                                if (dialog != null) dialog.dismiss();
                            } else {
                                // Same rule as the label above: any case other than an accept
                                // without required notes needs non-blank notes before the request
                                // is sent.
                                if (notes.trim().isEmpty()) {
                                    notesEditTxt.requestFocus();
                                    notesEditTxt.setError(getString(R.string.required_field));
                                } else {
                                    notesEditTxt.setError(null);
                                    getNextStatus(job, isAccepted, notes);

                                    if (dialog != null) dialog.dismiss();
                                }
                            }
                        } catch (Exception e) {
                            Helper.logExceptionToFile(e);
                        }
                    }
                });
            }
        });
        notesDialog.show();
    }

    /**
     * Plain next-status request sent with the job's end coordinates and notes. Unlike the other
     * two overloads, it opens the progress dialog only when online and sends no CompanyId. Offline
     * it does nothing at all.
     */
    private void getNextStatus(final JobModel job, String notes) {
        if (Helper.isConnected(getApplicationContext())) {
            prepareProgressDialog();
            JSONObject json = new JSONObject();

            try {
                json.put("Id", job.getId());
                // End coordinates are whatever the job currently holds. The Google navigation
                // return writes fresh ones, and the other actions send the values already on the
                // job.
                json.put("EndLatitude", job.getEndLatitude());
                json.put("EndLongitude", job.getEndLongitude());
                json.put("Notes", notes);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String url = Global.serverAddress + "Job/GetNextStatus";

            if (job.isGeneralJob()) {
                url = Global.serverAddress + "GeneralJob/GetNextStatus";
            }

            final TypeToken type = new TypeToken<JobModel>() {
            };

            new HttpAsyncTaskHelper(getApplicationContext(), HttpRequestType.HttpPost, type, json.toString()) {
                @Override
                protected void onPostExecute(ResponseModel responseModel) {
                    try {
                        if (responseModel.isSuccess()) {
                            JobModel.copyModel((JobModel) responseModel.getObject(), job);

                            //Update job item
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    updateSelectedItem(job);
                                    adapter.notifyDataSetChanged();
                                }
                            });

                            Helper.alert(getApplicationContext(), responseModel.getMessage());

                            if (progressDialog != null) progressDialog.dismiss();
                        } else {
                            Helper.alert(getApplicationContext(), responseModel.getMessage());
                            if (progressDialog != null) progressDialog.dismiss();
                        }

                    } catch (Exception e) {
                        Helper.alert(getApplicationContext(), getString(R.string.server_error_message));
                        if (progressDialog != null) progressDialog.dismiss();
                        Helper.logExceptionToFile(e);
                    }
                }
            }.execute(url);
        }
    }

    /**
     * Notes dialog for a plain next-status step, labelled and checked by isNoteRequired.
     * Confirming calls getNextStatus(job, notes).
     */
    private void showConfirmationDialog(final JobModel job) {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.status_notes, null);

        final EditText notesEditTxt = dialogView.findViewById(R.id.notes);
        TextView isOptionalTxt = dialogView.findViewById(R.id.isOptional);

        if (job.isNoteRequired()) {
            isOptionalTxt.setText(getString(R.string.required));
            isOptionalTxt.setTextColor(getResources().getColor(R.color.red));
        } else {
            isOptionalTxt.setText(getString(R.string.optional));
            isOptionalTxt.setTextColor(getResources().getColor(R.color.text));
        }

        builder.setView(dialogView);
        builder.setPositiveButton(android.R.string.yes, null).setNegativeButton(android.R.string.no, null);

        final AlertDialog notesDialog = builder.create();

        notesDialog.setMessage(getString(R.string.get_next_status));

        notesDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                notesDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            String notes = notesEditTxt.getText().toString();

                            // Required notes must be non-blank, and optional notes are sent as
                            // typed, even if empty.
                            if (job.isNoteRequired()) {
                                if (notes.trim().isEmpty()) {
                                    notesEditTxt.requestFocus();
                                    notesEditTxt.setError(getString(R.string.required_field));
                                } else {
                                    notesEditTxt.setError(null);
                                    getNextStatus(job, notes);

                                    if (dialog != null) dialog.dismiss();
                                }
                            } else {
                                getNextStatus(job, notes);
                                if (dialog != null) dialog.dismiss();
                            }
                        } catch (Exception e) {
                            Helper.logExceptionToFile(e);
                        }
                    }
                });
            }
        });
        notesDialog.show();
    }

    /**
     * Both the id and the general-job flag must match, so a job and a general job with the same id
     * are kept apart. Only the first match is replaced.
     */
    private void updateSelectedItem(JobModel job) {
        for (int i = 0; i < jobList.size(); i++) {
            if (jobList.get(i).getId() == job.getId() && jobList.get(i).isGeneralJob() == job.isGeneralJob()) {
                jobList.set(i, job);
                break;
            }
        }
    }

    /**
     * Resets the shared upload counter before launching, so the camera screen counts uploads for
     * this job from zero.
     */
    private void openCamera(JobModel job) {
        Global.completedUploadCount = 0;
        Intent intent = new Intent(getApplicationContext(), OpenCamActivity.class);
        intent.putExtra("selectedJob", job);
        startActivityForResult(intent, OPEN_CAM_ACTIVITY_REQUEST_CODE);
    }

    /**
     * The connection callback only warns when GPS is off. Location is read later, on demand, by
     * getCurrentLocation.
     */
    @Override
    public void onConnected(Bundle bundle) {
        //Check if GPS is on
        if (!Helper.isGpsEnabled(getApplicationContext())) {
            Helper.alert(getApplicationContext(), getString(R.string.gps_is_disabled));
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Returns a fix younger than ten minutes, otherwise null. On Android M and later, missing
     * permission leads to a permission request and a null return. When there is no fix or it is
     * stale, it alerts and starts updates so a later call can succeed.
     */
    private LatLng getCurrentLocation() {
        try {
            if (!PermissionUtils.permissionsAlreadyGranted(MainActivity.this, LocationPermissions)
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ActivityCompat.requestPermissions(this, LocationPermissions, REQUEST_LOCATION_PERMISSION);
            } else {
                Location mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                if (mLastLocation != null) {
                    // Age is in whole minutes, so a fix of 9 minutes 59 seconds still counts as
                    // fresh and one of 10 minutes does not.
                    if (getLastLocationAgeInMinutes(mLastLocation) < 10)
                        return new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude());
                }
                Helper.alert(getApplicationContext(), getString(R.string.acquire_gps_signal));
                // Starts updates only if none are running. onLocationChanged stops them after the
                // first fix, which the next getLastLocation call then returns.
                if(!mRequestingLocationUpdates) startLocationUpdates();
            }
        } catch (SecurityException e) {
            Log.e("Main Activity", "Location Permission exception");
            Helper.alert(getApplicationContext(), e.getMessage());
        }
        // Every path other than a fresh fix ends here with null, and callers treat null as no
        // usable location.
        return null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_LOCATION_PERMISSION) {
            // Only the first entry (fine location) is checked. The location obtained here is not
            // handed back to the action that asked for it, so the user has to repeat that action.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                getCurrentLocation();
            else
                PermissionUtils.displayConditionalPermissionDenialSnackbar(MainActivity.this,
                        R.string.gps_permission_message, LocationPermissions, REQUEST_LOCATION_PERMISSION, false);
        }
        // The camera needs every requested permission. On success it opens for currentJob, which
        // doAction set before asking. On denial the snackbar lists only the permissions that were
        // refused.
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            if (grantResults.length > 0 && PermissionUtils.hasAllPermissionsGranted(grantResults))
                openCamera(currentJob);
            else
                PermissionUtils.displayConditionalPermissionDenialSnackbar(MainActivity.this,
                        R.string.camera_permission_message, PermissionUtils.whichPermissionsNotGranted(permissions, grantResults), REQUEST_CAMERA_PERMISSION, false);
        }
    }

    /**
     * Asks for updates every 5 seconds, no faster than every 3, at low-power priority. The flag is
     * set before the call, so it stays true even if the request throws.
     */
    protected void startLocationUpdates() {
        mRequestingLocationUpdates = true;
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(5000);
        mLocationRequest.setFastestInterval(3000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);

        try {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
        } catch (SecurityException e) {
            Log.e("Main Activity", "startLocationUpdates permission exception");
            Log.e("Main Activity", e.getMessage());
            Helper.alert(getApplicationContext(), e.getMessage());
        }
    }

    /**
     * Clears the flag and removes this listener from the client, so the lifecycle checks stop
     * asking for updates.
     */
    protected void stopLocationUpdates() {
        mRequestingLocationUpdates = false;
        LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        mLocationRequest = null;
    }

    /**
     * Stores the coordinates as strings and stops updates after the first fix, so each
     * startLocationUpdates produces one fix.
     */
    @Override
    public void onLocationChanged(Location location) {
        longitude = String.valueOf(location.getLongitude());
        latitude = String.valueOf(location.getLatitude());

        Log.i("GPS Location", location.getLongitude() + ", " + location.getLatitude());

        stopLocationUpdates();
    }

    /**
     * Sends the token as a query parameter in a GET request. The reply's message is only logged,
     * and any failure to read it shows a server-error alert.
     */
    private void registerFirebaseDeviceToken(String firebaseDeviceToken) {
        if (Helper.isConnected(getApplicationContext())) {
            try {
                TypeToken type = new TypeToken<Object>() {
                };
                new HttpAsyncTaskHelper(getApplicationContext(), HttpRequestType.HttpGet, type) {
                    @Override
                    protected void onPostExecute(ResponseModel responseModel) {
                        try {
                            Log.d("Firebase Token Reg.", responseModel.getMessage());
                        } catch (Exception e) {
                            Helper.alert(getApplicationContext(), getString(R.string.server_error_message));
                            Helper.logExceptionToFile(e);
                        }
                    }
                }.execute(Global.serverAddress + "Account/RegisterDispatcherFirebaseDeviceToken?token=" + firebaseDeviceToken);
            } catch (Exception e) {
                Helper.alert(getApplicationContext(), e.getMessage());
            }
        }
    }

    /**
     * Reports the logout for this device's IMEI, then resets local state. Without an IMEI or a
     * connection it skips the server and resets at once. A server refusal keeps the user logged in
     * and only shows the message.
     */
    private void logout() {
        prepareProgressDialog();

        if (Helper.isConnected(getApplicationContext())) {
            try {
                DispatchingDeviceLoginModel loginModel = new DispatchingDeviceLoginModel();
                String deviceIMEI = Helper.getDeviceIMEI(getApplicationContext());

                if (deviceIMEI != null) {
                    loginModel.setIMEI(deviceIMEI);
                    String json = loginModel.toJson();

                    TypeToken type = new TypeToken<DispatchingDeviceModel>() {
                    };

                    new HttpAsyncTaskHelper(getApplicationContext(), HttpRequestType.HttpPost, type, json) {
                        @Override
                        protected void onPostExecute(ResponseModel responseModel) {
                            try {
                                // Only a successful logout clears local state. On failure the
                                // progress dialog is dismissed and the user stays on this screen.
                                if (responseModel.isSuccess()) {
                                    //Reset data
                                    reset();
                                } else {
                                    Helper.alert(getApplicationContext(), responseModel.getMessage());
                                    if (progressDialog != null) progressDialog.dismiss();
                                }
                            } catch (Exception e) {
                                Helper.alert(getApplicationContext(), getString(R.string.server_error_message));
                                if (progressDialog != null) progressDialog.dismiss();
                                Helper.logExceptionToFile(e);
                            }
                        }
                    }.execute(Global.serverAddress + "DispatchingDevice/Logout");
                } else {
                    //Reset data
                    reset();
                }
            } catch (Exception e) {
                Helper.alert(getApplicationContext(), e.getMessage());
                if (progressDialog != null) progressDialog.dismiss();
            }
        } else {
            //Reset data
            reset();
        }
    }

    private void reset() {
        // Set just before the local session data is cleared below.
        isLoggingOut = true;

        //Delete stored login data
        sharedPreferences.edit().remove("password").apply();
        sharedPreferences.edit().remove("isLoggedIn").apply();

        jobList.clear();
        currentPageNumber = 1;

        // Clearing the cookie model removes the session that Global held.
        Global.userCookieModel = null;

        //Go back to log in page
        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
        // NEW_TASK with CLEAR_TASK starts the login screen in a new task and drops this one, so
        // Back cannot return to the job list.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        finish();
        startActivity(intent);
    }

    // Picks white or dark text depending on the luminance of the background color
    private String chooseFontColor(String backColor) {
        int red, green, blue;

        String hexColor = backColor.substring(1, backColor.length());
        final int rgb = Integer.parseInt(hexColor, 16);

        red = (rgb >> 16) & 0xFF;
        green = (rgb >> 8) & 0xFF;
        blue = (rgb >> 0) & 0xFF;

        double res = 0.2126 * red + 0.7152 * green + 0.0722 * blue;

        if (res < 180)
            return "#FFFFFF";
        else
            return "#595959";
    }

    /**
     * Age of the given location fix.
     *
     * @return the age of the location in minutes
     */
    public int getLastLocationAgeInMinutes(Location location) {
        // Integer division truncates, so 599,999 ms gives 9 minutes and 600,000 ms gives 10.
        return (int) (getLastLocationAgeInMilliseconds(location) / (60 * 1000));
    }

    /**
     * Age of the given location fix, using elapsed realtime on API 17 and above.
     *
     * @return the age of the location in milliseconds
     */
    public long getLastLocationAgeInMilliseconds(Location location) {
        // From API 17 the elapsed-realtime clock is used, which does not jump when the wall clock
        // is changed. Older devices compare wall-clock times instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            return getLastLocationAgeInMillisecondsForAPI17Plus(location);
        return getLastLocationAgeInMillisecondsPreAPI17(location);
    }

    private long getLastLocationAgeInMillisecondsForAPI17Plus(Location location) {
        // Both values are in nanoseconds, and dividing by 1,000,000 gives milliseconds.
        return ((SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos()) / 1000000);
    }

    private long getLastLocationAgeInMillisecondsPreAPI17(Location location) {
        // Wall-clock difference in milliseconds, which goes wrong if the device time was changed
        // after the fix.
        return (System.currentTimeMillis() - location.getTime());
    }

    /**
     * Draws jobList rows, using the same list object the activity fills, and routes each row's
     * action button to doAction.
     */
    public class CustomAdapter extends ArrayAdapter<JobModel> {
        private ArrayList data;
        private JobModel jobModel = null;
        private Context context;
        private Activity mActivity;
        /**
         * A single holder field is reused across getView calls and reassigned on each call.
         */
        ViewHolder holder = null;

        public CustomAdapter(Activity mActivity, Context context, int textViewResourceId, ArrayList<JobModel> objects) {
            super(context, textViewResourceId, objects);
            this.context = context;
            this.mActivity = mActivity;
            this.data = objects;
        }

        @Override
        public View getView(final int pos, View v, ViewGroup parent) {
            // With no data the recycled view, which may be null, is returned unchanged.
            if (data == null || data.size() == 0) return v;

            jobModel = getItem(pos);

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // New rows are inflated and tagged with their holder. Recycled rows reuse the holder's
            // views, so every field below is set again to clear values left from a previous job.
            if (v == null) {

                v = inflater.inflate(R.layout.job_list_row, null);
                holder = new ViewHolder();
                holder.title = v.findViewById(R.id.title);
                holder.status = v.findViewById(R.id.status);
                holder.row = v.findViewById(R.id.job_row);
                holder.statusLayout = v.findViewById(R.id.status_layout);
                holder.actionBtn = v.findViewById(R.id.actionBtn);
                holder.actionLayout = v.findViewById(R.id.action_layout);
                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }

            // The position is stored on both clickable views so doAction can find the row's job
            // when either is tapped.
            holder.actionBtn.setTag(pos);
            holder.actionLayout.setTag(pos);
            holder.title.setText(jobModel.getTitle());
            holder.status.setText(jobModel.getJobStatusName());

            // The getter gives "" when the status has no colour, which parseColor rejects.
            if (!jobModel.getJobStatusColor().isEmpty()) {
                holder.status.setTextColor(Color.parseColor(jobModel.getJobStatusColor()));
                holder.statusLayout.setBackgroundColor(Color.parseColor(jobModel.getJobStatusColor()));
            }

            // These three action names have no step the user can take, so the button and its area
            // are hidden. INVISIBLE keeps their space so the row layout stays the same.
            if (jobModel.getJobActionName().equals("Decline") || jobModel.getJobActionName().equals("Close") || jobModel.getJobActionName().equals("Administrator Action")) {
                holder.actionBtn.setVisibility(View.INVISIBLE);
                holder.actionLayout.setVisibility(View.INVISIBLE);
            } else {
                holder.actionBtn.setVisibility(View.VISIBLE);
                holder.actionLayout.setVisibility(View.VISIBLE);
            }

            holder.actionLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    doAction(view);
                }
            });

            holder.actionBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    doAction(view);
                }
            });

            // Rows below the last one bound slide up and rows above slide down, so the animation
            // follows the scroll direction.
            Animation animation = AnimationUtils.loadAnimation(getContext(),
                    (pos > lastPosition) ? R.anim.up_from_bottom
                            : R.anim.down_from_top);
            v.startAnimation(animation);
            lastPosition = pos;

            return v;
        }

        /**
         * Routes a tap to the step for the job's action name. Optional statuses first offer Next
         * or Skip. Steps that launch a screen or need a permission store the job in currentJob so
         * the result handlers can find it.
         */
        private void doAction(View view) {
            Integer pos = (Integer) view.getTag();
            final JobModel selectedItem = getItem(pos);

            if (selectedItem.isJobStatusIsOptional()) {

                actions = new String[]{"Next", "Skip"};

                new AlertDialog.Builder(MainActivity.this)
                        .setItems(actions, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Next follows the same action routing as non-optional statuses,
                                // except that no Request case is handled. Skip always opens the
                                // skip dialog with isSkipped true.
                                if (dialog != null) dialog.dismiss();
                                switch (which) {
                                    case 0: {
                                        switch (selectedItem.getJobActionName()) {
                                            case "":
                                                showConfirmationDialog(selectedItem);
                                                break;
                                            case "Barcode":
                                                currentJob = selectedItem;
                                                getStockItems(currentJob);
                                                break;
                                            case "Sygic Routing":
                                                // A missing destination only triggers a warning, and
                                                // the navigation screen still opens.
                                                if (selectedItem.getEndLongitude() == 0 || selectedItem.getEndLatitude() == 0)
                                                    Helper.alert(context, getString(R.string.no_address_found_message));
                                                Intent intent = new Intent(getApplicationContext(), StartNavigationActivity.class);
                                                intent.putExtra("selectedJob", selectedItem);
                                                intent.putExtra("navigation_type", "sygic");
                                                startActivityForResult(intent, OPEN_SYGIC_REQUEST_CODE);
                                                currentJob = selectedItem;
                                                break;
                                            case "Google Routing":
                                                if (selectedItem.getEndLongitude() == 0 || selectedItem.getEndLatitude() == 0)
                                                    Helper.alert(context, getString(R.string.no_address_found_message));
                                                intent = new Intent(getApplicationContext(), StartNavigationActivity.class);
                                                intent.putExtra("selectedJob", selectedItem);
                                                intent.putExtra("navigation_type", "google");
                                                startActivityForResult(intent, OPEN_GOOGLE_REQUEST_CODE);
                                                currentJob = selectedItem;
                                                break;
                                            case "Camera":
                                                currentJob = selectedItem;
                                                // With permissions already held the camera opens at
                                                // once. Otherwise onRequestPermissionsResult opens
                                                // it for currentJob after they are granted.
                                                if (PermissionUtils.permissionsAlreadyGranted(context, CameraPermissions)) {
                                                    openCamera(currentJob);
                                                } else {
                                                    ActivityCompat.requestPermissions(mActivity, CameraPermissions, REQUEST_CAMERA_PERMISSION);
                                                }
                                                break;
                                            default:
                                                showConfirmationDialog(selectedItem);
                                                break;
                                        }
                                        break;
                                    }
                                    case 1: {
                                        showConfirmationDialog(true, selectedItem);
                                        break;
                                    }
                                    default:
                                        break;
                                }
                            }
                        }).show();
            } else {
                switch (selectedItem.getJobActionName()) {
                    case "": {
                        showConfirmationDialog(selectedItem);
                        // The rows are redrawn right after the dialog opens, before any request
                        // runs.
                        notifyDataSetChanged();
                        break;
                    }
                    case "Request": {

                        actions = new String[]{"Accept", "Decline"};

                        new AlertDialog.Builder(MainActivity.this)
                                .setItems(actions, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (dialog != null) dialog.dismiss();
                                        switch (which) {
                                            case 0: {
                                                // Accepting needs GPS to be on but not a fresh fix.
                                                // Without one the start coordinates are set to 0 and
                                                // the accept dialog still opens.
                                                if (Helper.isGpsEnabled(getApplicationContext())) {
                                                    currentLatLong = getCurrentLocation();
                                                    if (currentLatLong == null) {
                                                        selectedItem.setStartLatitude(0f);
                                                        selectedItem.setStartLongitude(0f);
                                                        showConfirmationDialog(selectedItem, true);
                                                    } else {
                                                        selectedItem.setStartLatitude((float) currentLatLong.latitude);
                                                        selectedItem.setStartLongitude((float) currentLatLong.longitude);
                                                        showConfirmationDialog(selectedItem, true);
                                                    }
                                                } else {
                                                    Helper.alert(getApplicationContext(), getString(R.string.gps_is_disabled));
                                                }
                                                break;
                                            }
                                            case 1: {
                                                // Declining skips location, and its dialog requires
                                                // a reason.
                                                showConfirmationDialog(selectedItem, false);
                                                break;
                                            }
                                            default:
                                                break;
                                        }
                                    }
                                }).show();
                        break;
                    }
                    case "Sygic Routing":
                        if (selectedItem.getEndLongitude() == 0 || selectedItem.getEndLatitude() == 0)
                            Helper.alert(context, getString(R.string.no_address_found_message));
                        startNavigationIntent = new Intent(getApplicationContext(), StartNavigationActivity.class);
                        startNavigationIntent.putExtra("selectedJob", selectedItem);
                        startNavigationIntent.putExtra("navigation_type", "sygic");
                        startActivityForResult(startNavigationIntent, OPEN_SYGIC_REQUEST_CODE);
                        currentJob = selectedItem;
                        break;
                    case "Google Routing":
                        if (selectedItem.getEndLongitude() == 0 || selectedItem.getEndLatitude() == 0)
                            Helper.alert(context, getString(R.string.no_address_found_message));
                        startNavigationIntent = new Intent(getApplicationContext(), StartNavigationActivity.class);
                        startNavigationIntent.putExtra("selectedJob", selectedItem);
                        startNavigationIntent.putExtra("navigation_type", "google");
                        startActivityForResult(startNavigationIntent, OPEN_GOOGLE_REQUEST_CODE);
                        currentJob = selectedItem;
                        break;
                    case "Barcode":
                        currentJob = selectedItem;
                        getStockItems(currentJob);
                        break;
                    case "Camera":
                        currentJob = selectedItem;
                        if (PermissionUtils.permissionsAlreadyGranted(context, CameraPermissions)) {
                            openCamera(currentJob);
                        } else {
                            ActivityCompat.requestPermissions(mActivity, CameraPermissions, REQUEST_CAMERA_PERMISSION);
                        }
                        break;
                    default:
                        showConfirmationDialog(selectedItem);
                        notifyDataSetChanged();
                        break;
                }
            }
        }

        /**
         * Caches a row's child views so recycled rows skip the findViewById lookups.
         */
        private class ViewHolder {
            TextView title;
            TextView status;
            LinearLayout row;
            LinearLayout statusLayout;
            Button actionBtn;
            RelativeLayout actionLayout;
        }
    }
}
