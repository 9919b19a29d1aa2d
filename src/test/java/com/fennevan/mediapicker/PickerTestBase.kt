/*
 * Shared fixture for the picker tests. It builds a HostActivity with Robolectric, registers one
 * camera and one gallery app on the shadow package manager, and gives helpers that answer
 * permission requests, started activities and the crop step as the system and the user would.
 * Outcomes reach the listener built by recorder and are appended to events in order: files as the
 * list onFileReceived gets, and other outcomes as strings. Helpers that deliver anything idle the
 * main looper afterwards, so posted fragment work and callbacks have run before a test asserts.
 */
package com.fennevan.mediapicker

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.provider.MediaStore
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import com.yalantis.ucrop.UCropActivity
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.io.OutputStream

/** Stands for the app: an AppCompatActivity with an AppCompat theme. */
class HostActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // This must come before super.onCreate, because AppCompat checks for an AppCompat theme
        // while it sets up the window.
        setTheme(androidx.appcompat.R.style.Theme_AppCompat)
        super.onCreate(savedInstanceState)
    }
}

/** Plays the user and the system: the apps, the permission answers, the chooser and the crop. */
open class PickerTestBase {
    val capture = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
    val pick = Intent(Intent.ACTION_PICK).setType("image/*")
    lateinit var controller: ActivityController<HostActivity>
    lateinit var activity: HostActivity
    /**
     * Each outcome is appended in arrival order, so a test can assert on the whole sequence.
     */
    val events = mutableListOf<Any>()
    val recorder: PickerListener.() -> Unit = {
        onFileReceived { events.add(it) }
        noAccess { events += "noAccess" }
        onFileReceivedFailed { events += "failed" }
    }

    @Before
    fun setUpHost() {
        // FileProvider caches its roots per authority, but each test has a new external cache dir.
        FileProvider::class.java.getDeclaredField("sCache").run {
            isAccessible = true
            (get(null) as MutableMap<*, *>).clear()
        }
        // setup() takes the activity through create, start and resume, so fragments can be
        // committed at once.
        controller = Robolectric.buildActivity(HostActivity::class.java).setup()
        activity = controller.get()
        addApp(capture, "camera.one")
        addApp(pick, "gallery")
    }

    /**
     * The shadow package manager resolves an intent only to apps added here. The default class
     * name gives each package its own component.
     */
    fun addApp(intent: Intent, pkg: String, cls: String = "$pkg.Main") =
        shadowOf(activity.packageManager).addResolveInfoForIntent(intent, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = pkg; name = cls }
        })

    /**
     * These grants make checkSelfPermission pass for all three permissions, so the library skips
     * its request.
     */
    fun grantAll() = shadowOf(activity.application).grantPermissions(*PERMISSIONS)

    fun answerPermissions(vararg results: Int) {
        // Replays the activity's last permission request. There must be one result per requested
        // permission, in the same order.
        val request = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results)
        idle()
    }

    fun hostFragment() = Fragment().also {
        // commitNow attaches the fragment before returning, so getImage can reach its activity at
        // once.
        activity.supportFragmentManager.beginTransaction().add(it, "host").commitNow()
    }

    /**
     * This tag must match the one the library gives its picker fragment.
     */
    fun picker() = activity.supportFragmentManager.findFragmentByTag("MPicker_Fragment_TAG")

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The next activity that the library started for a result, or null. */
    fun started(): Intent? {
        idle()
        // Each call takes one intent off the shadow's queue, so the next call returns the
        // following start or null.
        return shadowOf(activity).nextStartedActivityForResult?.intent
    }

    fun answer(request: Intent, resultCode: Int, data: Intent?) {
        // The shadow delivers the result to the activity, which passes it on to the fragment that
        // started the request.
        shadowOf(activity).receiveResult(request, resultCode, data)
        idle()
    }

    fun image(width: Int, height: Int, out: OutputStream) =
        out.use { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }

    fun galleryImage(width: Int, height: Int): Uri =
        File(activity.cacheDir, "${width}x$height.png").also { image(width, height, it.outputStream()) }.let(Uri::fromFile)

    /** Answers the chooser, runs the crop activity on the intent the picker started, hands back its result. */
    fun pickAndCrop(chooserResult: Intent?, chooser: Intent = started()!!): Intent {
        answer(chooser, Activity.RESULT_OK, chooserResult)
        // The picker answers the chooser result by starting the crop, so this is the crop request.
        val crop = started()!!
        // create() alone is enough, because the stub crops and finishes inside onCreate, and its
        // result is set by then.
        val cropActivity = Robolectric.buildActivity(UCropActivity::class.java, crop).create().get()
        answer(crop, shadowOf(cropActivity).resultCode, shadowOf(cropActivity).resultIntent)
        return crop
    }

    /** The width and height of the one file that onFileReceived got, the only event. */
    fun receivedSize(): List<Int> {
        // This fails unless events holds exactly one entry and it is a one-item list. A stray
        // noAccess or failed event therefore breaks the test.
        val file = (events.single() as List<*>).single() as Uri
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, bounds)
        return listOf(bounds.outWidth, bounds.outHeight)
    }

    companion object {
        /**
         * answerPermissions results follow this order.
         */
        val PERMISSIONS = arrayOf(
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
    }
}
