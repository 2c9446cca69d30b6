/*
 * Lists the photos captured for the selected job, shows each one's upload state, and lets the user
 * take more photos or finish. Each time the screen resumes, onResume reads the job and both upload
 * lists from the launch intent. It also rebuilds the picture paths from Global.capturingCount, and
 * ImageAdapter draws one row per resized path. The "finishUploading" broadcast replaces the
 * completed list and redraws the rows, and connection timeout events on EventBus redraw them too.
 * Finishing deletes this job's files in both picture folders, resets Global.capturingCount and
 * returns an "isCompleted" extra.
 */
package qa.isc.ISCDispatcher.camera;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import qa.isc.ISCDispatcher.R;
import qa.isc.ISCDispatcher.activities.BaseActivity;
import qa.isc.ISCDispatcher.events.TimeOutConnectionEvent;
import qa.isc.ISCDispatcher.helpers.Global;
import qa.isc.ISCDispatcher.helpers.Helper;
import qa.isc.ISCDispatcher.models.JobModel;

public class DisplayImagesActivity extends BaseActivity {
    /**
     * Job parcelled in the intent extras; its unique number or action id, plus its status id,
     * build the picture file names.
     */
    JobModel selectedJob;
    /**
     * 1-based image numbers, read from file names, whose upload has finished; its size is compared
     * with Global.capturingCount to decide whether finishing counts as complete.
     */
    ArrayList<Integer> completedUploadingList;

    /**
     * resizedPathList feeds the adapter rows; originalPathList is only used to delete the
     * full-size files.
     */
    List<String> resizedPathList, originalPathList;
    ListView imageListView;
    Button takePhotoBtn, finishBtn;
    /**
     * Shared by every getView call and overwritten for each row, so each row copies it into its
     * own final rowBitmap before the click listener captures it.
     */
    Bitmap rotatedBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_display_images);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        imageListView = findViewById(R.id.listView1);
        takePhotoBtn = findViewById(R.id.take_photo_btn);
        takePhotoBtn.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing once the maximum is reached; onResume also greys the button out in
                // that case.
                if (Global.capturingCount < Global.maxPhotosCount) {
                    Intent intent = new Intent(getApplicationContext(), OpenCamActivity.class);
                    // REORDER_TO_FRONT brings back the existing OpenCamActivity instance, whose
                    // onNewIntent opens the camera for the next photo.
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(intent);
                }
            }
        });
        finishBtn = findViewById(R.id.finish_btn);
        finishBtn.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {handleGoBackAction();}
        });
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Keeps both lists across recreation.
        savedInstanceState.putIntegerArrayList("completedUploadingList", completedUploadingList);
        savedInstanceState.putIntegerArrayList("uncompletedUploadArray", uncompletedUploadArray);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        completedUploadingList = savedInstanceState.getIntegerArrayList("completedUploadingList");
        // The recreated activity gets its launch intent again, so the saved lists go back into the
        // extras that onResume reads.
        getIntent().putExtra("completedUploadArray", completedUploadingList);
        getIntent().putExtra("uncompletedUploadArray", savedInstanceState.getIntegerArrayList("uncompletedUploadArray"));
    }

    @Override
    protected void onResume() {
        // Extras are reread on every resume. onNewIntent calls setIntent, so a relaunch with fresh
        // upload lists replaces what was received earlier.
        Intent intent = getIntent();
        // Both names end up pointing at the same list object, until onReceive assigns a new list
        // to completedUploadingList.
        completedUploadingList = intent.getIntegerArrayListExtra("completedUploadArray");
        completedUploadArray = completedUploadingList;
        uncompletedUploadArray = intent.getIntegerArrayListExtra("uncompletedUploadArray");
        selectedJob = intent.getParcelableExtra("selectedJob");
        // Paths are built from the count, not listed from disk; a count of 3 gives names ending
        // _1.jpg, _2.jpg and _3.jpg in each folder.
        resizedPathList = getPicturePaths("ResizedPictures");
        originalPathList = getPicturePaths("OriginalSizePictures");
        // Kept in Global.imageAdapter because the broadcast receiver and the timeout handler here
        // call notifyDataSetChanged on it.
        Global.imageAdapter = new ImageAdapter(this);
        imageListView.setAdapter(Global.imageAdapter);

        // Uses the same limit as the click handler. Disabling clicks alone would not show the
        // state, so the background and text colour change with it.
        if (Global.capturingCount < Global.maxPhotosCount) {
            takePhotoBtn.setClickable(true);
            takePhotoBtn.setBackground(getResources().getDrawable(R.drawable.blue_button_clickable));
            takePhotoBtn.setTextColor(Color.WHITE);
        } else {
            takePhotoBtn.setClickable(false);
            takePhotoBtn.setBackground(getResources().getDrawable(R.drawable.gray_button_clickable));
            takePhotoBtn.setTextColor(Color.GRAY);
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("qa.isc.dispatcher.action.finishUploading");
        // Registered on every resume and removed in onPause, so broadcasts sent while paused are
        // not received; the next onResume rereads the lists from the intent instead.
        registerReceiver(uploadingCountReceiver, intentFilter);
        super.onResume();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Without setIntent, onResume would keep reading the extras of the first launch.
        setIntent(intent);
    }

    @Override
    public void onStart(){
        super.onStart();
        // Registered in onStart and removed in onStop, so timeout events reach this screen only
        // while it is visible.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop(){
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    protected void onPause() {
        unregisterReceiver(uploadingCountReceiver);
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        handleGoBackAction();
    }

    private void handleGoBackAction() {
        // Complete only when every captured photo has finished uploading. For example, 3 captured
        // with a completed list of [1, 2, 3] returns isCompleted true; otherwise the user is asked
        // to confirm abandoning the session.
        if (completedUploadingList.size() == Global.capturingCount) {
            Intent intent = new Intent();
            intent.putExtra("isCompleted", true);
            setResult(RESULT_OK, intent);
            deletePictures(resizedPathList);
            deletePictures(originalPathList);
            Global.capturingCount = 0;
            finish();
        } else {
            AlertDialog.Builder alertBuilder=new AlertDialog.Builder(this);
            alertBuilder.setTitle(getString(R.string.cancel_process));
            alertBuilder.setMessage(getString(R.string.cancel_process_message));
            alertBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Both branches return RESULT_OK; OpenCamActivity tells them apart only
                    // through the isCompleted extra, which it passes on to its own caller.
                    mNotifyManager.cancelAll();
                    Global.capturingCount = 0;
                    deletePictures(resizedPathList);
                    deletePictures(originalPathList);
                    Intent intent = new Intent();
                    intent.putExtra("isCompleted", false);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }).setNegativeButton(R.string.no, null).show();
        }
    }

    private BroadcastReceiver uploadingCountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // The extra key here is "completedUploadArr", not the "completedUploadArray" key
                // used in the intents. Any exception is written to the log file and the rows keep
                // their old state.
                completedUploadingList = intent.getIntegerArrayListExtra("completedUploadArr");
                Global.imageAdapter.notifyDataSetChanged();
            } catch (Exception e) {
                Helper.logExceptionToFile(e);
            }
        }
    };

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTimeOutConnectionEvent(TimeOutConnectionEvent event){
        Helper.alert(getApplicationContext(), getString(R.string.timeout_connection));
        Global.imageAdapter.notifyDataSetChanged();
    }

    /**
     * Row positions map one-to-one onto resizedPathList indexes.
     */
    public class ImageAdapter extends BaseAdapter {
        private Context context;

        public ImageAdapter(Context localContext) {
            context = localContext;
        }

        @Override
        public int getCount() {
            return resizedPathList.size();
        }

        @Override
        public Object getItem(int position) {
            return resizedPathList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            try {
                LayoutInflater inflater = (LayoutInflater)
                        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // Recycled row views keep their previous visibility and text, so every field is
                // set again below for each position.
                if( convertView == null )
                    convertView = inflater.inflate(R.layout.image_list_row, null);

                final String path = resizedPathList.get(position);
                final TextView imgName = convertView.findViewById(R.id.imageName);
                // The label shows the file name after the last '/' and the size in whole KB by
                // integer division; for example, 250000 bytes shows 244 KB.
                String imageFileName = path.substring(path.lastIndexOf('/') + 1, path.length());
                File f=new File(path);
                long fileSize = f.length();
                imgName.setPadding(3, 0, 0, 0);
                imgName.setText(imageFileName + "\n (" + (fileSize/1024) + " KB.)");

                // Cleared so that a row whose file fails to decode does not reuse the previous
                // row's bitmap.
                rotatedBitmap = null;

                final ImageView imgView = convertView.findViewById(R.id.image);
                Bitmap bitmap = BitmapFactory.decodeFile(path);
                int rotate = getCameraPhotoOrientation(path);
                if(bitmap != null){
                    rotatedBitmap = rotateBitmap(bitmap, rotate);
                    imgView.setImageBitmap(bitmap);
                }
                // keep this row's bitmap for re-uploading this row's image
                final Bitmap rowBitmap = rotatedBitmap;

                final ProgressBar progress = convertView.findViewById(R.id.progressBar);
                final TextView txtStatus = convertView.findViewById(R.id.status);
                final ImageView completeMark = convertView.findViewById(R.id.completeMark);
                final Button reuploadBtn = convertView.findViewById(R.id.reUploadBtn);
                reuploadBtn.setOnClickListener(new Button.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (rowBitmap != null) {
                            // getImageNumber is 1-based; subtracting 1 gives the same 0-based
                            // index that OpenCamActivity passes to uploadImage, so "_2.jpg" is
                            // uploaded as index 1.
                            uploadImage(rowBitmap, getImageNumber(path) - 1, selectedJob.getId(), selectedJob.isGeneralJob());
                            txtStatus.setText(getString(R.string.uploading));
                            progress.setVisibility(View.VISIBLE);
                            reuploadBtn.setVisibility(View.GONE);
                        }
                    }
                });

                txtStatus.setPadding(3, 0, 0, 0);

                // A number in the completed list wins over the failed list; a number in neither
                // list is shown as still uploading.
                if (isImageInList(path, completedUploadingList)) {
                    txtStatus.setText(getString(R.string.upload_complete));
                    progress.setVisibility(View.GONE);
                    reuploadBtn.setVisibility(View.GONE);
                    completeMark.setVisibility(View.VISIBLE);
                } else if (isImageInList(path, uncompletedUploadArray)) {
                    txtStatus.setText(getString(R.string.upload_failed));
                    progress.setVisibility(View.GONE);
                    completeMark.setVisibility(View.GONE);
                    reuploadBtn.setVisibility(View.VISIBLE);
                } else {
                    txtStatus.setText(getString(R.string.uploading));
                    completeMark.setVisibility(View.GONE);
                    reuploadBtn.setVisibility(View.GONE);
                    progress.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                Helper.logExceptionToFile(e);
            }
            return convertView;
        }

        /**
         * Compares the number parsed from the path with each boxed Integer in the list by unboxing
         * it.
         */
        private boolean isImageInList(String path, ArrayList uploadArr) {
            boolean isImageInList = false;
            int curImageNumber = getImageNumber(path);
            for (int i = 0; i < uploadArr.size(); i++) {
                if (curImageNumber == (int) uploadArr.get(i)) {
                    isImageInList = true;
                    break;
                }
            }
            return isImageInList;
        }

        private int getImageNumber(String path) {
            // Takes the third part split on '_'; ".../ResizedPictures/ABC_5_3.jpg" gives parts[2]
            // = "3.jpg", which yields 3.
            String[] parts = path.split("_");
            String[] numberAndExtension = parts[2].split("\\.");
            return Integer.parseInt(numberAndExtension[0]);
        }
    }

    /**
     * The boolean returned by delete is ignored, so files that are already gone are skipped
     * silently.
     */
    void deletePictures(List<String> pictureList) {
        for (int i = 0; i < pictureList.size(); i++) {
            File file = new File(pictureList.get(i));
            file.delete();
        }
    }

    /**
     * Builds names the same way as OpenCamActivity.getOutputMediaFile: the unique number when it
     * is non-empty, otherwise the job action id, then the status id and the 1-based index.
     */
    private List<String> getPicturePaths(String type) {
        List<String> paths = new ArrayList<>();
        for (int i = 1; i <= Global.capturingCount; i++) {
            String fileName;
            if (!TextUtils.isEmpty(selectedJob.getUniqueNumber())) {
                fileName = getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/"
                        + "ISCDispatcher/" + type + "/" + selectedJob.getUniqueNumber() + "_" + selectedJob.getJobStatusId() + "_" + i + ".jpg";
            } else {
                fileName = getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/"
                        + "ISCDispatcher/" + type + "/" + selectedJob.getJobActionId() + "_" + selectedJob.getJobStatusId() + "_" + i + ".jpg";
            }
            paths.add(fileName);
        }
        return paths;
    }
}
