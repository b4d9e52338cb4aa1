/*
 * Bridges a JavaScript call to the system content picker for images, then settles the returned
 * promise when the picker activity reports back. pickImage stores the promise in pendingPromise
 * and launches a chooser under REQUEST_PICK_IMAGE. The listener registered in init matches that
 * request code, takes and clears the stored promise, and resolves it with a map of uri, name and
 * MIME type. Only one pick can be open at a time, because a second call is rejected while a
 * promise is pending.
 */
package com.dratalia.app

import android.app.Activity
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.provider.OpenableColumns
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap

class ImagePickerModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  /**
   * Holds the caller's promise between launch and result; a non-null value means a picker is open.
   */
  private var pendingPromise: Promise? = null

  private val activityEventListener: ActivityEventListener = object : BaseActivityEventListener() {
    override fun onActivityResult(
      activity: Activity?,
      requestCode: Int,
      resultCode: Int,
      data: Intent?
    ) {
      if (requestCode != REQUEST_PICK_IMAGE) return
      // A result that arrives with no pending promise is ignored. Clearing the promise before
      // settling it lets a new pick start afterwards.
      val promise = pendingPromise ?: return
      pendingPromise = null

      if (resultCode != Activity.RESULT_OK) {
        // A cancelled pick resolves with null rather than rejecting.
        promise.resolve(null)
        return
      }

      val uri = data?.data
      if (uri == null) {
        promise.reject("NO_IMAGE", "No image selected")
        return
      }

      val resolver = reactContext.contentResolver
      val map: WritableMap = Arguments.createMap()
      map.putString("uri", uri.toString())
      // Falls back to fixed defaults when the provider gives no display name or no type.
      map.putString("name", resolveDisplayName(uri) ?: "inventory-image")
      map.putString("type", resolver.getType(uri) ?: "image/jpeg")
      promise.resolve(map)
    }
  }

  init {
    reactContext.addActivityEventListener(activityEventListener)
  }

  override fun getName(): String = "BoshangImagePicker"

  @ReactMethod
  fun pickImage(promise: Promise) {
    if (pendingPromise != null) {
      promise.reject("PICKER_BUSY", "Image picker is already open")
      return
    }
    val activity = currentActivity
    if (activity == null) {
      promise.reject("NO_ACTIVITY", "Current activity is not available")
      return
    }

    pendingPromise = promise
    val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
      type = "image/*"
      addCategory(Intent.CATEGORY_OPENABLE)
    }
    activity.startActivityForResult(Intent.createChooser(intent, "选择图片"), REQUEST_PICK_IMAGE)
  }

  /**
   * Uses the provider's DISPLAY_NAME when the query returns a row with that column, otherwise the
   * URI's last path segment; the cursor is closed either way.
   */
  private fun resolveDisplayName(uri: Uri): String? {
    var cursor: Cursor? = null
    return try {
      cursor = reactContext.contentResolver.query(uri, null, null, null, null)
      val nameIndex = cursor?.getColumnIndex(OpenableColumns.DISPLAY_NAME) ?: -1
      if (cursor != null && cursor.moveToFirst() && nameIndex >= 0) {
        cursor.getString(nameIndex)
      } else {
        uri.lastPathSegment
      }
    } finally {
      cursor?.close()
    }
  }

  companion object {
    private const val REQUEST_PICK_IMAGE = 4701
  }
}
