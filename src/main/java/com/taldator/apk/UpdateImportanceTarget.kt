/*
 * Callback for an update-importance code and app URL, or an error.
 */
package com.taldator.apk

interface UpdateImportanceTarget {

    fun onSuccess(updateImportanceCode: Int, appUrl: String)
    fun onError(error: String)

}
