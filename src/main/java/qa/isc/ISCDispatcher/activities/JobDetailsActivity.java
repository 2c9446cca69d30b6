/*
 * Shows one job passed in the launching intent as the parcelable "selectedJob", copying its fields
 * into text views in onCreate. The mobile and office contact numbers are shown only when present,
 * and each becomes tappable. A tap opens the dialer at once if CALL_PHONE is already granted.
 * Otherwise the tap stores the number in pendingDialNumber and requests the permission, and
 * onRequestPermissionsResult later opens the dialer with that stored number.
 */
package qa.isc.ISCDispatcher.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import qa.isc.ISCDispatcher.R;
import qa.isc.ISCDispatcher.helpers.Helper;
import qa.isc.ISCDispatcher.models.JobModel;

/**
 * Job Details Page Activity
 */
public class JobDetailsActivity extends AppCompatActivity
{
    /**
     * Set once in onCreate from the intent extras and only read afterwards.
     */
    JobModel selectedJob;
    /**
     * Kept as fields because the click listeners and the permission callback read their text after
     * fillJobDetails has returned.
     */
    TextView contactMobileNum;
    TextView contactOfficeNum;
    /**
     * Request code that onRequestPermissionsResult matches to recognise the answer to the
     * call-permission request.
     */
    final int REQUEST_CALL_PHONE_PERMISSION = 1;
    /**
     * Lets the anonymous click listeners pass the activity to requestPermissions, where `this`
     * would be the listener itself.
     */
    Activity myActivity;
    // Number to dial once the call permission has been granted
    String pendingDialNumber;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.job_details);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Show the Up button in the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The Up arrow goes through onBackPressed, so it returns to the previous screen just as
        // the back key does.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });
        myActivity = this;
        // The activity requires extras on its intent; if there are none, getExtras() returns null
        // and this line throws before any view is filled.
        selectedJob = getIntent().getExtras().getParcelable("selectedJob");
        fillJobDetails(selectedJob);
    }

    /**
     * Each getter feeds one view directly, except the dispatched date, which goes through
     * Helper.formatDate.
     */
    private void fillJobDetails(JobModel selectedJob)
    {
        TextView title      = findViewById(R.id.job_title);
        TextView status     = findViewById(R.id.job_status);
        TextView address    = findViewById(R.id.address);
        TextView created_by = findViewById(R.id.created_by);
        TextView owner_name = findViewById(R.id.owner_name);
        TextView cont_name  = findViewById(R.id.contact_name);
        TextView itemModels  = findViewById(R.id.itemModels);
        TextView matterUniqueNumber  = findViewById(R.id.matterUniqueNumber);
        TextView ticketNotes  = findViewById(R.id.ticket_notes);
        contactMobileNum  = findViewById(R.id.contact_mobile_number);
        contactOfficeNum  = findViewById(R.id.contact_office_number);
        LinearLayout mobileLayout  = findViewById(R.id.mobile_number_layout);
        LinearLayout officeLayout  = findViewById(R.id.office_number_layout);
        TextView notes      = findViewById(R.id.notes);
        TextView dispatchedDateTime = findViewById(R.id.dispatched_date);

        title.setText(selectedJob.getTitle());
        status.setText(selectedJob.getJobStatusName());
        created_by.setText(selectedJob.getUserName());
        owner_name.setText(selectedJob.getOwnerName());
        address.setText(selectedJob.getAddress());
        cont_name.setText(selectedJob.getContactName());
        itemModels.setText(selectedJob.getItemModels());
        matterUniqueNumber.setText(selectedJob.getMatterUniqueNumber());
        ticketNotes.setText(selectedJob.getTicketNotes());
        notes.setText(selectedJob.getNotes());
        dispatchedDateTime.setText(Helper.formatDate(selectedJob.getDispatchedDate()));


        // A row becomes visible and clickable only when its number is non-null and non-empty;
        // otherwise the row keeps whatever visibility the layout gives it.
        if(selectedJob.getContactMobileNumber() != null && !selectedJob.getContactMobileNumber().isEmpty()) {
            mobileLayout.setVisibility(View.VISIBLE);
            contactMobileNum.setText(selectedJob.getContactMobileNumber());
            contactMobileNum.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    // The permission is checked on every tap, so it is requested again if it was
                    // revoked in settings after an earlier grant.
                    if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                        // The number is saved before the request because the result arrives later,
                        // in a separate callback.
                        pendingDialNumber = contactMobileNum.getText().toString();
                        ActivityCompat.requestPermissions(myActivity, new String[]{Manifest.permission.CALL_PHONE}, REQUEST_CALL_PHONE_PERMISSION);

                    } else {
                        openDialer(contactMobileNum.getText().toString());
                    }
                }
            });
        }
        if(selectedJob.getContactOfficeNumber() != null && !selectedJob.getContactOfficeNumber().isEmpty()) {
            officeLayout.setVisibility(View.VISIBLE);
            contactOfficeNum.setText(selectedJob.getContactOfficeNumber());
            contactOfficeNum.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    // Uses the same flow as the mobile number; because both write
                    // pendingDialNumber, the callback dials whichever number was tapped last.
                    if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                        pendingDialNumber = contactOfficeNum.getText().toString();
                        ActivityCompat.requestPermissions(myActivity, new String[]{Manifest.permission.CALL_PHONE}, REQUEST_CALL_PHONE_PERMISSION);

                    } else {
                        openDialer(contactOfficeNum.getText().toString());
                    }
                }
            });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_CALL_PHONE_PERMISSION:
            {
                // An empty grantResults means the request was interrupted, so nothing is dialled.
                // Showing the dialer needs no permission, so it opens on a denial as on a grant.
                // pendingDialNumber is never cleared, so a later answer dials the last number
                // tapped.
                if (grantResults.length > 0)
                {
                    // The mobile number's text is used only when no tap has stored a number yet.
                    String number = pendingDialNumber != null ? pendingDialNumber : contactMobileNum.getText().toString();
                    openDialer(number);
                }
            }
        }
    }
    /**
     * ACTION_DIAL opens the dialer with the number filled in but does not place the call; for
     * example, "5551234" becomes the URI tel:5551234.
     */
    private void openDialer(String number)
    {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + number));
        startActivity(intent);
    }
    /**
     * Splits the address on commas and puts the first three parts on separate lines; " A, B, C"
     * yields " A\n B\n C". An address with fewer than two commas throws
     * ArrayIndexOutOfBoundsException.
     */
    private String formatAddress(String address)
    {
        String[] addrParts = address.split(",");
        return " " + addrParts[0] + "\n" + addrParts[1] + "\n" + addrParts[2];
    }
}
