/*
 * Checks what the picker's chooser offers and how a chooser run ends, using the apps that
 * PickerTestBase registers on the shadow package manager plus any a test adds. The tests cover
 * which camera and gallery apps appear, that cancelling reports failure and removes the picker
 * fragment, and that a second getImage while one runs starts nothing new.
 */
package com.fennevan.mediapicker

import android.app.Activity
import android.content.Intent
import android.os.Parcelable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MediaPickerTest : PickerTestBase() {

    /**
     * Collects the chooser's extra initial intents plus its main target. Each must name an
     * explicit component, or component!! throws.
     */
    private fun offeredPackages(chooser: Intent): Set<String> {
        val initial = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.map { it as Intent }
        val target = chooser.getParcelableExtra<Parcelable>(Intent.EXTRA_INTENT) as Intent
        return (initial + target).map { it.component!!.packageName }.toSet()
    }

    @Test
    fun cancellingTheChooserReportsFailureAndRemovesThePicker() {
        MediaPicker.getImage(activity, getPickerListener(recorder))
        val chooser = started()!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // camera.one and gallery are the two apps that setUpHost registers.
        assertEquals(setOf("camera.one", "gallery"), offeredPackages(chooser))

        answer(chooser, Activity.RESULT_CANCELED, null)
        assertEquals(listOf("failed"), events)
        assertNull(picker())
    }

    @Test
    fun chooserOffersTwoCamerasAndDropsTheDocumentsPicker() {
        // With three cameras registered, only the first two are offered.
        addApp(capture, "camera.two")
        addApp(capture, "camera.three")
        // The documents UI answers ACTION_PICK but must not be offered.
        addApp(pick, "com.android.documentsui", "com.android.documentsui.DocumentsActivity")
        // This app answers only GET_CONTENT, which is not asked while a PICK handler exists.
        addApp(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), "files")
        MediaPicker.getImage(activity, getPickerListener(recorder))
        assertEquals(setOf("camera.one", "camera.two", "gallery"), offeredPackages(started()!!))
    }

    @Test
    fun getContentIsAskedOnlyWhenNoAppAnswersPick() {
        // Once gallery is removed, no app answers PICK, so the GET_CONTENT app files takes the
        // gallery's place.
        shadowOf(activity.packageManager).removeResolveInfosForIntent(pick, "gallery")
        addApp(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), "files")
        MediaPicker.getImage(activity, getPickerListener(recorder))
        assertEquals(setOf("camera.one", "files"), offeredPackages(started()!!))
    }

    @Test
    fun secondGetImageWhileAPickerRunsAddsNothing() {
        MediaPicker.getImage(activity, getPickerListener(recorder))
        // Idling lets the picker fragment's transaction run, so picker() finds it.
        idle()
        val first = picker()
        MediaPicker.getImage(activity, getPickerListener(recorder))
        assertEquals(Intent.ACTION_CHOOSER, started()!!.action)
        // The first call's chooser was the only start, so the queue is now empty.
        assertNull(started())
        assertEquals(listOf(first), activity.supportFragmentManager.fragments)
    }
}
