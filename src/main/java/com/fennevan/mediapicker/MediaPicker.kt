package com.fennevan.mediapicker

import androidx.fragment.app.FragmentActivity

object MediaPicker {

    @JvmStatic
    fun getImage(activity: FragmentActivity, listener: MediaPickerListener) {
        // Zero for both aspect ratio values requests no fixed crop ratio.
        getMedia(activity, listener, aspectRatioWidth = 0f, aspectRatioHeight = 0f)
    }
}
