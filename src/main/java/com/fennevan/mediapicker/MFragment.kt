/*
 * Runs one image pick from start to end: it offers camera and gallery apps in one chooser, sends
 * the picked image to UCrop, and returns the cropped file Uri to a MediaPickerListener. Options
 * come in through the arguments Bundle in onAttach. Adding the fragment opens the chooser.
 * onActivityResult then handles two results in order: first the chooser result, then the crop
 * result. The camera output Uri is created while the chooser is built and kept in a field, because
 * a camera app returns no Uri of its own. The fragment removes itself when the crop succeeds or
 * when either step is cancelled.
 */
package com.fennevan.mediapicker

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import com.fennevan.imagepicker.R
import com.yalantis.ucrop.UCrop
import java.io.File

const val CHOOSER_INTENT_REQUEST_CODE = 4883
const val BUNDLE_PRIMARY_COLOR = "primary_color"
const val BUNDLE_PRIMARY_DARK_COLOR = "primary_dark_color"
const val BUNDLE_COMPRESS_PERCENTAGE = "compress_percentage"
const val BUNDLE_MAX_RESULT_WIDTH = "max_result_width"
const val BUNDLE_MAX_RESULT_HEIGHT = "max_result_height"
const val BUNDLE_ASPECT_RATIO_WIDTH = "aspect_ratio_width"
const val BUNDLE_ASPECT_RATIO_HEIGHT = "aspect_ratio_height"

class MFragment : Fragment() {

    /**
     * Each option keeps -1 (or -1f) when its argument is absent, and onActivityResult treats any
     * value not above zero as unset. For the colours only -1 itself means unset, so an opaque
     * white colour int, which is also -1, falls back to the app colours.
     */
    private var primaryColor: Int = -1
    private var primaryColorDark: Int = -1
    private var compressPercentage: Int = -1
    private var maxResultWidth: Int = -1
    private var maxResultHeight: Int = -1
    private var aspectRatioWidth: Float = -1f
    private var aspectRatioHeight: Float = -1f
    /**
     * Must be set through setListener before a result arrives, since onActivityResult calls it
     * without a check.
     */
    private lateinit var listener: MediaPickerListener

    /**
     * Written by getCameraIntents each time the chooser is built, and read back when a camera app
     * returns no data Uri.
     */
    var outputCameraUri: Uri? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // With no arguments Bundle, every option keeps its default.
        arguments?.let {
            primaryColor = it.getInt(BUNDLE_PRIMARY_COLOR, -1)
            primaryColorDark = it.getInt(BUNDLE_PRIMARY_DARK_COLOR, -1)
            compressPercentage = it.getInt(BUNDLE_COMPRESS_PERCENTAGE, -1)
            maxResultWidth = it.getInt(BUNDLE_MAX_RESULT_WIDTH, -1)
            maxResultHeight = it.getInt(BUNDLE_MAX_RESULT_HEIGHT, -1)
            aspectRatioWidth = it.getFloat(BUNDLE_ASPECT_RATIO_WIDTH, -1f)
            aspectRatioHeight = it.getFloat(BUNDLE_ASPECT_RATIO_HEIGHT, -1f)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Kept across a recreated host, so the listener and the camera output Uri survive it.
        retainInstance = true
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_m, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The chooser opens as soon as the view exists, so adding this fragment is what starts
        // picking; a restored fragment waits for the chooser it already opened.
        if (savedInstanceState == null) openChooser()
    }

    /**
     * Returns this fragment so that creating it and setting the listener can be chained, as
     * getMedia does.
     */
    fun setListener(listener: MediaPickerListener): MFragment {
        this.listener = listener
        return this
    }

    /**
     * Makes the last collected intent the chooser's target and offers the rest as extra entries.
     * With two camera apps and three gallery apps, the target is the third gallery app and four
     * intents go into EXTRA_INITIAL_INTENTS. If nothing resolves, an empty Intent becomes the
     * target.
     */
    private fun openChooser() {
        val allIntents = ArrayList<Intent>()
        // ACTION_PICK on the media store is tried first; ACTION_GET_CONTENT is queried only when
        // no app handles it.
        var galleryIntents = getGalleryIntents(Intent.ACTION_PICK)
        if (galleryIntents.isEmpty()) {
            galleryIntents = getGalleryIntents(Intent.ACTION_GET_CONTENT)
        }
        allIntents.addAll(getCameraIntents().take(2))
        allIntents.addAll(galleryIntents)

        val target = if (allIntents.isEmpty()) Intent()
        else allIntents.removeAt(allIntents.size - 1)
        val chooserIntent: Intent = Intent.createChooser(target, "Choose app to get Image")
        chooserIntent.putExtra(
            Intent.EXTRA_INITIAL_INTENTS,
            allIntents.toTypedArray<Parcelable>()
        )
        startActivityForResult(chooserIntent, CHOOSER_INTENT_REQUEST_CODE)
    }

    /**
     * Builds one explicit intent per activity that handles image capture, and each one points at
     * the same newly created output Uri. Building the list also overwrites outputCameraUri.
     */
    private fun getCameraIntents(): ArrayList<Intent> {
        val allIntents = ArrayList<Intent>()
        val captureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        outputCameraUri = getCaptureUri()
        val packageManager = activity?.packageManager
        packageManager?.queryIntentActivities(captureIntent, 0)?.forEach { res ->
            val intent = Intent(captureIntent)
            intent.component = ComponentName(res.activityInfo.packageName, res.activityInfo.name)
            intent.setPackage(res.activityInfo.packageName)
            outputCameraUri?.let {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, it)
            }
            allIntents.add(intent)
        }
        return allIntents
    }

    private fun getGalleryIntents(action: String): ArrayList<Intent> {
        val galleryIntents = ArrayList<Intent>()
        // ACTION_GET_CONTENT gets no data Uri, only the image MIME type set below; other actions
        // target the external images collection.
        val galleryIntent =
            if (action == Intent.ACTION_GET_CONTENT) Intent(action)
            else Intent(action, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)

        galleryIntent.type = "image/*"
        val packageManager = activity?.packageManager
        packageManager?.queryIntentActivities(galleryIntent, 0)?.forEach { res ->
            val intent = Intent(galleryIntent)
            intent.component = ComponentName(res.activityInfo.packageName, res.activityInfo.name)
            intent.setPackage(res.activityInfo.packageName)
            galleryIntents.add(intent)
        }

        // Drop the first system documents picker entry
        for (intent in galleryIntents) {
            if (intent.component!!
                    .className == "com.android.documentsui.DocumentsActivity"
            ) {
                // The break right after remove stops the loop from going on over the list it has
                // just changed.
                galleryIntents.remove(intent)
                break
            }
        }
        return galleryIntents
    }

    /**
     * Names the file by the current time in milliseconds inside the external cache directory and
     * exposes it through FileProvider, with the package name as authority. Returns null when there
     * is no activity or no external cache directory.
     */
    private fun getCaptureUri(): Uri? {
        var outputFileUri: Uri? = null
        activity?.let { activity ->
            activity.externalCacheDir?.let { file ->
                outputFileUri = FileProvider.getUriForFile(
                    activity, activity.packageName,
                    File(file.path, "${System.currentTimeMillis()}.jpeg")
                )
            }
        }
        return outputFileUri
    }

    private fun getPickImageResultUri(data: Intent?): Uri? {
        // A result counts as a camera result when there is no Intent, no data Uri, or the action
        // is image capture, because capture apps write to EXTRA_OUTPUT instead of returning the
        // image.
        val isCamera = data == null || data.data == null || data.action == MediaStore.ACTION_IMAGE_CAPTURE
        return if (isCamera) {
            outputCameraUri
        } else {

            val clipData = data!!.clipData
            // When a picker returns several items through ClipData, only the first one is used.
            if (clipData != null) clipData.getItemAt(0).uri
            else data.data ?: outputCameraUri
        }
    }

    /**
     * Unlike getCaptureUri, this is a plain file Uri; UCrop writes the cropped image to it.
     */
    private fun getCropUri(): Uri? {
        var outputFileUri: Uri? = null
        context?.externalCacheDir?.let { file ->
            outputFileUri = Uri.fromFile(File(file.path, "${System.currentTimeMillis()}.jpeg"))
        }
        return outputFileUri
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelling either the chooser or the crop screen takes this branch, whatever the request
        // code. The fragment removes itself and the failure callback runs.
        if (resultCode == Activity.RESULT_CANCELED) {
            fragmentManager?.beginTransaction()?.remove(this)?.commitAllowingStateLoss()
            listener.onFileReceivedFailed()
        } else if (resultCode == Activity.RESULT_OK &&
            requestCode == CHOOSER_INTENT_REQUEST_CODE
        ) {
            // When a Uri was picked, the crop screen is set up from the stored options. When the
            // Uri is null nothing happens and the fragment stays attached.
            getPickImageResultUri(data)?.let { uri ->
                val options: UCrop.Options = UCrop.Options()
                if (compressPercentage > 0)
                    options.setCompressionQuality(compressPercentage)

                println("aspectRatioHeight $aspectRatioHeight, aspectRatioWidth $aspectRatioWidth")
                // Both sides must be positive, so the 0f that MediaPicker.getImage passes leaves
                // the aspect ratio free.
                if (aspectRatioHeight > 0 &&
                    aspectRatioWidth > 0
                )
                    options.withAspectRatio(aspectRatioWidth, aspectRatioHeight)
                if (maxResultWidth > 0 && maxResultHeight > 0)
                    options.withMaxResultSize(maxResultWidth, maxResultHeight)

                // Unset colours fall back to colorPrimary and colorPrimaryDark, and the fallback
                // values are stored in the fields.
                if (primaryColor == -1)
                    primaryColor = ContextCompat.getColor(requireActivity(), R.color.colorPrimary)
                if (primaryColorDark == -1)
                    primaryColorDark =
                        ContextCompat.getColor(requireActivity(), R.color.colorPrimaryDark)

                options.setToolbarColor(primaryColor)
                options.setActiveWidgetColor(primaryColor)
                options.setStatusBarColor(primaryColorDark)
                // Starting UCrop with this fragment sends its result back here under
                // UCrop.REQUEST_CROP, where the next branch handles it.
                UCrop.of(uri, getCropUri()!!)
                    .withOptions(options)
                    .start(requireActivity(), this, UCrop.REQUEST_CROP)
            }
        } else if (resultCode == Activity.RESULT_OK &&
            requestCode == UCrop.REQUEST_CROP
        ) {
            // The cropped image is delivered as a one-item list. After an OK crop the fragment
            // removes itself even when data is null, and in that case no callback runs.
            if (data != null) {
                val resultUri = UCrop.getOutput(data)
                val list = ArrayList<Uri>()
                list.add(resultUri)
                listener.onFileReceived(list)
            }
            fragmentManager?.beginTransaction()?.remove(this)?.commitAllowingStateLoss()
        }
    }
}
