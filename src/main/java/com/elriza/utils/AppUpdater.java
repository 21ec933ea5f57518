/*
 * Offers an in-app update, downloads the new APK and hands it to the system installer. After the
 * setters are called, showUpdateDialogIfNeeded shows a prompt with the version name and update
 * text. Accepting it opens a progress dialog and starts a DownloadTask thread, which streams the
 * file into external storage. That thread reports to progressHandler, which updates the dialog and
 * changes what its single button does. The thread and the handler share the fields progress,
 * state, cancelled, apkFileName and downloadDir. The context must be an Activity, because the
 * download thread casts it to one.
 */
package com.elriza.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elriza.myview.UpdateDialog;
import com.elriza.yhb.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

public class AppUpdater {

    /**
     * Shown in the prompt, followed by a newline and the update content.
     */
    private String versionName;
    /**
     * Set by the download thread to the external storage root plus "YhbDownloads"; installApk
     * resolves the file name against it.
     */
    private String downloadDir;
    private String downloadUrl;
    /**
     * Holds only a file name, not a path; it stays null until a download has opened its output
     * file.
     */
    private String apkFileName;

    private ProgressBar progressBar;
    private TextView   progressText;
    private TextView   cancelButton;

    private Dialog progressDialog;
    private Context context;

    private int versionCode;

    HashMap<String, String> requestParams;

    /**
     * Percent from 0 to 100, written by the download thread before each STATE_DOWNLOADING message
     * and read by the handler.
     */
    private int progress;

    /**
     * Set by the cancel button and checked by the download loop after each chunk is written;
     * nothing here sets it back to false.
     */
    private boolean cancelled = false;
    private boolean autoShow = false;
    /**
     * When true, declining the prompt or cancelling the download ends the process instead of
     * closing the dialog.
     */
    private boolean forceUpdate = false;

    private String updateContent;

    /**
     * Mirrors the last message the handler processed and decides what the dialog button does; the
     * same constants are used as Handler message codes.
     */
    private int state = STATE_DOWNLOADING;
    private static final int STATE_DOWNLOADING = 0x01;
    private static final int STATE_READY = 0x02;
    private static final int STATE_FAILED = 0x03;

    /**
     * Passed to requestPermissions; the user's answer arrives in the Activity's
     * onRequestPermissionsResult, not here.
     */
    private static final int PERMISSION_REQUEST_CODE = 0x01;

    public AppUpdater(Context context) {
        this.context = context;
    }

    public void setUpdateContent(String updateContent)
    {
        this.updateContent = updateContent;
    }

    public void setForceUpdate (boolean forceUpdate)
    {
        this.forceUpdate = forceUpdate;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public void setDownloadUrl(String downloadPath) {
        this.downloadUrl = downloadPath;
    }

    public void setAutoShow(boolean autoShow)
    {
        this.autoShow = autoShow;
    }

    /**
     * Nothing is shown unless setAutoShow(true) was called, so the setters must run first.
     */
    public void showUpdateDialogIfNeeded()
    {
        if(autoShow)
            showUpdateDialog();
    }

    /**
     * Returns 0 when the package lookup throws NameNotFoundException.
     */
    private int getVersionCode(Context context)
    {
        int versionCode = 0;
        try {
            //获取软件版本号，对应AndroidManifest.xml下android:versionCode
            versionCode = context.getPackageManager().
                    getPackageInfo(context.getPackageName(),0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * The prompt cannot be dismissed with back; "update" moves straight on to the download dialog,
     * and "later" ends the process when forceUpdate is set.
     */
    private void showUpdateDialog()
    {
        UpdateDialog.Builder builder = new UpdateDialog.Builder(context);
        builder.setMessage(versionName+"\n更新内容:"+updateContent);
        builder.setTitle(R.string.soft_update_title);
        builder.setPositiveButton(R.string.soft_update_updatebtn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                showDownloadDialog();
            }
        });
        builder.setNegativeButton(R.string.soft_update_later, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(forceUpdate)
                {
                    System.exit(0);
                }
                else
                    dialog.dismiss();
            }
        });
        builder.create().setCancelable(false);
        builder.create().show();
    }

    /**
     * Keeps the inflated bar, text and button in fields so progressHandler can update them. The
     * dialog is not cancelable, so the button is the only way out. Downloading starts right after
     * the dialog is shown.
     */
    private void showDownloadDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.soft_updating);

        View progressBar = LayoutInflater.from(context).inflate(R.layout.softupdate_progress, null);
        this.progressBar = (ProgressBar) progressBar.findViewById(R.id.update_progress);
        this.progressText = (TextView)progressBar.findViewById(R.id.txt_progress);
        progressText.setText("0/100");
        this.cancelButton = (TextView)progressBar.findViewById(R.id.btn_cancel);
        cancelButton.setText("取消");
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button's role follows state: while downloading it cancels, when ready it
                // relaunches the installer, and after a failure it starts a new download.
                if(state == STATE_DOWNLOADING) //tuichu
                {
                    // Setting the flag before dismissing lets the running thread stop after its
                    // current chunk.
                    cancelled = true;

                    if(forceUpdate)
                        System.exit(0);
                    else if(progressDialog!=null)
                        progressDialog.dismiss();
                }
                else if(state == STATE_READY) //anzhuang
                {
                    if (apkFileName != null
                            && apkFileName.toString().trim().length() > 0) {
                        installApk(apkFileName);
                    }
                }
                else
                    startDownload();
            }
        });

        builder.setView(progressBar);
        progressDialog = builder.create();
        progressDialog.setCancelable(false);
        progressDialog.show();
        startDownload();
    }

    /**
     * Each call starts a new thread and keeps no reference to it, so a retry never reuses the old
     * one.
     */
    private void startDownload() {
        DownloadTask desktopTask = new DownloadTask();
        desktopTask.start();
    }

    private  static  String[] STORAGE_PERMISSIONS =
    {
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE"
    };

    /**
     * Only WRITE_EXTERNAL_STORAGE is checked, but both permissions are requested; the request
     * returns immediately without waiting for the user.
     */
    public static void requestStoragePermission(Activity activity)
    {
        int pid = ActivityCompat.checkSelfPermission(activity, "android.permission.WRITE_EXTERNAL_STORAGE");
        if (pid != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(activity, STORAGE_PERMISSIONS, PERMISSION_REQUEST_CODE);
    }

    /**
     * Runs off the UI thread and touches views only by posting messages to progressHandler.
     */
    private class DownloadTask extends Thread {
        @Override
        public void run() {
            URL url = null;
            FileOutputStream fos = null;
            InputStream is = null;
            try {
                // If storage is not mounted, no message is sent and the dialog stays at 0/100.
                if (Environment.getExternalStorageState().equals(
                        Environment.MEDIA_MOUNTED))
                {
                    String path = Environment.getExternalStorageDirectory() + "/";
                    downloadDir = path + "YhbDownloads";
                    url = new URL(downloadUrl);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.connect();
                    // Used below as the denominator for the percentage.
                    int length = conn.getContentLength();
                    is = conn.getInputStream();
                    File file = new File(downloadDir);
                    // mkdir creates only the last directory level under the storage root.
                    if (!file.exists()) {
                        file.mkdir();
                    }

                    // This does not wait for a grant; if writing is still denied, opening the
                    // stream throws IOException and is reported as STATE_FAILED, so the user can
                    // retry.
                    AppUpdater.requestStoragePermission((Activity) context);

                    // The current time in milliseconds followed by "yhb.apk", so each run writes a
                    // new file.
                    apkFileName = System.currentTimeMillis() + "yhb.apk";
                    File ApkFile = new File(downloadDir, apkFileName);
                    fos = new FileOutputStream(ApkFile);
                    int count = 0;
                    byte buf[] = new byte[1024];
                    // 循环读取流
                    do {
                        int numread = is.read(buf);
                        count += numread;
                        // The float cast avoids integer division. For example, count 51200 and
                        // length 204800 give 0.25 × 100 = 25.
                        progress = (int) (((float) count / length) * 100);
                        progressHandler.sendEmptyMessage(STATE_DOWNLOADING);
                        // read returns -1 at end of stream; the ready message is posted and the
                        // loop ends, and the finally block closes the file.
                        if (numread <= 0) {
                            // 下载完成通知安装
                            progressHandler.sendEmptyMessage(STATE_READY);
                            break;
                        }
                        fos.write(buf, 0, numread);
                    } while (!cancelled);
                }
            } catch (MalformedURLException e) {
                // A malformed URL is only logged; no message is sent, so the dialog keeps its last
                // state.
                e.printStackTrace();
            } catch (IOException e) {
                // Network or file errors switch the dialog into its retry state.
                progressHandler.sendEmptyMessage(STATE_FAILED);
            }
            finally {
                // Either stream may still be null if the failure happened before it was opened.
                try {
                    if (fos != null)
                    {
                        fos.close();
                    }
                    if (is != null) {
                        is.close();
                    }
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Created with no Looper argument, so it runs on the thread that constructed AppUpdater, which
     * must be the UI thread for these view updates.
     */
    private Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case STATE_DOWNLOADING:
                    state = STATE_DOWNLOADING;
                    progressBar.setProgress(progress);
                    if(progressText!=null)
                        progressText.setText(progress+"/100");
                    // The text comparisons skip setText when the label is already correct, since a
                    // message arrives for every 1 KB chunk.
                    if(cancelButton!=null && !cancelButton.getText().toString().equals("取消"))
                        cancelButton.setText("取消");
                    break;
                case STATE_READY:
                    // The installer is launched automatically, and the button becomes "install
                    // now" so it can be launched again if the user backs out.
                    state = STATE_READY;
                    if(cancelButton!=null && !cancelButton.getText().toString().equals("立即安装"))
                        cancelButton.setText("立即安装");
                    if (apkFileName != null
                            && apkFileName.toString().trim().length() > 0) {
                        installApk(apkFileName);
                    }
                    break;
                case STATE_FAILED:
                    // Resets the bar and text to zero; in this state a tap on the button calls
                    // startDownload.
                    state = STATE_FAILED;
                    if(progressBar!=null)
                        progressBar.setProgress(0);
                    if(progressText!=null)
                        progressText.setText("0/100");
                    if(cancelButton!=null &&
                            !cancelButton.getText().toString().equals("网络断开或缺少写入权限，检查后重新下载"))
                        cancelButton.setText("网络断开或缺少写入权限，检查后重新下载");
                    break;
            }
        }
    };

    /**
     * Takes a file name relative to downloadDir and does nothing if that file does not exist.
     */
    private void installApk(String filePath) {

        File apk = new File(downloadDir,filePath);
        if (apk.exists()) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            if(Build.VERSION.SDK_INT>=24) //Android 7.0
            {
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Uri contentUri = FileProvider.getUriForFile(context, "com.elriza.yhb.fileProvider", apk);
                intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
            }
            else
            {
                // Older versions accept a plain file URI; NEW_TASK allows starting the activity
                // from a non-Activity context.
                intent.setDataAndType(Uri.parse("file://" + apk.toString()),
                        "application/vnd.android.package-archive");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
    }
}
