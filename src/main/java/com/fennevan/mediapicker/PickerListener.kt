/*
 * Implements the listener by forwarding each callback to a replaceable lambda, so callers register
 * handlers in builder style; any handler left unset is an empty no-op.
 */
package com.fennevan.mediapicker

import android.net.Uri

class PickerListener : MediaPickerListener {

    private var mOnFileReceived: (files: List<Uri>) -> Unit = {}
    private var mNoAccess: () -> Unit = {}
    private var mOnFileReceivedFailed: () -> Unit = {}

    override fun onFileReceived(files: List<Uri>) = mOnFileReceived(files)

    override fun noAccess() = mNoAccess()

    override fun onFileReceivedFailed() = mOnFileReceivedFailed()

    /**
     * Each registration replaces the previous handler, so only one handler is kept per event.
     */
    fun onFileReceived(func: (files: List<Uri>) -> Unit) {
        mOnFileReceived = func
    }

    fun noAccess(func: () -> Unit) {
        mNoAccess = func
    }

    fun onFileReceivedFailed(func: () -> Unit) {
        mOnFileReceivedFailed = func
    }
}
