/*
 * Wraps Android's runtime permission request in a small callback builder. askPermissions turns the
 * caller's block into a PermissionListener and hands it to request. request either reports success
 * at once, when every permission is already held, or registers a one-shot
 * RequestMultiplePermissions launcher on the activity's result registry and launches it. The
 * launcher unregisters itself when the answer arrives, and then exactly one of the granted or
 * denied handlers runs.
 */
package com.fennevan.permission

import android.content.pm.PackageManager
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

class PermissionListener {

    /**
     * Each handler defaults to a no-op, so unset callbacks are ignored.
     */
    private var mGranted: () -> Unit = {}
    private var mDenied: () -> Unit = {}

    fun granted(func: () -> Unit) {
        mGranted = func
    }

    fun denied(func: () -> Unit) {
        mDenied = func
    }

    /**
     * A false value covers both a refusal and an answer that never included a permission.
     */
    internal fun onResult(allGranted: Boolean) = if (allGranted) mGranted() else mDenied()
}

fun askPermissions(activity: AppCompatActivity, permissions: Array<String>, listener: PermissionListener.() -> Unit) =
    activity.request(permissions, PermissionListener().apply(listener))

/**
 * The request goes through the fragment's activity, whose registry takes a callback at any time.
 */
fun askPermissions(fragment: Fragment, permissions: Array<String>, listener: PermissionListener.() -> Unit) =
    fragment.requireActivity().request(permissions, PermissionListener().apply(listener))

/**
 * Gives every request its own registry key, so a second request never replaces the first one's
 * callback. It is shared by all activities in the process and is never reset here.
 */
private var requestCount = 0

/**
 * Granted runs at once when all are held; otherwise the system is asked, and granted runs only if
 * it grants every one of them.
 */
private fun FragmentActivity.request(permissions: Array<String>, listener: PermissionListener) {
    // An empty array passes all(), so granted runs without asking the system.
    if (permissions.all { ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED }) {
        listener.onResult(true)
        return
    }
    // lateinit lets the callback refer to its own launcher, which exists only once register
    // returns.
    lateinit var launcher: ActivityResultLauncher<Array<String>>
    launcher = activityResultRegistry.register(
        "com.fennevan.permission.${requestCount++}",
        ActivityResultContracts.RequestMultiplePermissions()
    ) { results ->
        launcher.unregister()
        // A missing entry is null rather than true, so a cancelled dialog that returns an empty
        // map counts as denied.
        listener.onResult(permissions.all { results[it] == true })
    }
    launcher.launch(permissions)
}
