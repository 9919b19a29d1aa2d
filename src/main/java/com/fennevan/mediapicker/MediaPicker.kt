/*
 * Provides the entry points for picking one image. The extension functions ask for the storage and
 * camera permissions; once they are granted, they pass the options to getMedia, which adds an
 * MFragment to the activity under a fixed tag and without a container. That fragment opens the
 * chooser, runs the crop step and reports through the listener. When permission is denied, only
 * noAccess is called.
 */
package com.fennevan.mediapicker

import android.os.Bundle
import androidx.annotation.ColorInt
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.fennevan.permission.askPermissions

object MediaPicker {

    /**
     * Skips the permission request and passes -1 for both colours and 0f for the ratio, so the
     * crop screen uses the default colours and a free aspect ratio.
     */
    @JvmStatic
    fun getImage(activity: FragmentActivity, listener: MediaPickerListener) {
        activity.getMedia(listener, -1, -1, aspectRatioX = 0f, aspectRatioY = 0f)
    }
}

// Fragment Tag
private const val MFragment_TAG = "MPicker_Fragment_TAG"

/**
 *  getImage(primaryColor, primaryColorDark, aspectRatioX, aspectRatioY) {
 *
 *      onFileReceived {
 *          files ->
 *      }
 *
 *      noAccess {
 *
 *      }
 *
 *      onFileReceivedFailed {
 *
 *      }
 *
 *  }
 * From Java call getImage(activity, primaryColor, primaryColorDark, aspectRatioX, aspectRatioY, listener).
 */
fun AppCompatActivity.getImage(@ColorInt primaryColor: Int = -1, @ColorInt primaryColorDark: Int = -1, aspectRatioX: Float = -1f, aspectRatioY: Float = -1f, listener: PickerListener.() -> Unit) {
    // The DSL block is applied here, once, to fill in the callbacks before any permission prompt
    // appears.
    val callback: MediaPickerListener = getPickerListener(listener)

    askPermissions(this, arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA)) {
        granted { getMedia(callback, primaryColor, primaryColorDark, aspectRatioX, aspectRatioY) }
        denied { callback.noAccess() }
    }
}


/**
 *
 *  getImage(primaryColor, primaryColorDark, aspectRatioX, aspectRatioY) {
 *
 *      onFileReceived {
 *          files ->
 *      }
 *
 *      noAccess {
 *
 *      }
 *
 *      onFileReceivedFailed {
 *
 *      }
 *
 *  }
 *  From Java call getImage(fragment, primaryColor, primaryColorDark, aspectRatioX, aspectRatioY, listener).
 */
fun Fragment.getImage(@ColorInt primaryColor: Int = -1, @ColorInt primaryColorDark: Int = -1, aspectRatioX: Float = -1f, aspectRatioY: Float = -1f, listener: PickerListener.() -> Unit) {
    val callback: MediaPickerListener = getPickerListener(listener)
    askPermissions(this, arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA)) {
        // The picker goes into the host activity's fragment manager. If this fragment has no
        // activity when permission is granted, nothing starts and no callback runs.
        granted { activity?.getMedia(callback, primaryColor, primaryColorDark, aspectRatioX, aspectRatioY) }
        denied { callback.noAccess() }
    }
}



/**
 * Only the colours and the aspect ratio go into the arguments, so MFragment's compression and
 * maximum size options keep their -1 defaults on this path.
 */
private fun FragmentActivity.getMedia(listener: MediaPickerListener, primaryColor: Int, primaryColorDark: Int, aspectRatioX: Float = -1f, aspectRatioY: Float = -1f) {
    // Looking up the tag keeps one picker at a time. While one is attached, it is left as it is
    // with its own listener, and the new listener is never called.
    var fragment = supportFragmentManager.findFragmentByTag(MFragment_TAG)
    if (fragment == null) {
        fragment =  MFragment().setListener(listener)
        fragment.arguments = Bundle().apply {
            putInt(BUNDLE_PRIMARY_COLOR, primaryColor)
            putInt(BUNDLE_PRIMARY_DARK_COLOR, primaryColorDark)
            putFloat(BUNDLE_ASPECT_RATIO_WIDTH, aspectRatioX)
            putFloat(BUNDLE_ASPECT_RATIO_HEIGHT, aspectRatioY)
        }
        supportFragmentManager.beginTransaction()
                .add(fragment,
                MFragment_TAG
                ).commitAllowingStateLoss()
    }
}

/**
 * Builds a PickerListener and runs the caller's block on it to register the callbacks.
 */
fun getPickerListener(listener: PickerListener.() -> Unit): PickerListener = PickerListener().apply {
    listener()
}
