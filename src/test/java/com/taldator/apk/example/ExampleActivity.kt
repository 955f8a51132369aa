/*
 * Hosts the update library for the tests. onCreate builds UpdateApp from the launching intent's
 * extras and starts the version check at once. The library reports back through
 * updateImportancePassed, which is counted here. Permission results are handed back to the
 * library, and onDestroy releases it.
 */
package com.taldator.apk.example

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Bundle
import com.taldator.apk.R
import com.taldator.apk.UpdateApp

/**
 * The host's part, as an app writes it: on start it asks the update server whether to update,
 * with the server, token, version and download domains that launched it.
 */
class ExampleActivity : Activity(), UpdateApp.Listener {
    lateinit var updateApp: UpdateApp

    /** How often the library let the app go on without an update. */
    @Volatile
    var updatesPassed = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate because the AppCompat AlertDialog the library shows needs an
        // AppCompat theme.
        setTheme(R.style.Theme_AppCompat_Light)
        super.onCreate(savedInstanceState)
        // Launching without extras, or without any of the four string values, throws here.
        val extras = intent.extras!!
        updateApp = UpdateApp(
            extras.getString("domain")!!,
            extras.getString("token")!!,
            extras.getString("versionName")!!,
            this
        )
        @Suppress("UNCHECKED_CAST", "DEPRECATION")
        updateApp.getUpdateImportance(
            this,
            extras.getStringArrayList("downloadDomains")!!,
            extras.getSerializable("params") as HashMap<String, String>
        )
    }

    override fun updateImportancePassed() {
        updatesPassed++
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Results for other request codes are not the library's concern.
        if (requestCode != UpdateApp.REQUEST_WRITE_EXTERNAL_STORAGE) return
        // An empty result array, as for a cancelled request, counts as denied.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            updateApp.startDownloading(this)
        } else {
            updateApp.showWritePermissionDeniedDialog(this)
        }
    }

    override fun onDestroy() {
        updateApp.onDestroy()
        super.onDestroy()
    }
}
