/*
 * An AsyncTask that downloads the update package. onPreExecute shows the dialog on the UI thread.
 * doInBackground streams urls[0] into update.apk in the external cache dir, or the internal one
 * when there is none, publishing percentages as it goes. onPostExecute dismisses the dialog and
 * then either shows a failure toast or starts the package-install view intent. Only the first url
 * is used.
 */
package cn.rennerex.rc.main;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import cn.rennerex.rc.util.IOUtils;
import cn.rennerex.rc.util.ToastUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the new APK while the progress dialog shows how far it is, then offers it for
 * install.
 */
public class ApkDownloadTask extends AsyncTask<String, Integer, File> {

    private static final String TAG = ApkDownloadTask.class.getSimpleName();

    private final Context context;
    private final ProgressDialog progressDialog;

    public ApkDownloadTask(Context context, ProgressDialog progressDialog) {
        this.context = context;
        this.progressDialog = progressDialog;
    }

    @Override
    protected void onPreExecute() {
        progressDialog.show();
    }

    @Override
    protected File doInBackground(String... urls) {
        InputStream input = null;
        OutputStream output = null;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            // This is -1 when the server sends no length; in that case no progress is published.
            int total = connection.getContentLength();
            input = connection.getInputStream();
            // The file name is fixed, so each download overwrites the previous one.
            File apkFile = new File(context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir(), "update.apk");
            output = new FileOutputStream(apkFile);
            byte[] buff = new byte[8192];
            int done = 0;
            int length;
            while ((length = input.read(buff)) != -1) {
                output.write(buff, 0, length);
                done += length;
                if (total > 0) {
                    // 2,500,000 of 5,000,000 bytes publishes 2,500,000 * 100 / 5,000,000 = 50.
                    publishProgress(done * 100 / total);
                }
            }
            return apkFile;
        } catch (Exception e) {
            Log.w(TAG, e);
            return null;
        } finally {
            IOUtils.closeQuietly(input);
            IOUtils.closeQuietly(output);
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // The dialog switches to a 0–100 bar only once a first percentage arrives.
        progressDialog.setIndeterminate(false);
        progressDialog.setMax(100);
        progressDialog.setProgress(values[0]);
    }

    @Override
    protected void onPostExecute(File apkFile) {
        // Dismissed in both outcomes, before the result is checked.
        progressDialog.dismiss();
        if (apkFile == null) {
            ToastUtil.showToast(context, "下载失败");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
        // NEW_TASK lets the intent start from a context that need not be an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }
}
