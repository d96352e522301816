/*
 * Lists the backup archives kept in the app's download folder, plus an older folder on releases
 * below Android R, and lets the user restore or delete them. getAllData scans the folders, sorts
 * the files oldest first and turns each matching archive name into a DeviceBackup_Info; initView
 * hands that list to the adapter and wires the tap and long-press handlers. A tap starts the
 * restore activity for a result. onActivityResult either passes an "isDeviceUpdate" flag back to
 * this screen's caller and closes, or clears the adapter's selection.
 */
package com.Melberel.EnJet.Dashboard.Configurations;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.Melberel.EnJet.Adapter.BackupItemAdapter;
import com.Melberel.EnJet.BaseActivity;
import com.Melberel.EnJet.R;
import com.Melberel.EnJet.fragment.LoadingFragment;
import com.Melberel.EnJet.storage.DeviceBackup_Info;
import com.Melberel.EnJet.utility.NVMUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class DeviceDashboard_config_BackupProfile_Activity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "DeviceDashboard_Backup";
    private static final boolean DEBUG = false;
    private LinearLayout layout_back;
    private RecyclerView recyclerview;
    /**
     * Shared by the adapter and both listeners; adapter positions index straight into it, so a
     * removal must be followed by setdata to keep the rows in step.
     */
    private ArrayList<DeviceBackup_Info> devicelist = new ArrayList<DeviceBackup_Info>();
    private BackupItemAdapter mAdapter;
    /**
     * Request code that lets onActivityResult recognise the restore screen's answer.
     */
    private static final int FUNC_DEVICE_RESTORE = 110;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_dashboard_config__backup_profile_);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // OR-ing with the current flags keeps any other system UI flags while asking for dark
            // status-bar icons; the flag exists only from API 23.
            getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        recyclerview = findViewById(R.id.recyclerview);
        layout_back = findViewById(R.id.layout_back);
        layout_back.setOnClickListener(this);
        initView();
    }

    // Tap opens the restore screen, long press offers to delete the backup file
    private void initView() {
        // Cleared before refilling so that calling initView again does not duplicate entries.
        devicelist.clear();
        devicelist.addAll(getAllData());
        mAdapter = new BackupItemAdapter(this, devicelist);
        mAdapter.setOnItemClickListener(new BackupItemAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Intent intent = new Intent();
                intent.setClass(DeviceDashboard_config_BackupProfile_Activity.this, DeviceDashboard_config_Restore_Activity.class);
                Bundle bundle = new Bundle();
                // Name, absolute path and model are passed under keys that the restore activity
                // reads.
                bundle.putString("backupName",devicelist.get(position).name);
                bundle.putString("url", devicelist.get(position).url);
                bundle.putString("model", devicelist.get(position).model);
                intent.putExtras(bundle);
                startActivityForResult(intent, FUNC_DEVICE_RESTORE);
            }
        });
        mAdapter.setOnItemLongClickListener(new BackupItemAdapter.OnItemLongClickListener() {
            @Override
            public void onItemLongClick(View view, int position) {
                NVMUtils.showDeleteAlert(DeviceDashboard_config_BackupProfile_Activity.this,getString(R.string.Confirm),getString(R.string.BackupDeleteMessage),true, (dialog, which) -> {
                    // A copy is taken before the row is removed, so its name is still available
                    // for the toast.
                    DeviceBackup_Info info = new DeviceBackup_Info(devicelist.get(position));
                    // The row is removed only when the file was actually deleted; a missing path
                    // or a failed delete keeps the row and shows the "not exists" toast.
                    if(deleteData(info.url)) {
                        devicelist.remove(position);
                        mAdapter.setdata(devicelist);
                        Toast.makeText(DeviceDashboard_config_BackupProfile_Activity.this,info.name + " delete.", Toast.LENGTH_SHORT).show();
                    }else{
                        Toast.makeText(DeviceDashboard_config_BackupProfile_Activity.this, info.name + " not exists.", Toast.LENGTH_SHORT).show();
                    }
                }, null);
            }
        });

        DividerItemDecoration mDivider = new DividerItemDecoration(this,DividerItemDecoration.VERTICAL);

        recyclerview.addItemDecoration(mDivider);
        recyclerview.setNestedScrollingEnabled(false);
        recyclerview.setLayoutManager(new LinearLayoutManager(this));
        recyclerview.setAdapter(mAdapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.layout_back:
                finish();
                break;
        }
    }

    /**
     * Returns true only when a file exists at the path and File.delete succeeds; a null or empty
     * path, a missing file or a failed delete all give false.
     */
    private boolean deleteData(String url)
    {
        if(url == null || url.isEmpty()) {
            return false;
        }
        File toDelete = new File(url);
        if (toDelete.exists()) {
            return toDelete.delete();
        } else {
            return false;
        }
    }

    private List<DeviceBackup_Info> getAllData(){
        List<DeviceBackup_Info> list = new ArrayList<>();
        File sdcardFileDir = new File(NVMUtils.getDownloadPath(getBaseContext()));
        if (!sdcardFileDir.exists()) {
            // Creates the folder on first use so that later backups have somewhere to go.
            sdcardFileDir.mkdirs();
        }

        File[] files = sdcardFileDir.listFiles();
        // listFiles returns null when the path is not a readable directory; that case becomes an
        // empty list, and the copy into an ArrayList allows addAll below.
        List<File> fileList = files == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(files));

        // The older folder is scanned only below API 30 and is not created if absent.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            File sdcardFileDir_5_6 = new File(NVMUtils.getDownloadOldPath());
            if (sdcardFileDir_5_6.exists()) {
                File[] files_5_6 = sdcardFileDir_5_6.listFiles();
                if (files_5_6 != null) {
                    fileList.addAll(Arrays.asList(files_5_6));
                }
            }
        }

        // Ascending by modification time, so a file modified at 1000 ms is listed before one
        // modified at 2000 ms.
        Collections.sort(fileList, new FileSort());

        // HH is the 24-hour field and "a" appends the AM/PM marker in the default locale.
        SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy, HH:mma");

        for (File f :
                fileList) {
            String fileName = f.getName();

            // Skips any file whose name lacks either substring; both may appear anywhere in the
            // name.
            if(!TextUtils.isEmpty(fileName) && fileName.contains(".tar" + ".gz") && fileName.contains("_model_")) {
                String[] model_array = NVMUtils.getBuackupFileNameAndModel(fileName);
                // Names that do not split into exactly two parts are silently skipped.
                if(model_array.length!=2) continue;
                String createTime = null;
                try {
                    createTime = formatter.format(new Date(f.lastModified()));
                } catch (Exception e) {
                    // On a formatting failure createTime stays null and the entry is still added.
                    e.printStackTrace();
                }
                list.add(new DeviceBackup_Info(model_array[0], model_array[1], createTime, f.getAbsolutePath()));
            }
        }

        return list;
    }

    private class FileSort implements Comparator<File> {

        @Override
        public int compare(File o1, File o2) {
            // Long.compare avoids the overflow that subtracting two long timestamps and casting
            // the result to int could cause.
            return Long.compare(o1.lastModified(), o2.lastModified());
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent dataIntent){
        // When restore succeeds, this screen always finishes; the flag is forwarded only when
        // true, otherwise no result is set and the caller sees RESULT_CANCELED.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case FUNC_DEVICE_RESTORE:
                    boolean isDeviceUpdate = dataIntent.getBooleanExtra("isDeviceUpdate",false);
                    if(isDeviceUpdate){
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("isDeviceUpdate", isDeviceUpdate);
                        setResult(RESULT_OK, returnIntent);
                    }
                    finish();
                    break;
                default:
                    break;
            }
        } else {
            switch (requestCode) {
                case FUNC_DEVICE_RESTORE:
                    // A cancelled or failed restore leaves this screen open, so the highlight on
                    // the tapped row is cleared.
                    mAdapter.clearSelectedItem();
                    break;
            }
        }
    }

    /**
     * No loading state is shown on this screen, so progress updates are ignored.
     */
    @Override
    public void updateProgress(LoadingFragment fragment, boolean bbusy) {

    }
}
