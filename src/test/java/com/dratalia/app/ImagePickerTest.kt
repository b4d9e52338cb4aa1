/*
 * Runs the BoshangImagePicker module against a Robolectric activity. The test hands the activity
 * result back through the React context, and that settles the pending promise. pickImage starts a
 * chooser around a GET_CONTENT image intent and resolves the picked uri with a name and type. It
 * resolves null on cancel. It rejects when no activity is resumed, and while another pick is still
 * open.
 */
package com.dratalia.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.facebook.react.bridge.ReadableMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ImagePickerTest {
  private val bridge = JsBridge()
  private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

  private fun pick() = bridge.start("BoshangImagePicker", "pickImage")

  @Test
  fun pickImageOpensAChooserAndResolvesThePickedImage() {
    // onHostResume gives the context its current activity; without it the pick rejects with
    // NO_ACTIVITY, as the next test shows.
    bridge.context.onHostResume(activity)
    val picking = pick()
    val started = shadowOf(activity).nextStartedActivityForResult
    val chooser = started.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    assertEquals(listOf(Intent.ACTION_CHOOSER, Intent.ACTION_GET_CONTENT, "image/*"), listOf(started.intent.action, chooser.action, chooser.type))

    val uri = Uri.parse("content://com.example.gallery/images/42.png")
    // The result must carry the request code the picker started with, or the module would not take
    // it as its own.
    bridge.context.onActivityResult(activity, started.requestCode, Activity.RESULT_OK, Intent().setData(uri))
    val image = picking.await().value as ReadableMap
    // The name is the last segment of the uri's path.
    assertEquals(listOf(uri.toString(), "42.png", "image/jpeg"), listOf(image.getString("uri"), image.getString("name"), image.getString("type")))
  }

  @Test
  fun cancelResolvesNullAndBusyOrMissingActivityRejects() {
    assertEquals("NO_ACTIVITY", pick().code)
    bridge.context.onHostResume(activity)
    val picking = pick()
    // A second pick while the first still waits rejects at once and leaves the first pending.
    assertEquals("PICKER_BUSY", pick().code)
    assertFalse(picking.isSettled)

    bridge.context.onActivityResult(activity, shadowOf(activity).nextStartedActivityForResult.requestCode, Activity.RESULT_CANCELED, null)
    assertNull(picking.await().value)
    // Cancel resolves rather than rejects, so no code is set.
    assertEquals(null, picking.code)
  }
}
