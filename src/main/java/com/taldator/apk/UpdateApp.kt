/*
 * Checks with a server whether this app build needs an update, asks the user through dialogs, then
 * downloads and launches the installer for the new APK. getUpdateImportance starts the flow,
 * processUpdateImportanceResponse picks a dialog, downloadNewApk handles the storage permission,
 * and startDownloading walks through downloadDomains on a worker thread until one download
 * succeeds. UI work is sent back through runOnUiThread. Every path that lets the app carry on ends
 * in updateListener.updateImportancePassed(), except a successful install, which finishes the
 * activity. Call onDestroy from the host's teardown so the dialog and any running download are
 * stopped.
 */
package com.taldator.apk

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.util.Log
import android.widget.Toast
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import java.text.NumberFormat
import java.util.concurrent.atomic.AtomicInteger

class UpdateApp(
    private val domain: String,
    private val updateToken: String,
    private val versionName: String,
    val updateListener: Listener
) {
    private val TAG: String = "UpdateApk"

    interface Listener {
        fun updateImportancePassed()
    }

    private val fileLoader = FileLoader()
    /**
     * Created anew by each showDownloadDialog call; it is null until the first download starts,
     * which is why every later access uses ?.
     */
    internal var downloadDialog: ProgressDialog? = null
    /**
     * Set once per server response; later decides whether the download can be cancelled and
     * whether a final failure still lets the app continue.
     */
    internal var updateImportance: UpdateImportance = UpdateImportance.UNKNOWN
    private val newestImportanceUpdateLvl = true
    private var downloadParams: HashMap<String, String>? = null
    internal var downloadDomains: List<String> = emptyList()
    /**
     * Index of the next domain to try. It is shared by the UI thread and the worker thread, and
     * within this class it only grows, so each domain is tried at most once.
     */
    internal val domainCounter: AtomicInteger = AtomicInteger(0)

    companion object {
        const val REQUEST_WRITE_EXTERNAL_STORAGE = 101
        const val REQUEST_APP_SETTINGS = 102
    }

    @SuppressLint("ObsoleteSdkInt")
    fun getUpdateImportance(activity: Activity, domains: List<String>, params: HashMap<String, String>) {
        downloadDomains = domains
        this.downloadParams = params
        // Devices below Lollipop skip the check and carry on at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            updateListener.updateImportancePassed()
            return
        }
        OkHttpProcessor.getUpdateImportance(domain, versionName, updateToken, object : UpdateImportanceTarget {
            override fun onSuccess(updateImportanceCode: Int, appUrl: String) {
                // The callback may arrive off the main thread, and dialogs must be built on it.
                activity.runOnUiThread {
                    processUpdateImportanceResponse(activity, updateImportanceCode, appUrl)
                }
            }

            // A failed check never blocks the user; the app simply continues.
            override fun onError(error: String) {
                activity.runOnUiThread {
                    updateListener.updateImportancePassed()
                }
            }
        })
    }

    internal fun processUpdateImportanceResponse(activity: Activity, updateImportanceCode: Int, appUrl: String) {
        updateImportance = UpdateImportance.getByCode(updateImportanceCode)
        when (updateImportance) {

            UpdateImportance.REQUIRED -> showUpdateRequiredDialog(activity)

            UpdateImportance.RECOMMENDED -> showUpdateRecommendedDialog(activity)

            UpdateImportance.NEWEST -> {
                // newestImportanceUpdateLvl is always true here, so NEWEST behaves like
                // RECOMMENDED.
                if (newestImportanceUpdateLvl) showUpdateRecommendedDialog(activity)
                else updateListener.updateImportancePassed()
            }

            UpdateImportance.NOT_REQUIRED -> updateListener.updateImportancePassed()

            else -> {
                Log.e(TAG, "wrong updateImportanceCode: $updateImportanceCode")
                updateListener.updateImportancePassed()
            }
        }
    }

    fun startDownloading(activity: Activity) {
        showDownloadDialog(activity)
        // Runs off the UI thread; every listener call below is sent back with runOnUiThread.
        Thread(object : Runnable {
            override fun run() {

                if (downloadDomains.isEmpty()) {
                    hideDownloadDialog()
                    activity.runOnUiThread { updateListener.updateImportancePassed() }
                    return
                }

                // getAndIncrement moves to the next domain before the attempt, so a retry always
                // tries a new one. For example, with two domains, index 0 is tried first and
                // counter 1 still lets one retry happen.
                val domain = downloadDomains[domainCounter.getAndIncrement()]
                val urlString = createDownloadUrl(domain)
                if (urlString.isNullOrBlank()) {
                    hideDownloadDialog()
                    // A retry calls startDownloading again, which shows a fresh dialog, so the
                    // current one is hidden first.
                    if (domainCounter.get() < downloadDomains.size) {
                        activity.runOnUiThread { startDownloading(activity) }
                    } else activity.runOnUiThread { updateListener.updateImportancePassed() }
                    return
                }

                fileLoader.download(activity, urlString, object : FileLoader.DownloadListener {
                    override fun onFinish(isSuccess: Boolean, fileUri: Uri) {
                        hideDownloadDialog()
                        if (isSuccess) {
                            installApp(activity, fileUri)
                        } else if (domainCounter.get() < downloadDomains.size) {
                            activity.runOnUiThread { startDownloading(activity) }
                        } else {
                            activity.runOnUiThread(object : Runnable {
                                override fun run() {
                                    Toast.makeText(activity, R.string.error_file_download, Toast.LENGTH_LONG).show()

                                    // For REQUIRED the listener is not called, so the user stays
                                    // on the current screen with only the error toast.
                                    if (updateImportance == UpdateImportance.RECOMMENDED
                                        || updateImportance == UpdateImportance.NEWEST
                                    ) updateListener.updateImportancePassed()
                                }
                            })
                        }
                    }

                    override fun onProgress(progress: Int) {
                        activity.runOnUiThread(object : Runnable {
                            override fun run() {
                                // The first progress event switches the bar from spinning to a
                                // percentage.
                                setIndeterminateDownloadDialog(false)
                                downloadDialog?.progress = progress
                            }
                        })
                    }

                    // Only reachable through the Cancel button, which is added for RECOMMENDED and
                    // NEWEST only.
                    override fun onDownloadCancelled() {
                        activity.runOnUiThread { updateListener.updateImportancePassed() }
                    }

                })
            }
        }).start()
    }

    internal fun createDownloadUrl(domain: String): String? {
        val url: HttpUrl = if (domain.startsWith("http://") || domain.startsWith("https://")) {
            domain.toHttpUrlOrNull()
        } else {
            "https://$domain".toHttpUrlOrNull()
        } ?: return null

        val builder = url.newBuilder()

        builder.addPathSegment("download-app")

        downloadParams?.let {
            for ((key, value) in it) {
                // Parameters with empty values are left out of the query.
                if (value.isNotEmpty()) builder.addQueryParameter(key, value)
            }
        }

        return builder.toString()
    }

    enum class UpdateImportance(val code: Int) {
        REQUIRED(0),
        RECOMMENDED(1),
        NEWEST(2),
        NOT_REQUIRED(3),
        UNKNOWN(-1);

        companion object {
            fun getByCode(code: Int): UpdateImportance {
                // Any code that is not listed, e.g. 7, maps to UNKNOWN.
                return values().firstOrNull { it.code == code } ?: UNKNOWN
            }
        }
    }

    /**
     * Cannot be dismissed and offers only the update button, so downloading is the only way
     * forward.
     */
    private fun showUpdateRequiredDialog(activity: Activity) {
        with(AlertDialog.Builder(activity)) {
            setCancelable(false)
            setMessage(R.string.update_app_required_message)
                .setPositiveButton(
                    R.string.update
                ) { _, _ -> downloadNewApk(activity) }
            show()
        }
    }

    private fun showUpdateRecommendedDialog(activity: Activity) {
        with(AlertDialog.Builder(activity)) {
            setCancelable(false)
            // Cancel lets the app continue without updating.
            setMessage(R.string.update_app_recommended_message)
                .setPositiveButton(
                    R.string.update
                ) { _, _ -> downloadNewApk(activity) }
                .setNegativeButton(R.string.cancel,
                    { _, _ ->
                        updateListener.updateImportancePassed()
                    }
                )
            show()
        }
    }

    private fun showDownloadDialog(context: Context) {
        downloadDialog = ProgressDialog(context)
        downloadDialog!!.setMessage(context.getString(R.string.file_downlod_message))
        // Stays indeterminate, with no number or percent text, until the first onProgress call.
        setIndeterminateDownloadDialog(true)
        downloadDialog!!.max = 100
        downloadDialog!!.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
        downloadDialog!!.setCancelable(false)
        if (updateImportance == UpdateImportance.RECOMMENDED || updateImportance == UpdateImportance.NEWEST) {
            downloadDialog!!.setButton(
                DialogInterface.BUTTON_NEGATIVE,
                context.getString(R.string.cancel)
            ) { _, _ -> fileLoader.cancelDownload() }
        }
        downloadDialog!!.show()
    }

    private fun downloadNewApk(activity: Activity) {
        // from API 29 on, no storage permission is checked before downloading
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startDownloading(activity)
        } else {
            // Below API 29 the download needs write access to external storage.
            if (ContextCompat.checkSelfPermission(
                    activity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                requestWritePermissionWithRationale(activity)
            } else {
                startDownloading(activity)
            }
        }
    }

    private fun requestWritePermissionWithRationale(activity: Activity) {
        // True once the user has denied the permission earlier without choosing not to be asked
        // again.
        if (ActivityCompat.shouldShowRequestPermissionRationale(
                activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
        ) {
            showWritePermissionRationaleDialog(activity)
        } else {
            requestWriteExtStorage(activity)
        }
    }

    fun showWritePermissionRationaleDialog(activity: Activity) {
        with(AlertDialog.Builder(activity)) {
            setCancelable(false)
            setMessage(R.string.write_permission_denied_message)
                .setPositiveButton(
                    R.string.grant
                ) { _, _ -> requestWriteExtStorage(activity) }
            show()
        }
    }

    private fun requestWriteExtStorage(activity: Activity) {
        // The result goes to the activity's onRequestPermissionsResult with
        // REQUEST_WRITE_EXTERNAL_STORAGE; nothing in this class handles it, so the host must carry
        // on from there.
        ActivityCompat.requestPermissions(
            activity,
            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
            REQUEST_WRITE_EXTERNAL_STORAGE
        )
    }

    internal fun installApp(activity: Activity, fileUri: Uri) {
        // Opens the downloaded file with the system package installer.
        val intent = Intent(Intent.ACTION_VIEW, fileUri)
        intent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true)
        intent.setDataAndType(
            fileUri,
            "application/vnd.android.package-archive"
        )
        // Assigning flags replaces any existing ones, so the URI grant must be added afterwards,
        // not before.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_CLEAR_TASK
        // Lets the installer read the file when fileUri is a content URI owned by this app.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        activity.startActivity(intent)
        // Closes the current screen so the app does not carry on while the installer is shown.
        activity.finish()
    }

    /**
     * For a permission the user refused permanently, the only way out is to open the app's system
     * settings.
     */
    fun showWritePermissionDeniedDialog(activity: Activity) {
        with(AlertDialog.Builder(activity)) {
            setCancelable(false)
            setMessage(R.string.write_permission_denied_message)
                .setPositiveButton(
                    R.string.go_to_settings
                ) { _, _ ->
                    openApplicationSettings(activity)
                    Toast.makeText(
                        activity, R.string.grant_write_permission_instruction, Toast.LENGTH_LONG
                    ).show()
                }
            show()
        }
    }

    private fun openApplicationSettings(activity: Activity) {
        val intent = Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:${activity.packageName}")
        )
        // The return from settings reaches the activity's onActivityResult with
        // REQUEST_APP_SETTINGS.
        activity.startActivityForResult(intent, REQUEST_APP_SETTINGS)
    }

    internal fun setIndeterminateDownloadDialog(isIndeterminate: Boolean) {
        downloadDialog?.isIndeterminate = isIndeterminate
        if (isIndeterminate) {
            // Null formats hide the "x/100" and percent labels while no real progress is known.
            downloadDialog?.setProgressNumberFormat(null)
            downloadDialog?.setProgressPercentFormat(null)
        } else {
            val percentageFormat = NumberFormat.getPercentInstance()
            // With max 100, a progress of 42 is shown as "42%" with no decimals.
            percentageFormat.maximumFractionDigits = 0
            downloadDialog?.setProgressPercentFormat(percentageFormat)
        }
    }

    internal fun hideDownloadDialog() {
        // Safe to call before any dialog exists or after it has been closed.
        if (downloadDialog?.isShowing == true) downloadDialog?.dismiss()
    }

    fun onDestroy() {
        hideDownloadDialog()
        fileLoader.cancelDownload()
    }
}
