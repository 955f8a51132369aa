/*
 * Robolectric tests that drive the update library through ExampleActivity against a local
 * MockWebServer. Each test queues the version-check answer, launches the activity with the extras
 * it reads, then presses dialog buttons and checks the requests, the downloaded file, the started
 * intents, the toasts and the activity's updatesPassed counter. The server answers requests in the
 * order the responses were queued. The check answer is queued inside launch, and download answers
 * are queued after launch but before the button press that starts the download. Network work runs
 * off the main thread, so results are awaited with waitFor, which keeps running the main looper.
 */
package com.taldator.apk

import android.Manifest
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import android.support.v4.content.FileProvider
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.Button
import com.taldator.apk.example.ExampleActivity
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class UpdateAppTest {
    /**
     * A fresh server for every test method, shut down in tearDown.
     */
    private val server = MockWebServer()
    /**
     * Bytes cycle through 0..255, wrapping on toByte, so a truncated, shifted or padded download
     * fails the array comparison.
     */
    private val apk = ByteArray(20000) { it.toByte() }

    @After
    fun tearDown() {
        server.shutdown()
        // FileProvider caches each authority's roots in a static map, and each test has a files dir of its own.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>)
            .clear()
    }

    private fun level(level: Int) =
        MockResponse().setBody("""{"update_level":$level,"url":"${server.url("/download-app")}"}""")

    /**
     * By default the only download domain is this server's root, and no query parameters are
     * given.
     */
    private fun launch(
        check: MockResponse,
        downloadDomains: List<String> = listOf(server.url("/").toString()),
        params: HashMap<String, String> = hashMapOf()
    ): ExampleActivity {
        // Queued before the activity is built, because onCreate sends the check at once.
        server.enqueue(check)
        val intent = Intent()
            .putExtra("domain", server.url("/").toString())
            .putExtra("token", "secret")
            .putExtra("versionName", "1.0")
            .putStringArrayListExtra("downloadDomains", ArrayList(downloadDomains))
            .putExtra("params", params)
        return Robolectric.buildActivity(ExampleActivity::class.java, intent).setup().get()
    }

    /**
     * Polls every 10 ms and fails after 10 s. Idling the main looper runs the callbacks that
     * worker threads post; pass idle = false to watch the state before those callbacks run.
     */
    private fun waitFor(idle: Boolean = true, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(10)
            if (idle) shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun press(button: Button) {
        button.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The alert appears only after the check answer arrives on a worker thread, so this waits for
     * it.
     */
    private fun latestAlert(): AlertDialog {
        waitFor { ShadowDialog.getLatestDialog() is AlertDialog }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    @Test
    fun requiredUpdateDownloadsAndInstalls() {
        // The parameter with an empty value is expected to be dropped from the download query,
        // leaving ?app=demo.
        val activity = launch(level(0), params = hashMapOf("app" to "demo", "empty" to ""))
        server.enqueue(MockResponse().setBody(Buffer().write(apk)))

        val dialog = latestAlert()
        // The first recorded request is the version check, with the version and token sent as
        // headers.
        val check = server.takeRequest()
        assertEquals("/check-application-version", check.path)
        assertEquals("1.0", check.getHeader("Content-Version"))
        assertEquals("secret", check.getHeader("x-application-token"))
        // Level 0 is required: the dialog can't be dismissed and has no cancel button.
        assertFalse(shadowOf(dialog).isCancelable)
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).visibility)

        press(dialog.getButton(DialogInterface.BUTTON_POSITIVE))
        // Pressing the positive button replaces the alert with a progress dialog, which also lacks
        // a cancel button for a required update.
        val progress = ShadowDialog.getLatestDialog() as ProgressDialog
        assertEquals(View.GONE, progress.getButton(DialogInterface.BUTTON_NEGATIVE).visibility)
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }

        assertEquals("/download-app?app=demo", server.takeRequest().path)
        // The download is expected to be stored in the app's files dir as NewApkName.apk.
        assertArrayEquals(apk, File(activity.filesDir, "NewApkName.apk").readBytes())
        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        // The installer receives a content URI from the com.taldator.apk.provider FileProvider
        // with read permission, not a file path.
        assertEquals("content://com.taldator.apk.provider/files/NewApkName.apk", install.data.toString())
        assertEquals("application/vnd.android.package-archive", install.type)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // After a required update starts installing, the host finishes and is never told to go on.
        assertTrue(activity.isFinishing)
        assertEquals(0, activity.updatesPassed)
    }

    @Test
    fun failingDownloadDomainsFallBackToTheNext() {
        var thrown: Throwable? = null
        // Captures exceptions thrown on worker threads so that they fail the test. The finally
        // block restores the default handler.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> thrown = e }
        try {
            val domains = listOf(server.url("/first/").toString(), server.url("/").toString())
            val activity = launch(level(0), domains)
            server.enqueue(MockResponse().setResponseCode(404))
            server.enqueue(MockResponse().setBody(Buffer().write(apk)))
            press(latestAlert().getButton(DialogInterface.BUTTON_POSITIVE))
            waitFor { shadowOf(activity).peekNextStartedActivity() != null || thrown != null }
            assertNull(thrown)
            // Discards the check request so that the next two are the download attempts.
            server.takeRequest()
            // The first domain's 404 makes the library try the next domain. The download path is
            // built from each domain, not from the check answer's url.
            assertEquals("/first/download-app", server.takeRequest().path)
            assertEquals("/download-app", server.takeRequest().path)

            // Both domains fail this time with 404 and 500. The expected outcome is an error toast
            // and one "passed" call.
            val failing = launch(level(1), domains)
            server.enqueue(MockResponse().setResponseCode(404))
            server.enqueue(MockResponse().setResponseCode(500))
            press(latestAlert().getButton(DialogInterface.BUTTON_POSITIVE))
            waitFor { ShadowToast.getTextOfLatestToast() != null || thrown != null }
            assertNull(thrown)
            assertEquals(failing.getString(R.string.error_file_download), ShadowToast.getTextOfLatestToast())
            assertEquals(1, failing.updatesPassed)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(null)
        }
    }

    @Test
    fun recommendedAndNewestUpdatesCanBeCancelled() {
        // Levels 1 and 2 show an alert with both buttons; cancelling lets the app go on.
        for (level in 1..2) {
            val activity = launch(level(level))
            val dialog = latestAlert()
            assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).visibility)
            press(dialog.getButton(DialogInterface.BUTTON_NEGATIVE))
            assertEquals(1, activity.updatesPassed)
            // Clears the shown dialogs so that the next iteration doesn't find this alert.
            ShadowDialog.reset()
        }
    }

    @Test
    fun otherCheckAnswersPassWithoutDialog() {
        // Level 3, the unknown level 7, a server error, an empty 200 body and an answer without
        // url should all let the app go on without any dialog.
        for (check in listOf(level(3), level(7), MockResponse().setResponseCode(500), MockResponse(),
            MockResponse().setBody("""{"update_level":1}"""))) {
            val activity = launch(check)
            waitFor { activity.updatesPassed == 1 }
            assertNull(ShadowDialog.getLatestDialog())
        }
    }

    @Test
    fun cancellingTheDownloadDeletesTheFile() {
        val activity = launch(level(1))
        // One million bytes sent 4096 at a time every 100 ms take about 24 s, well past waitFor's
        // 10 s, so the cancel always lands mid-download.
        server.enqueue(MockResponse().setBody(Buffer().write(ByteArray(1000000))).throttleBody(4096, 100, TimeUnit.MILLISECONDS))
        press(latestAlert().getButton(DialogInterface.BUTTON_POSITIVE))
        val apkFile = File(activity.filesDir, "NewApkName.apk")
        waitFor { apkFile.exists() }
        press((ShadowDialog.getLatestDialog() as ProgressDialog).getButton(DialogInterface.BUTTON_NEGATIVE))
        // The main looper is not idled here, so a "passed" callback that the worker posts to the
        // main thread can't run yet.
        waitFor(idle = false) { !apkFile.exists() }
        // Gives a worker thread time to call the host directly; the check below fails if it did.
        Thread.sleep(100)
        assertEquals("the host hears of it on its main thread", 0, activity.updatesPassed)
        // Idling now runs the posted callback.
        waitFor { activity.updatesPassed == 1 }
        assertFalse(apkFile.exists())
        assertNull(shadowOf(activity).peekNextStartedActivity())
    }

    @Test
    fun permissionDialogs() {
        // Level 3 shows no update dialog, so the permission dialogs are the only ones on screen.
        val activity = launch(level(3))
        activity.updateApp.showWritePermissionRationaleDialog(activity)
        press(latestAlert().getButton(DialogInterface.BUTTON_POSITIVE))
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), request.requestedPermissions)
        assertEquals(UpdateApp.REQUEST_WRITE_EXTERNAL_STORAGE, request.requestCode)

        ShadowDialog.reset()
        // Simulates the user denying the request, which ExampleActivity routes to the denied
        // dialog.
        activity.onRequestPermissionsResult(UpdateApp.REQUEST_WRITE_EXTERNAL_STORAGE, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        press(latestAlert().getButton(DialogInterface.BUTTON_POSITIVE))
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        // The settings screen opens on this app's own details page.
        assertEquals("package:com.taldator.apk", settings.dataString)
        assertEquals(activity.getString(R.string.grant_write_permission_instruction), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun downloadAddress() {
        val activity = launch(level(0), listOf("not a url", server.url("/").toString()), hashMapOf("app" to "demo", "empty" to ""))
        assertEquals("https://example.com/download-app?app=demo", activity.updateApp.createDownloadUrl("example.com"))
        // An unparsable domain gives null, and the download below skips it in favour of the next
        // domain.
        assertNull(activity.updateApp.createDownloadUrl("not a url"))

        server.enqueue(MockResponse().setBody(Buffer().write(apk)))
        press(latestAlert().getButton(DialogInterface.BUTTON_POSITIVE))
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        server.takeRequest()
        assertEquals("/download-app?app=demo", server.takeRequest().path)

        // With no download domains, pressing update closes the dialog and lets the app go on.
        val noDomains = launch(level(0), emptyList())
        press(latestAlert().getButton(DialogInterface.BUTTON_POSITIVE))
        waitFor { noDomains.updatesPassed == 1 }
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }
}
