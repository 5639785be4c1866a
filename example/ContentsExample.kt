/*
 * The start: does the engine's part for one call of the plug-in, under Robolectric (the device),
 * and nothing more. example.sh writes its arguments to target/example.args and runs this class:
 * SERVER_URL ACTION JSON [FILE...]
 */
package matrix.mobile.plugin.contents

import android.app.Activity
import android.content.ClipData
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import device.MediaStoreStandIn
import java.io.File
import java.util.concurrent.TimeUnit
import matrix.mobile.config.WebViewEngineOptions
import matrix.mobile.view.core.CallbackContext
import matrix.mobile.view.core.CoreInterface
import matrix.mobile.view.core.CoreWebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ContentsExample {

    @Test
    fun run() {
        // Arguments arrive separated by NUL characters with one after the last, so dropLast(1)
        // removes the piece after that final separator and keeps SERVER_URL, ACTION, JSON and any
        // FILE paths.
        val args = File("target/example.args").readText().split('\u0000').dropLast(1)
        // Everything after the first three arguments is a file the picker will answer with.
        val files = args.drop(3).map(::File)
        // The size check comes first so that args[0] and args[1] are only read when present; a bad
        // call prints usage and returns before any setup, so the run does not fail.
        if (args.size < 3 || !args[0].startsWith("http") || files.any { !it.isFile } ||
            args[1] !in listOf("fileDownload", "filePick", "imagePick")
        ) {
            println("usage: ./example.sh SERVER_URL fileDownload|filePick|imagePick JSON [FILE...]")
            return
        }
        // Registered before the activity is built so that every ContentResolver call, from the
        // plug-in or from this class, reaches MediaStoreStandIn.
        Robolectric.setupContentProvider(MediaStoreStandIn::class.java, MediaStore.AUTHORITY)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val plugin = ContentsPlugin()
        // SERVER_URL becomes realServerUrl, the base the plug-in resolves relative download URLs
        // against, as the tests show.
        plugin.initialize(CoreInterface(activity, WebViewEngineOptions(args[0])), CoreWebView(activity))

        var outcome: String? = null
        // A null status means success; an error prints the status name and its numeric code from
        // CallbackStatusModel.
        plugin.execute(args[1], args[2], CallbackContext { status, payload ->
            outcome = if (status == null) "success: ${payload ?: ""}" else "error: ${status.status} (${status.code}): $payload"
        })

        // The device's picker answers with the given files, put in its media store, or is cancelled.
        shadowOf(activity).nextStartedActivityForResult?.let { started ->
            val picked = files.map { file ->
                val values = ContentValues().apply { put(MediaStore.MediaColumns.DISPLAY_NAME, file.name) }
                // Each file becomes a new item in the external Files collection, named by its file
                // name, and its bytes are written through the returned content URI.
                activity.contentResolver.insert(MediaStore.Files.getContentUri("external"), values)!!.also { uri ->
                    activity.contentResolver.openOutputStream(uri)!!.use { it.write(file.readBytes()) }
                }
            }
            // One file goes in data, several go in clipData in the order given, and no file leaves
            // the intent empty.
            val result = Intent().apply {
                if (picked.size == 1) data = picked[0]
                if (picked.size > 1) clipData = ClipData.newRawUri(null, picked[0]).apply {
                    picked.drop(1).forEach { addItem(ClipData.Item(it)) }
                }
            }
            println("picker: ${started.intent.action}, answered with ${picked.size} file(s)")
            // With no files the picker counts as cancelled and gets a null intent.
            val resultCode = if (picked.isEmpty()) Activity.RESULT_CANCELED else Activity.RESULT_OK
            plugin.onActivityResult(started.requestCode, resultCode, result.takeIf { picked.isNotEmpty() })
        }

        // Idling the main looper runs the work the plug-in posted to it; the loop ends at the
        // first outcome or after 60 seconds.
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(60)
        while (outcome == null && System.nanoTime() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // One more pause and idle after the outcome lets work queued around the callback run
        // before the toast and viewer are read.
        Thread.sleep(100)
        shadowOf(Looper.getMainLooper()).idle()
        println(outcome ?: "no answer within 60 s")

        ShadowToast.getTextOfLatestToast()?.let { println("toast: $it") }
        // Only a start with ACTION_VIEW is reported as the viewer.
        shadowOf(activity).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW }
            ?.let { println("viewer: ${it.action} ${it.data} ${it.type}") }
        // With no projection MediaStoreStandIn returns _ID, DISPLAY_NAME, SIZE and MIME_TYPE, so
        // columns 0, 1 and 2 are id, name and byte count.
        activity.contentResolver.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, null, null, null, null)!!.use {
            while (it.moveToNext()) {
                val uri = Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, it.getString(0))
                println("saved: ${it.getString(1)} as MediaStore item $uri, ${it.getLong(2)} bytes")
            }
        }
    }
}
