/*
 * Asks a server how important an app update is and hands the answer to an UpdateImportanceTarget.
 * A GET carrying the app version and token headers goes out asynchronously on one shared client.
 * The JSON reply reaches onSuccess as an update level and APK URL; any failure reaches onError.
 */
package com.taldator.apk

import android.text.TextUtils
import android.util.Log
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONObject
import java.io.IOException

object OkHttpProcessor {
    private const val TAG = "OkHttpProcessor"
    private const val checkAppVersionPath = "check-application-version"


    /**
     * Built once and reused by every call. In debug builds the interceptor logs full request and
     * response headers and bodies.
     */
    private val okHttpClient: OkHttpClient =
            OkHttpClient.Builder().let { clientBuilder ->
                if (BuildConfig.DEBUG) {
                    clientBuilder.addInterceptor(
                            HttpLoggingInterceptor().also {
                                it.level = HttpLoggingInterceptor.Level.BODY
                            }
                    )
                }
                clientBuilder.build()
            }


    fun getUpdateImportance(domain: String,
                            appVersion: String,
                            appToken: String,
                            target: UpdateImportanceTarget) {

        // Plain concatenation, so the domain must end with "/" or the path merges into the host or
        // last segment.
        val url = domain + checkAppVersionPath

        val request: Request = Request.Builder()
                .url(url)
                .addHeader("Content-Version", appVersion)
                .addHeader("x-application-token", appToken)
                .build()

        // enqueue returns at once. Both callbacks run on an OkHttp worker thread, not the main
        // thread, so the target must switch threads before touching UI.
        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e(TAG, e.toString())
                target.onError("$e")
            }

            override fun onResponse(call: Call, response: Response) {
                if (!response.isSuccessful) {
                    // The body is read only for the log. The target gets just the status
                    // description.
                    val jsonData = response.body?.string() ?: ""
                    Log.e(TAG, "Unexpected code $response. jsonData: $jsonData")
                    target.onError("Unexpected code $response")
                } else {
                    val jsonData = response.body?.string() ?: ""
                    // A missing or empty body is reported with the same message as malformed JSON.
                    if (!TextUtils.isEmpty(jsonData)) {
                        try {
                            val json = JSONObject(jsonData)
                            // Both keys must be present, with "update_level" an integer and "url" a
                            // string; otherwise the target gets onError.
                            val updateLevel = json["update_level"] as Int
                            val apkUrl = json["url"] as String
                            target.onSuccess(updateLevel, apkUrl)
                        } catch (e: Exception) {
                            Log.e(TAG, e.toString())
                            target.onError("Can't parse JSON response")
                        }
                    } else {
                        target.onError("Can't parse JSON response")
                    }
                }
            }
        })

    }
}
