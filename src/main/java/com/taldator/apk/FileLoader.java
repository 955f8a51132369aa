/*
 * Downloads an APK over HTTP into a fixed file name and reports progress, cancellation and the
 * result to a caller-supplied listener. On Android N and later it saves into the app's files
 * directory and returns a FileProvider content URI; on older versions it saves into the public
 * Downloads directory and returns a file URI. The response is copied in 4096-byte chunks. Another
 * thread can stop the copy through cancelDownload.
 */
package com.taldator.apk;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileLoader {

    private final String TAG = "FileLoader";
    private final String newApkName = "NewApkName.apk";
    /**
     * Set from another thread and read inside the copy loop. Only the loop resets it, so a cancel
     * issued while no download is running drops the next download.
     */
    private volatile boolean cancelDownload = false;

    //下载APK
    public void download(final Context context, final String downloadUrl, final DownloadListener listener) {
        String destinationPath;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            destinationPath = context.getFilesDir().getAbsolutePath();
        }else{
            destinationPath = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        }
        File apkFile = new File(destinationPath + File.separator + newApkName);
        Uri apkUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            // If no provider is declared with this authority, getUriForFile throws outside the try
            // block, and the exception reaches the caller.
            apkUri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", apkFile);
        }else{
            apkUri = Uri.fromFile(apkFile);
        }
        // Removes any earlier copy, so a failed download never leaves an old APK under the same
        // name.
        fileDelete(apkFile);

        InputStream is = null;
        OutputStream os = null;
        HttpURLConnection con = null;
        try {
            URL url = new URL(downloadUrl);
            con = (HttpURLConnection) url.openConnection();
            con.connect();
            is = con.getInputStream();

            os = new FileOutputStream(apkFile);
            byte[] bs = new byte[4096];
            int len;
            while ((len = is.read(bs)) != -1) {
                // 停止下载
                if (cancelDownload) {
                    is.close();
                    fileDelete(apkFile);
                    cancelDownload = false;
                    listener.onDownloadCancelled();
                    return;
                }
                os.write(bs, 0, len);
                // 更新进度
                if (apkFile.length() > 0 && con.getContentLength() > 0)
                    listener.onProgress((int) (apkFile.length() * 100 / con.getContentLength()));
            }
            listener.onFinish(true, apkUri);
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
            listener.onFinish(false, apkUri);
        } finally {
            try {
                if (os != null) os.close();
                if (is != null) is.close();
            } catch (IOException ignored) {
            }
            if (con != null) con.disconnect();
        }
    }

    private void fileDelete(File file) {
        if (file.exists()) {
            file.delete();
        }
    }

    //设置标志立即取消，即时下载任务还在继续，也无法保存文件。
    public void cancelDownload() {
        this.cancelDownload = true;
    }

    public interface DownloadListener {
        // 下载结束
        void onFinish(boolean success, Uri apkUri);

        // 下载进度
        void onProgress(int progress);

        // 下载已取消
        void onDownloadCancelled();
    }
}
