/*
 * Callbacks for received file URIs, lack of access, or a failed receive.
 */
package com.fennevan.mediapicker

import android.net.Uri

interface MediaPickerListener {
    fun onFileReceived(files: List<Uri>)
    fun noAccess()
    fun onFileReceivedFailed()
}
