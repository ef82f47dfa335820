/*
 * Lets a web page upload images and use the microphone from the Activity given as context.
 * onShowFileChooser stores the WebView's callback in MainActivity.uploadMessage. It then opens a
 * chooser that offers the gallery and a camera capture, whose target Uri is kept in
 * MainActivity.mCurrentPhotoUri. onPermissionRequest stores the request in MainActivity.myRequest
 * and grants it if RECORD_AUDIO is already held; otherwise it asks for RECORD_AUDIO under
 * REQUEST_RECORD_AUDIO.
 */
package com.obtavo.aura.webview

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.annotation.RequiresApi
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.obtavo.aura.extensions.toast
import com.obtavo.aura.ui.main.MainActivity
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

class WebChromeClientMain(val context: Activity):WebChromeClient() {

    companion object {
        const val REQUEST_RECORD_AUDIO = 101
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: FileChooserParams
    ): Boolean {
        // A callback left from an earlier chooser is answered with null, meaning no files, before
        // the new one replaces it, so the page is not left waiting.
        if (MainActivity.uploadMessage != null) {
            MainActivity.uploadMessage!!.onReceiveValue(null)
            MainActivity.uploadMessage = null
        }
        MainActivity.uploadMessage = filePathCallback
        val chooserInitialIntents = arrayOf(createCameraIntent())
        val chooserIntent = Intent(Intent.ACTION_CHOOSER)
        // The gallery intent is the chooser's main target, and the camera intent appears beside it
        // through EXTRA_INITIAL_INTENTS.
        chooserIntent.putExtra(Intent.EXTRA_INTENT, createGalleryIntent())
        chooserIntent.putExtra(Intent.EXTRA_TITLE, "Выберите изображение")
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, chooserInitialIntents)
        try {
            context.startActivityForResult(chooserIntent, MainActivity.REQUEST_FILE_CHOOSER)
        } catch (e: ActivityNotFoundException) {
            context.toast("Произошла ошибка, невозможно выбрать файл")
        }
        // Returning true tells the WebView that this client handles the chooser and will answer
        // the callback.
        return true
    }

    override fun onPermissionRequest(request: PermissionRequest?) {
        // Kept in MainActivity, where askForPermission reads it back to grant it.
        MainActivity.myRequest = request
        request?.resources?.forEach {
            when(it){
                // Only audio capture is matched, yet when RECORD_AUDIO is already held, grant
                // passes every resource of the stored request.
                PermissionRequest.RESOURCE_AUDIO_CAPTURE -> askForPermission(Manifest.permission.RECORD_AUDIO, REQUEST_RECORD_AUDIO)
            }
        }
    }

    private fun askForPermission(permission: String, requestCode: Int){
        if(ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(context, arrayOf(permission), requestCode)
        } else{
            MainActivity.myRequest?.grant(MainActivity.myRequest?.resources)
        }
    }

    private fun createCameraIntent(): Intent {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // If no camera app resolves, the bare intent is returned with no file created and
        // mCurrentPhotoUri left unchanged.
        if (takePictureIntent.resolveActivity(context.packageManager) != null) {
            val photoFile: File = createImageFile()
            // The authority must match a FileProvider declared for the app, or getUriForFile
            // throws.
            val photoURI: Uri = FileProvider.getUriForFile(context, "com.obtavo.aura", photoFile)
            MainActivity.mCurrentPhotoUri = photoURI;
            takePictureIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
        }
        return takePictureIntent
    }

    private fun createGalleryIntent(): Intent {
        val galleryIntent = Intent()
        galleryIntent.type = "image/*"
        galleryIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        galleryIntent.action = Intent.ACTION_GET_CONTENT
        return galleryIntent
    }

    @SuppressLint("SimpleDateFormat")
    @Throws(IOException::class)
    private fun createImageFile(): File {
        // The prefix is Aura_ followed by the current date as year.month.day and a trailing dot.
        // createTempFile appends unique characters and .jpg, so several captures on one day get
        // distinct files.
        val imageFileName = "Aura_" + SimpleDateFormat("yyyy.MM.dd.").format(Date())
        return File.createTempFile(
            imageFileName, /* prefix */
            ".jpg", /* suffix */
            context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        )
    }
}
