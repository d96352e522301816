package com.Melberel.EnJet.Dashboard.More;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.Melberel.EnJet.BaseActivity;
import com.Melberel.EnJet.Dashboard.DeviceDashboardActivity;
import com.Melberel.EnJet.R;
import com.Melberel.EnJet.fragment.LoadingFragment;
import com.Melberel.EnJet.utility.NVMUtils;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.lorsara.util.connect2.HttpConnectorBase;
import com.lorsara.util.connect2.gson.SimpleRes;

import connect.FirebaseEvents;
import connect.HttpConnector;
import connect.gson.FwDownloadInfo;
import connect.gson.FwImageArchiveInfo;
import connect.gson.FwImageArchiveLocalInfo;
import connect.gson.FwImageInfo;
import connect.gson.SysInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Firmware upgrade screen. The More tab opens it with no extras (the device is the dashboard's);
 * the repeater home page passes isRepeater, device, model and version. Check asks the firmware
 * list server for the device's model, and the device itself when this phone cannot reach the
 * server. The newest listed version above the current one can be downloaded by the device, or a
 * firmware file on this phone uploaded; either image, once its checksum matches, can be upgraded.
 * A started upgrade returns RESULT_OK, so the caller goes back to the device list.
 */
public class DeviceDashboard_more_FirmwareUpgrade extends BaseActivity implements View.OnClickListener {
    private static final int REQUEST_FIRMWARE_FILE = 1;
    /**
     * The list server the device checks and downloads from; the system property
     * "enjet.fw.server" replaces it as it does the connector's list queries.
     */
    private static String fwServer() {
        return System.getProperty("enjet.fw.server", "http://ocu.device-vendor.example");
    }

    private TextView textview_latest_version, textview_progress;
    private Button btn_check, btn_download, btn_upload, btn_upgrade;
    private Handler handler = new Handler();
    private HttpConnector conn;
    private String deviceName, model, sku, version;
    private boolean busy = false;
    /** The newest firmware above the current version, null until a check found one. */
    private FwImageArchiveInfo.FwImageDetail latest;
    /** The image the upgrade takes: the uploaded one, or the one the device downloaded to upgradeUrl. */
    private boolean localImage = false;
    private String upgradeUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_dashboard_more_firmware_upgrade);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        FirebaseAnalytics.getInstance(this).logEvent(FirebaseEvents.EVENT_MORE_FIRMWARE_UPGRADE, null);

        conn = HttpConnector.getInstance();
        Intent intent = getIntent();
        if (intent.getBooleanExtra("isRepeater", false)) {
            deviceName = intent.getStringExtra("device");
            model = intent.getStringExtra("model");
            version = intent.getStringExtra("version");
        } else {
            deviceName = DeviceDashboardActivity.getDeviceName();
            model = DeviceDashboardActivity.getProductName();
            version = DeviceDashboardActivity.getFirmwareVersion();
        }
        SysInfo sysInfo = conn == null ? null : conn.getSysInfo();
        sku = sysInfo != null && sysInfo.sys_cfg != null && sysInfo.sys_cfg.model != null ? sysInfo.sys_cfg.model : "";

        ((TextView) findViewById(R.id.textview_device)).setText(deviceName);
        ((TextView) findViewById(R.id.textview_current_version)).setText(getString(R.string.fw_current_version, getVersionString(this, version)));
        textview_latest_version = findViewById(R.id.textview_latest_version);
        textview_progress = findViewById(R.id.textview_progress);
        btn_check = findViewById(R.id.btn_check);
        btn_download = findViewById(R.id.btn_download);
        btn_upload = findViewById(R.id.btn_upload);
        btn_upgrade = findViewById(R.id.btn_upgrade);
        for (int id : new int[]{R.id.btn_back, R.id.tv_back, R.id.textview_latest_version, R.id.btn_check,
                R.id.btn_download, R.id.btn_upload, R.id.btn_upgrade}) {
            findViewById(id).setOnClickListener(this);
        }
        updateButtons();
    }

    /**
     * The title of a firmware version, here and on the release note screen.
     */
    public static String getVersionString(Context context, String version) {
        return context.getString(R.string.fw_version, version);
    }

    /**
     * Compares dotted versions part by part as numbers (3.10 is above 3.6); only the digits of a
     * part count, and a missing part is 0.
     */
    public static int compareVersion(String a, String b) {
        String[] x = (a == null ? "" : a).split("\\.");
        String[] y = (b == null ? "" : b).split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Integer.compare(versionPart(x, i), versionPart(y, i));
            if (c != 0)
                return c;
        }
        return 0;
    }

    private static int versionPart(String[] parts, int i) {
        String digits = i < parts.length ? parts[i].replaceAll("[^0-9]", "") : "";
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
            case R.id.tv_back:
                finish();
                break;
            case R.id.textview_latest_version:
                if (latest != null) {
                    Intent intent = new Intent(this, DeviceDashboard_more_FirmwareUpgradeInfo.class);
                    intent.putExtra("version", latest.ver);
                    intent.putExtra("detail", latest.change_log == null ? "" : latest.change_log);
                    intent.putExtra("model", latest.model);
                    intent.putExtra("device", model);
                    intent.putExtra("date", latest.release_date);
                    startActivity(intent);
                }
                break;
            case R.id.btn_check:
                checkFirmware(true);
                break;
            case R.id.btn_download:
                downloadFirmware();
                break;
            case R.id.btn_upload:
                Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
                pick.setType("*/*");
                pick.addCategory(Intent.CATEGORY_OPENABLE);
                startActivityForResult(pick, REQUEST_FIRMWARE_FILE);
                break;
            case R.id.btn_upgrade:
                NVMUtils.showConfirmDialog(this, getString(R.string.Firmware_Upgrade), getString(R.string.fw_confirm_upgrade),
                        R.string.Upgrade_Now, R.string.Cancel, true, (dialog, which) -> upgradeFirmware(), null);
                break;
        }
    }

    /**
     * The new list server first, then the old one, then the device's own check.
     */
    private void checkFirmware(boolean newServer) {
        if (conn == null)
            return;
        setBusy(R.string.fw_checking);
        conn.queryFwImageArchiveInfo(newServer, model, sku, version, "", handler,
                new HttpConnectorBase.HttpResultHandler<FwImageArchiveInfo>() {
            @Override
            public void onResult(FwImageArchiveInfo info) {
                checkResult(info.fw_list);
            }

            @Override
            public void onError(Exception error) {
                if (newServer)
                    checkFirmware(false);
                else
                    checkOnDevice();
            }
        });
    }

    private void checkOnDevice() {
        boolean started = conn.checkFwRelease(fwServer(), handler, new HttpConnectorBase.HttpResultHandler<FwImageArchiveLocalInfo>() {
            @Override
            public void onResult(FwImageArchiveLocalInfo info) {
                checkResult(info.FW_info == null ? null : info.FW_info.fw_list);
            }

            @Override
            public void onError(Exception error) {
                done(R.string.fw_check_failed);
            }
        });
        if (!started)
            done(R.string.fw_check_failed);
    }

    private void checkResult(FwImageArchiveInfo.FwImageDetail[] list) {
        latest = null;
        if (list != null) {
            for (FwImageArchiveInfo.FwImageDetail detail : list) {
                if (compareVersion(detail.ver, latest == null ? version : latest.ver) > 0)
                    latest = detail;
            }
        }
        textview_latest_version.setText(getString(R.string.fw_latest_version,
                getVersionString(this, latest == null ? version : latest.ver)));
        done(latest == null ? R.string.fw_up_to_date : R.string.fw_new_version);
    }

    private void downloadFirmware() {
        setBusy(R.string.fw_downloading);
        boolean started = conn.doFwDownload(FwImageArchiveInfo.getDownloadUrl(fwServer(), latest.id), latest.id, handler,
                new HttpConnectorBase.HttpResultHandler<FwDownloadInfo>() {
            @Override
            public void onResult(FwDownloadInfo info) {
                if (info.url == null || latest.md5sum == null || !latest.md5sum.equalsIgnoreCase(info.md5sum)) {
                    done(R.string.fw_checksum_failed);
                    return;
                }
                localImage = false;
                upgradeUrl = FwDownloadInfo.getDownloadUrl(info.url);
                done(R.string.fw_downloaded);
            }

            @Override
            public void onError(Exception error) {
                done(R.string.fw_download_failed);
            }
        });
        if (!started)
            done(R.string.fw_download_failed);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_FIRMWARE_FILE || resultCode != RESULT_OK || data == null || data.getData() == null) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        // The connector uploads from a file path, so the picked content is copied first.
        File file = new File(getCacheDir(), "firmware.img");
        try (InputStream in = getContentResolver().openInputStream(data.getData());
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0)
                out.write(buffer, 0, n);
        } catch (Exception e) {
            done(R.string.fw_upload_failed);
            return;
        }
        uploadFirmware(file);
    }

    private void uploadFirmware(File file) {
        if (conn == null)
            return;
        setBusy(R.string.fw_uploading);
        conn.uploadImage(file.getPath(), handler, new HttpConnectorBase.HttpResultHandler<SimpleRes>() {
            @Override
            public void onResult(SimpleRes res) {
                if (res.isOk())
                    checkUploadedImage(file);
                else
                    done(R.string.fw_upload_failed);
            }

            @Override
            public void onError(Exception error) {
                done(R.string.fw_upload_failed);
            }
        });
    }

    /**
     * The device's size and MD5 of the uploaded image must match the file.
     */
    private void checkUploadedImage(File file) {
        conn.checkUploadedFwImageInfo(handler, new HttpConnectorBase.HttpResultHandler<FwImageInfo>() {
            @Override
            public void onResult(FwImageInfo info) {
                if (info.image_size == null || info.image_size != file.length() || !NVMUtils.checkMD5(info.image_checksum, file)) {
                    done(R.string.fw_checksum_failed);
                    return;
                }
                localImage = true;
                upgradeUrl = null;
                done(R.string.fw_uploaded);
            }

            @Override
            public void onError(Exception error) {
                done(R.string.fw_upload_failed);
            }
        });
    }

    private void upgradeFirmware() {
        setBusy(R.string.fw_upgrading);
        conn.upgradeImage(localImage, upgradeUrl, handler, new HttpConnectorBase.HttpResultHandler<SimpleRes>() {
            @Override
            public void onResult(SimpleRes res) {
                if (!res.isOk()) {
                    done(R.string.fw_upgrade_failed);
                    return;
                }
                done(R.string.fw_upgrade_started);
                NVMUtils.showAlertDialog(DeviceDashboard_more_FirmwareUpgrade.this, getString(R.string.Firmware_Upgrade),
                        getString(R.string.fw_upgrade_started), false, (dialog, which) -> {
                            setResult(RESULT_OK);
                            finish();
                        });
            }

            @Override
            public void onError(Exception error) {
                done(R.string.fw_upgrade_failed);
            }
        });
    }

    private void setBusy(int message) {
        busy = true;
        textview_progress.setText(message);
        updateButtons();
    }

    private void done(int message) {
        busy = false;
        textview_progress.setText(message);
        updateButtons();
    }

    private void updateButtons() {
        btn_check.setEnabled(!busy && conn != null);
        btn_download.setEnabled(!busy && latest != null);
        btn_upload.setEnabled(!busy && conn != null);
        btn_upgrade.setEnabled(!busy && (localImage || upgradeUrl != null));
    }

    @Override
    protected void onDestroy() {
        if (conn != null) {
            conn.cancelFwReleaseCheck();
            conn.cancelFwDownload();
            conn.cancelFwImageRequests();
        }
        super.onDestroy();
    }

    @Override
    public void updateProgress(LoadingFragment fragment, boolean bIsProgressing) {

    }
}
