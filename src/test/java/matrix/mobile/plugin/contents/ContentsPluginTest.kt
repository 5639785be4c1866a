/*
 * Robolectric tests that drive ContentsPlugin as the engine does. setUp registers
 * MediaStoreStandIn, starts a MockWebServer and initializes the plug-in with the server's /app/
 * URL as its base. Each test calls start or execute with an action name and JSON arguments; every
 * callback lands in the outcomes queue, and next idles the main looper until one arrives. Picker
 * tests answer the activity Robolectric recorded through answerPicker, which feeds
 * onActivityResult. Saved downloads are read back from the Downloads collection, and picked files
 * are first put into the media store by mediaItem.
 */
package matrix.mobile.plugin.contents

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.ClipData
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.util.Base64
import device.MediaStoreStandIn
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import matrix.mobile.config.WebViewEngineOptions
import matrix.mobile.view.core.CallbackContext
import matrix.mobile.view.core.CoreInterface
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast

/** Runs the plug-in as the engine does: initialize, execute, then the results it hands back. */
@RunWith(RobolectricTestRunner::class)
class ContentsPluginTest {
    /**
     * The status is the status name, null on success, so a whole callback can be compared with
     * assertEquals through data-class equality.
     */
    private data class Outcome(val status: String?, val payload: Any?)

    private val server = MockWebServer()
    /**
     * Callbacks queue up in call order and next takes the oldest, so each test must consume
     * exactly one outcome per call it starts.
     */
    private val outcomes = LinkedBlockingQueue<Outcome>()
    private val plugin = ContentsPlugin()
    /**
     * Built in setUp, after the media provider is registered, so that its resolver reaches
     * MediaStoreStandIn.
     */
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        Robolectric.setupContentProvider(MediaStoreStandIn::class.java, MediaStore.AUTHORITY)
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        server.start()
        // The base ends in /app/, so a relative "x.bin" is fetched as /app/x.bin. No web view is
        // passed.
        plugin.initialize(CoreInterface(activity, WebViewEngineOptions(server.url("/app/").toString())), null)
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * Returns as soon as execute does, without waiting for a callback, so a test can answer a
     * picker before calling next.
     */
    private fun start(action: String, args: String) =
        plugin.execute(action, args, CallbackContext { status, payload -> outcomes.add(Outcome(status?.status, payload)) })

    /**
     * Polls for up to 20 seconds, idling the main looper every 5 ms; after an outcome arrives, a
     * 50 ms pause and one more idle let trailing work such as a toast run before it is read. With
     * nothing queued it throws AssertionError rather than returning null.
     */
    private fun next(): Outcome {
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(20)
        while (outcomes.isEmpty() && System.nanoTime() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        Thread.sleep(50)
        shadowOf(Looper.getMainLooper()).idle()
        return outcomes.poll() ?: throw AssertionError("no callback")
    }

    /**
     * For actions that answer without a picker: start, then wait for the one callback.
     */
    private fun execute(action: String, args: String): Outcome = start(action, args).let { next() }

    /**
     * Maps each item's display name to its bytes; column 0 is the id and column 1 the name in
     * MediaStoreStandIn's default projection, and a name met twice keeps the later item.
     */
    private fun downloads(): Map<String, ByteArray> = buildMap {
        val collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI
        activity.contentResolver.query(collection, null, null, null, null)!!.use {
            while (it.moveToNext()) {
                val item = Uri.withAppendedPath(collection, it.getString(0))
                put(it.getString(1), activity.contentResolver.openInputStream(item)!!.use { s -> s.readBytes() })
            }
        }
    }

    private fun mediaItem(name: String, bytes: ByteArray): Uri {
        val values = ContentValues().apply { put(MediaStore.MediaColumns.DISPLAY_NAME, name) }
        return activity.contentResolver.insert(MediaStore.Files.getContentUri("external"), values)!!.also { uri ->
            activity.contentResolver.openOutputStream(uri)!!.use { it.write(bytes) }
        }
    }

    /**
     * Takes the next recorded start-for-result off Robolectric's list, so the plug-in gets back
     * the request code it used; tests that only inspect the request call peek first, which leaves
     * it in place.
     */
    private fun answerPicker(resultCode: Int, intent: Intent?) {
        val started = shadowOf(activity).nextStartedActivityForResult
        plugin.onActivityResult(started.requestCode, resultCode, intent)
    }

    @Test
    fun getDownloadSavesTheBodyIntoMediaStoreDownloads() {
        server.enqueue(MockResponse().setBody("quarterly report"))

        // The query holds "==", "&" separators and a bare key, so the assertions check that every
        // parameter reaches the server unchanged, with the bare "draft" arriving as an empty
        // value.
        val outcome = execute("fileDownload", """{"url": "/files/report.txt?year=2026&q=all&key=YWJjZA==&draft", "requestType": "GET"}""")

        // A successful download calls back with no payload.
        assertEquals(Outcome(null, null), outcome)
        val url = server.takeRequest().requestUrl
        // A leading slash does not reset to the server root: "/files/report.txt" lands under
        // /app/.
        assertEquals("/app/files/report.txt", url.encodedPath())
        assertEquals(listOf("2026", "all", "YWJjZA==", ""), listOf("year", "q", "key", "draft").map { url.queryParameter(it) })
        // The item is named from the last path segment, without the query.
        assertEquals("quarterly report", String(downloads()["report.txt"]!!))
    }

    @Test
    fun getDownloadNamesTheFileFromFileNameThenContentDispositionThenUrlPath() {
        // The plug-in never uses this Content-Disposition name, because the call below gives
        // fileName.
        server.enqueue(MockResponse().setBody("a").addHeader("Content-Disposition", "attachment; filename=\"ignored.txt\""))
        // The directory part of the disposed name is dropped, leaving "disposed.txt".
        server.enqueue(MockResponse().setBody("b").addHeader("Content-Disposition", "attachment; filename=\"dir/disposed.txt\""))
        server.enqueue(MockResponse().setBody("c"))
        // An absolute URL skips the /app/ base; the expected paths below show all three
        // resolutions.
        val absolute = server.url("/elsewhere/last.txt").toString()

        // requestType is accepted in lower case too.
        execute("fileDownload", """{"url": "x.bin", "requestType": "get", "fileName": "given.txt"}""")
        execute("fileDownload", """{"url": "y.bin", "requestType": "get"}""")
        execute("fileDownload", """{"url": "$absolute", "requestType": "get"}""")

        assertEquals(listOf("/app/x.bin", "/app/y.bin", "/elsewhere/last.txt"), List(3) { server.takeRequest().path })
        assertEquals(mapOf("given.txt" to "a", "disposed.txt" to "b", "last.txt" to "c"), downloads().mapValues { String(it.value) })
    }

    @Test
    fun getDownloadOverwritesAnItemOfTheSameName() {
        // The first body is longer than the second, so reading back exactly "second" also rules
        // out leftover bytes of the first.
        server.enqueue(MockResponse().setBody("first, longer version"))
        server.enqueue(MockResponse().setBody("second"))

        execute("fileDownload", """{"url": "same.txt", "requestType": "get"}""")
        execute("fileDownload", """{"url": "same.txt", "requestType": "get"}""")

        assertEquals(listOf("same.txt"), downloads().keys.toList())
        assertEquals("second", String(downloads()["same.txt"]!!))
    }

    @Test
    fun getDownloadShowsProgressToastAndViewer() {
        server.enqueue(MockResponse().setBody("{}"))
        val notifications = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // progress, notify and open are all set, so the channel, the toast and the viewer can each
        // be checked.
        val outcome = execute("fileDownload", """{"url": "data.json", "requestType": "get", "progress": true, "notify": true, "open": true}""")

        assertEquals(Outcome(null, null), outcome)
        // The channel is created, but no notification is left once the download has finished.
        assertNotNull(notifications.getNotificationChannel("fileDownloadChannel"))
        assertEquals(0, shadowOf(notifications).allNotifications.size)
        assertEquals("Download complete: data.json", ShadowToast.getTextOfLatestToast())
        val viewer = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, viewer.action)
        // The viewer gets the media-store item together with the MIME type of its .json extension.
        assertEquals("application/json", viewer.type)
        assertEquals(MediaStore.AUTHORITY, viewer.data!!.authority)
    }

    @Test
    fun getDownloadWithLegacyStorageWritesAFileServedByTheFileProvider() {
        // With legacy external storage, files are written directly: to the app's own Downloads
        // folder, or, with location, under the external storage root.
        ShadowEnvironment.setIsExternalStorageLegacy(true)
        server.enqueue(MockResponse().setBody("legacy"))
        server.enqueue(MockResponse().setBody("placed"))

        execute("fileDownload", """{"url": "old.txt", "requestType": "get", "open": true}""")
        execute("fileDownload", """{"url": "put.txt", "requestType": "get", "location": "Reports"}""")

        val downloadsDir = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
        assertEquals("legacy", File(downloadsDir, "old.txt").readText())
        assertEquals("placed", File(Environment.getExternalStorageDirectory(), "Reports/put.txt").readText())
        // On legacy storage the viewer gets a content URI from the plug-in's FileProvider, not
        // from the media store.
        assertEquals("matrix.mobile.plugin.contents.provider", shadowOf(activity).nextStartedActivity.data!!.authority)
    }

    @Test
    fun getDownloadReportsEachErrorThroughTheCallback() {
        server.enqueue(MockResponse().setResponseCode(404))

        // An HTTP error status, here 404, gives NETWORK_RESPONSE_ERROR.
        assertEquals("NETWORK_RESPONSE_ERROR", execute("fileDownload", """{"url": "gone.txt", "requestType": "get"}""").status)
        // Any requestType other than get or post is rejected.
        assertEquals("INVALID_PARAM_TYPE", execute("fileDownload", """{"url": "a.txt", "requestType": "put"}""").status)
        // Truncated JSON arguments are reported as a parse failure.
        assertEquals("JSON_PARSING_FAILED", execute("fileDownload", """{"url": """).status)
        // With the server stopped the connection itself fails, which the GET path reports with its
        // own code, unlike the 404 above.
        server.shutdown()
        assertEquals("FILE_GET_DOWNLOAD_ERROR", execute("fileDownload", """{"url": "a.txt", "requestType": "get"}""").status)
        // None of the failed calls leaves an item in Downloads.
        assertTrue(downloads().isEmpty())
    }

    @Test
    fun storagePermissionAnswerRunsTheSavedDownloadOnlyWhenAllAreGranted() {
        server.enqueue(MockResponse().setBody("one"))
        server.enqueue(MockResponse().setBody("two"))
        // This first call completes normally; the plug-in keeps its arguments for a later
        // permission answer.
        execute("fileDownload", """{"url": "kept.txt", "requestType": "get"}""")
        // The request code the plug-in uses for its storage permission request; the answers below
        // must carry it to be acted on.
        val storage = 0x2714

        // One denied permission is enough: the plug-in reports NO_PERMISSION and sends no request,
        // so the count stays at one.
        plugin.onRequestPermissionResult(storage, mapOf(Manifest.permission.WRITE_EXTERNAL_STORAGE to false, Manifest.permission.READ_EXTERNAL_STORAGE to true))
        assertEquals("NO_PERMISSION", next().status)
        assertEquals(1, server.requestCount)

        // With every permission granted, the kept.txt arguments saved above run again and fetch
        // the second response.
        plugin.onRequestPermissionResult(storage, mapOf(Manifest.permission.WRITE_EXTERNAL_STORAGE to true, Manifest.permission.READ_EXTERNAL_STORAGE to true))
        assertEquals(Outcome(null, null), next())
        assertEquals("two", String(downloads()["kept.txt"]!!))
    }

    @Test
    fun postDownloadSendsDataAndSavesTheAnswer() {
        server.enqueue(MockResponse().setBody("id,total\n1,9"))

        // The data object travels as the JSON request body.
        val outcome = execute("fileDownload", """{"url": "/reports/export", "requestType": "post", "fileName": "export.csv", "data": {"year": 2026}}""")

        assertEquals(Outcome(null, null), outcome)
        val request = server.takeRequest()
        assertEquals("POST /app/reports/export", "${request.method} ${request.path}")
        // The body is the compact JSON text of data.
        assertEquals("""{"year":2026}""", request.body.readUtf8())
        assertEquals("id,total\n1,9", String(downloads()["export.csv"]!!))
    }

    @Test
    fun postDownloadReportsEachErrorThroughTheCallback() {
        server.enqueue(MockResponse().setResponseCode(500).setBody("failure page"))

        // A POST without fileName is rejected before any request is sent; the only queued
        // response, the 500, is still there for the next call.
        assertEquals("INVALID_PARAM", execute("fileDownload", """{"url": "export", "requestType": "post", "data": {}}""").status)
        val failed = execute("fileDownload", """{"url": "export", "requestType": "post", "fileName": "e.csv", "data": {}}""")
        // The message carries the HTTP code and MockWebServer's reason phrase for 500.
        assertEquals(Outcome("NETWORK_RESPONSE_ERROR", "Network Error. code = 500, message = Server Error"), failed)
        server.shutdown()
        // A connection failure on POST gets its own code, apart from the 500 above.
        assertEquals("FILE_POST_DOWNLOAD_ERROR", execute("fileDownload", """{"url": "export", "requestType": "post", "fileName": "e.csv", "data": {}}""").status)
        assertTrue(downloads().isEmpty())
    }

    @Test
    fun filePickReturnsNameAndContentOfThePickedFile() {
        val picked = mediaItem("notes.txt", "picked content".toByteArray())

        // Type 0 answers with file contents, type 1 with URIs, as the next test shows.
        start("filePick", """{"multiselect": false, "type": 0}""")
        val request = shadowOf(activity).peekNextStartedActivityForResult().intent
        assertEquals("*/*", request.type)
        answerPicker(Activity.RESULT_OK, Intent().setData(picked))

        val file = (next().payload as JSONArray).getJSONObject(0)
        assertEquals("notes.txt", file.getString("fileName"))
        // The data URL separates header and Base64 with a comma and a space, so split(", ") yields
        // exactly two parts.
        val (header, content) = file.getString("data").split(", ")
        // The MIME type comes from the item, whose .txt extension maps to text/plain.
        assertEquals("data:text/plain;base64", header)
        assertEquals("picked content", String(Base64.decode(content, Base64.DEFAULT)))
    }

    @Test
    fun filePickAnswersUrisForSeveralFilesAndErrorsForCancelOrNoData() {
        val first = mediaItem("a.txt", byteArrayOf(1))
        val second = mediaItem("b.txt", byteArrayOf(2))

        start("filePick", """{"multiselect": true, "type": 1}""")
        // multiselect turns on EXTRA_ALLOW_MULTIPLE in the picker request.
        assertTrue(shadowOf(activity).peekNextStartedActivityForResult().intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        answerPicker(Activity.RESULT_OK, Intent().apply { clipData = ClipData.newRawUri(null, first).apply { addItem(ClipData.Item(second)) } })
        // Several picked files come back as a JSON array of their URIs, in picking order.
        assertEquals(JSONArray().put(first).put(second).toString(), next().payload.toString())
        start("filePick", """{"type": 1}""")
        // The same URI in both data and clipData is reported only once.
        answerPicker(Activity.RESULT_OK, Intent().setData(first).apply { clipData = ClipData.newRawUri(null, first) })
        assertEquals(JSONArray().put(first).toString(), next().payload.toString())

        // Empty arguments are accepted; a cancelled picker gives FILE_PICKER_CANCEL.
        start("filePick", "")
        answerPicker(Activity.RESULT_CANCELED, null)
        assertEquals("FILE_PICKER_CANCEL", next().status)
        start("filePick", "{}")
        // RESULT_OK with neither data nor clipData is a picker error, not a cancel.
        answerPicker(Activity.RESULT_OK, Intent())
        assertEquals("FILE_PICKER_ERROR", next().status)
    }

    @Test
    fun imagePickReturnsTheImageReencodedAsJpeg() {
        // An 8 by 6 bitmap filled red and saved as PNG.
        val png = java.io.ByteArrayOutputStream().also {
            Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        val picked = mediaItem("red.png", png)

        start("imagePick", """{"multiselect": false, "type": 0}""")
        // The image picker is started with ACTION_PICK_IMAGES rather than a typed content request.
        assertEquals(MediaStore.ACTION_PICK_IMAGES, shadowOf(activity).peekNextStartedActivityForResult().intent.action)
        answerPicker(Activity.RESULT_OK, Intent().setData(picked))

        val (header, content) = ((next().payload as JSONObject).getString("image")).split(", ")
        // The header keeps the item's type, image/png, even though the bytes are re-encoded.
        assertEquals("data:image/png;base64", header)
        val jpeg = Base64.decode(content, Base64.DEFAULT)
        // The first two bytes are the JPEG start-of-image marker, FF D8.
        assertArrayEquals(byteArrayOf(0xFF.toByte(), 0xD8.toByte()), jpeg.copyOf(2))
        val image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
        assertEquals(8 to 6, image.width to image.height)
        // JPEG is lossy, so the centre pixel (4, 3) is only checked to be strongly red: red above
        // 200, green below 60.
        assertTrue(Color.red(image.getPixel(4, 3)) > 200 && Color.green(image.getPixel(4, 3)) < 60)
    }

    @Test
    fun imagePickAnswersEachResultFormAndErrors() {
        val first = mediaItem("a.png", byteArrayOf(1))
        val second = mediaItem("b.png", byteArrayOf(2))
        val several = Intent().apply { clipData = ClipData.newRawUri(null, first).apply { addItem(ClipData.Item(second)) } }
        val uris = JSONArray().put(first).put(second).toString()

        start("imagePick", """{"multiselect": true, "maxcount": 3, "type": 1}""")
        // maxcount becomes EXTRA_PICK_IMAGES_MAX.
        assertEquals(3, shadowOf(activity).peekNextStartedActivityForResult().intent.getIntExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, 0))
        answerPicker(Activity.RESULT_OK, several)
        assertEquals(uris, next().payload.toString())

        start("imagePick", """{"type": 1}""")
        answerPicker(Activity.RESULT_OK, Intent().setData(first).apply { clipData = ClipData.newRawUri(null, first) })
        // A single image with type 1 comes back as an object with its URI under "image", not as an
        // array.
        assertEquals(JSONObject().put("image", first).toString(), next().payload.toString())

        start("imagePick", """{"type": 1}""")
        // A "selectedItems" list of URIs is read as well and answered as an array.
        answerPicker(Activity.RESULT_OK, Intent().putParcelableArrayListExtra("selectedItems", arrayListOf(first, second)))
        assertEquals(uris, next().payload.toString())

        start("imagePick", """{"type": 1}""")
        // An empty "selectedItems" list means nothing was chosen.
        answerPicker(Activity.RESULT_OK, Intent().putParcelableArrayListExtra("selectedItems", arrayListOf<Uri>()))
        assertEquals("IMAGE_NOT_SELECTED", next().status)
        start("imagePick", "")
        answerPicker(Activity.RESULT_CANCELED, null)
        assertEquals("IMAGE_PICKER_CANCEL", next().status)
        // Every call gave exactly one callback; none is left over.
        assertNull(outcomes.poll())
    }
}
