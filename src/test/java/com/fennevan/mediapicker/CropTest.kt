/*
 * Robolectric tests that drive the whole pick-then-crop flow through PickerTestBase. Each test
 * starts getImage in one of its forms, answers the chooser with a gallery Uri or a camera photo,
 * runs the stub crop activity, and checks the pixel size of the single file delivered to
 * onFileReceived. The stub keeps the largest centred area of the requested ratio, so every
 * expected size can be worked out from the source size and the ratio.
 */
package com.fennevan.mediapicker

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Parcelable
import android.provider.MediaStore
import androidx.core.content.ContextCompat
import com.fennevan.imagepicker.R
import com.yalantis.ucrop.UCrop
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CropTest : PickerTestBase() {

    /** Plays the camera app: writes a 20x10 photo to the Uri the chooser's camera intent gives. */
    private fun takeCameraPhoto(): Intent {
        val chooser = started()!!
        // single() holds because setUpHost registers only one camera app, and the gallery travels
        // as the chooser's main intent.
        val camera = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.single() as Intent
        // The picker chooses this output Uri. Writing the photo there is what a camera app does
        // before returning with no data.
        val photo = camera.getParcelableExtra<Parcelable>(MediaStore.EXTRA_OUTPUT) as Uri
        image(20, 10, activity.contentResolver.openOutputStream(photo)!!)
        return chooser
    }

    @Test
    fun activityFormCropsToTheGivenRatio() {
        // Without the grants, the Kotlin form stops at a permission request, as PermissionsTest
        // shows.
        grantAll()
        activity.getImage(aspectRatioX = 1f, aspectRatioY = 1f, listener = recorder)
        pickAndCrop(Intent().setData(galleryImage(40, 30)))
        // 40x30 at 1:1 gives 40*1 > 30*1, so the width becomes round(30*1/1) = 30, and the result
        // is 30x30.
        assertEquals(listOf(30, 30), receivedSize())
        // Once the file is delivered, the picker fragment is gone.
        assertNull(picker())
    }

    @Test
    fun fragmentFormCropsToTheGivenRatio() {
        grantAll()
        hostFragment().getImage(aspectRatioX = 4f, aspectRatioY = 1f, listener = recorder)
        pickAndCrop(Intent().setData(galleryImage(40, 30)))
        // 40x30 at 4:1 gives 40*1 > 30*4, which is false, so the height becomes round(40*1/4) =
        // 10, and the result is 40x10.
        assertEquals(listOf(40, 10), receivedSize())
    }

    @Test
    fun javaFormKeepsTheShapeAndUsesTheLibraryColours() {
        MediaPicker.getImage(activity, getPickerListener(recorder))
        val crop = pickAndCrop(Intent().setData(galleryImage(40, 30)))
        // The result is the full 40x30, so the crop got no ratio and no maximum size below the
        // source.
        assertEquals(listOf(40, 30), receivedSize())
        // These are read from the crop intent, because the stub activity ignores the colour
        // extras.
        assertEquals(ContextCompat.getColor(activity, R.color.colorPrimary), crop.getIntExtra(UCrop.EXTRA_TOOLBAR_COLOR, 0))
        assertEquals(ContextCompat.getColor(activity, R.color.colorPrimaryDark), crop.getIntExtra(UCrop.EXTRA_STATUS_BAR_COLOR, 0))
    }

    @Test
    fun chooserResultWithoutDataCropsTheCameraPhoto() {
        MediaPicker.getImage(activity, getPickerListener(recorder))
        // A null result is how a camera answer arrives. Only the output Uri the picker chose can
        // yield the 20x10 photo.
        pickAndCrop(null, takeCameraPhoto())
        assertEquals(listOf(20, 10), receivedSize())
    }

    @Test
    fun cameraPhotoIsCroppedWhenTheHostIsRecreatedWhileTheChooserIsOpen() {
        MediaPicker.getImage(activity, getPickerListener(recorder))
        val chooser = takeCameraPhoto()
        // The chooser intent comes from the old activity and is passed in explicitly. The test
        // passes only if the picker still knows the photo Uri after recreation.
        activity = controller.recreate().get()
        pickAndCrop(null, chooser)
        assertEquals(listOf(20, 10), receivedSize())
    }

    @Test
    fun galleryResultWithClipDataUsesItsFirstItem() {
        MediaPicker.getImage(activity, getPickerListener(recorder))
        // The clip items are 40x30 and then 8x8, while getData is 20x20. Only the first clip item
        // gives 40x30.
        val clip = ClipData.newRawUri("", galleryImage(40, 30)).apply { addItem(ClipData.Item(galleryImage(8, 8))) }
        pickAndCrop(Intent().setData(galleryImage(20, 20)).also { it.clipData = clip })
        assertEquals(listOf(40, 30), receivedSize())
    }

    @Test
    fun cancellingTheCropReportsFailureAndRemovesThePicker() {
        MediaPicker.getImage(activity, getPickerListener(recorder))
        // The crop request is answered by hand rather than through pickAndCrop, so that it can be
        // cancelled.
        answer(started()!!, Activity.RESULT_OK, Intent().setData(galleryImage(40, 30)))
        answer(started()!!, Activity.RESULT_CANCELED, null)
        assertEquals(listOf("failed"), events)
        assertNull(picker())
    }
}
