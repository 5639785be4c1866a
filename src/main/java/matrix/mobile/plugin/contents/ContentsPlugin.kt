/*
 * Serves three actions from the web layer of a Matrix Mobile plugin host: downloading a file over
 * GET or POST, picking documents through the storage access framework, and picking images with the
 * photo picker. execute parses the JSON arguments with Gson, keeps the caller's CallbackContext,
 * and starts the matching flow. Downloads may first pass a legacy storage permission check and can
 * show a per-download progress notification. Picker results come back through onActivityResult and
 * are handled on the IO dispatcher. Every failure is reported through handleException to the most
 * recently stored callback.
 */
package matrix.mobile.plugin.contents

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.NotificationCompat
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.onCompletion
import matrix.mobile.base.plugin.MatrixMobilePlugin
import matrix.mobile.plugin.contents.retrofit.ContentsRetrofitModule
import matrix.mobile.plugin.contents.utils.ImageUtils
import matrix.mobile.utils.launchSafety
import matrix.mobile.utils.WLog
import matrix.mobile.view.core.CallbackContext
import matrix.mobile.view.core.CallbackStatus
import matrix.mobile.view.core.CoreInterface
import matrix.mobile.view.core.CoreWebView
import matrix.mobile.view.core.PermissionHelper
import okhttp3.ResponseBody
import org.json.JSONArray
import org.json.JSONObject
import retrofit2.Response

internal open class ContentsPlugin : MatrixMobilePlugin() {

    /**
     * Built on first access from engineOptions, so only the POST download path creates the
     * Retrofit module.
     */
    internal val retrofitModule: ContentsRetrofitModule by lazy {
        ContentsRetrofitModule(engineOptions)
    }

    /**
     * Overwritten by each execute call, so when calls overlap, results and errors of an earlier
     * call go to the newest caller's callback.
     */
    internal var callbackContext: CallbackContext? = null
    /**
     * Output mode for picked images: 0 makes defaultPhotoPickerResult answer with Base64 strings,
     * and any other value makes it answer with content URIs.
     */
    internal var imagePickerType: Int = 0
    internal var filePickerType: Int = 1
    /**
     * Stays null if initialize ran without an activity; every use is a safe call, so notifications
     * are then silently skipped.
     */
    internal var notificationManager: NotificationManager? = null
    /**
     * Source of notification ids. Each download takes the next value, starting at 1, so concurrent
     * downloads keep separate notifications.
     */
    private val mChannelSequence = AtomicInteger()
    /**
     * Options of the last download request, kept so onRequestPermissionResult can resume the
     * download once storage access is granted.
     */
    private var fileDownload: FileDownload? = null

    override fun initialize(wCoreInterface: CoreInterface?, coreWebView: CoreWebView?) {
        super.initialize(wCoreInterface, coreWebView)

        // The manager is fetched only once and is then reused across later initialize calls.
        if (notificationManager == null) {
            notificationManager = wCoreInterface?.activity?.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
        }
    }

    override fun execute(action: String, rawArgs: String, callbackContext: CallbackContext): Boolean {

        // Stored before parsing so that parse errors already have a callback to report to.
        this.callbackContext = callbackContext

        when (action) {
            Action.FILE_DOWNLOAD -> {
                // runCatching wraps only the JSON parsing, so exceptions thrown later by the
                // download or picker code leave execute uncaught.
                val fileDownload = runCatching {
                    Gson().fromJson(rawArgs, FileDownload::class.java)
                }
                if (fileDownload.isSuccess) {
                    val value = fileDownload.getOrNull()
                    this.fileDownload = value

                    value?.run {
                        // Lowercased so that "GET" or "Post" still match the constants in
                        // doFileDownload.
                        requestType = requestType?.lowercase()
                        if (value.url != null) {
                            // From API 30 on, no legacy storage permission is checked; below that,
                            // both read and write access must be granted first.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                doFileDownload(value)
                            } else {
                                checkLegacyPermission(
                                    onGranted = {
                                        doFileDownload(value)
                                    },
                                    onDenied = {
                                        requestPermissions(
                                            this@ContentsPlugin,
                                            REQUEST_CODE_PERMISSION_STORAGE,
                                            arrayOf(
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                                Manifest.permission.READ_EXTERNAL_STORAGE
                                            )
                                        )
                                    })
                            }
                        }
                    } ?: handleException(ContentsPluginException(CallbackStatus.INVALID_PARAM))
                }
                fileDownload.exceptionOrNull()?.also { throwable ->
                    handleException(
                        ContentsPluginException(
                            callbackStatus = CallbackStatus.JSON_PARSING_FAILED,
                            message = CallbackStatus.JSON_PARSING_FAILED.errorMsg + " (Reason = ${throwable.localizedMessage}"
                        )
                    )
                }
            }
            Action.FILE_PICK -> {
                val filePicker = runCatching {
                    Gson().fromJson(rawArgs, FilePicker::class.java)
                }
                if (filePicker.isSuccess) {
                    // A null result from Gson reaches startFilePicker, which then uses single
                    // selection and picker type 1.
                    startFilePicker(filePicker.getOrNull())
                }
                filePicker.exceptionOrNull()?.also { exception ->
                    handleException(
                        ContentsPluginException(
                            callbackStatus = CallbackStatus.JSON_PARSING_FAILED,
                            message = CallbackStatus.JSON_PARSING_FAILED.errorMsg + " (Reason = ${exception.localizedMessage}"
                        )
                    )
                }
            }
            Action.IMAGE_PICK -> {
                val imagePicker = runCatching {
                    Gson().fromJson(rawArgs, ImagePicker::class.java)
                }

                if (imagePicker.isSuccess) {
                    // Gson returns null for empty input, and startPhotoPicker then falls back to
                    // its defaults.
                    startPhotoPicker(imagePicker.getOrNull())
                }

                imagePicker.exceptionOrNull()?.also { exception ->
                    handleException(
                        ContentsPluginException(
                            callbackStatus = CallbackStatus.JSON_PARSING_FAILED,
                            message = CallbackStatus.JSON_PARSING_FAILED.errorMsg + " (Reason = ${exception.localizedMessage}"
                        )
                    )
                }
            }
        }

        // Returns true for every action string; one that matches no branch is accepted and gets no
        // callback.
        return true
    }

    /**
     *  request fileDownload with type (get or post)
     *
     *  @param fileDownload file download options
     */
    private fun doFileDownload(fileDownload: FileDownload) {
        // Compares against the lowercased value. A missing or unknown type, including null, ends
        // up as INVALID_PARAM_TYPE.
        when (fileDownload.requestType) {
            FILE_DOWNLOAD_GET -> {
                fileGetDownload(fileDownload)
            }
            FILE_DOWNLOAD_POST -> {
                // The || short-circuits, so without a file name no POST request is started. A null
                // return from launchSafety is also reported as INVALID_PARAM.
                if (fileDownload.fileName == null || filePostDownload(fileDownload) == null) {
                    handleException(ContentsPluginException(CallbackStatus.INVALID_PARAM))
                }
            }
            else -> {
                handleException(
                    ContentsPluginException(
                        callbackStatus = CallbackStatus.INVALID_PARAM_TYPE,
                        message = "File Download Type Invalid"
                    )
                )
            }
        }
    }


    private fun fileGetDownload(fileDownload: FileDownload) = matrixMobileScope.launchSafety(
        block = {
            val channelSequence = mChannelSequence.incrementAndGet()
            if (fileDownload.progress) {
                val mBuilder = NotificationCompat.Builder(pluginActivity)
                // Ongoing and alert-once keep the notification in place without re-alerting as
                // progress updates arrive. It starts as a determinate bar at 0 of 100.
                mBuilder.setOngoing(true)
                    .setOnlyAlertOnce(true)
                    .setAutoCancel(true)
                    .setContentTitle(
                        pluginActivity.resources.getString(
                            getResourceID(
                                "action_download", "string"
                            )
                        )
                    )
                    .setContentText(fileDownload.fileName)
                    .setSmallIcon(getResourceID("misc_download", "drawable"))
                    .setProgress(100, 0, false)
                // Notification channels exist only from API 26 on. Creating the same channel id
                // again on later downloads leaves a single channel.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val channel = NotificationChannel(
                        NOTIFICATION_CHANNEL_ID,
                        "File Download",
                        NotificationManager.IMPORTANCE_LOW
                    )
                    channel.enableVibration(false)
                    channel.enableLights(false)
                    notificationManager?.createNotificationChannel(channel)
                    mBuilder.setChannelId(NOTIFICATION_CHANNEL_ID)
                }
                notificationManager?.notify(channelSequence, mBuilder.build())
            }
            val paramMap: HashMap<String, String> = hashMapOf()

            val serverUrl = fileDownload.url?.takeIf {
                // An absolute URL, http or https, is used as it is. Otherwise the leading slash is
                // dropped and the path is joined to realServerUrl, so "/files/a.pdf" becomes
                // realServerUrl + "files/a.pdf".
                it.startsWith("http")
            } ?: run {
                engineOptions.realServerUrl + fileDownload.url?.removePrefix("/")
            }

            launch(Dispatchers.IO) {
                // Runs as a child coroutine on the IO dispatcher with an empty parameter map,
                // passing the notification id so that FileGetDownloadAction can update or cancel
                // it.
                fileGetDownloadTask(serverUrl, fileDownload, this@ContentsPlugin, paramMap, channelSequence)
            }
        }
    ) {
        handleException(it)
    }

    /**
     * Error path for GET downloads: the notification is removed only if one was shown, and then
     * the error is sent to the callback.
     */
    fun handleExceptionForFileDownloadGet(
        isProgress: Boolean,
        channelSequence: Int,
        pluginException: ContentsPluginException
    ) {
        cancelNotification(isProgress, channelSequence)
        handleException(pluginException)
    }

    private fun cancelNotification(isProgress: Boolean, channelSequence: Int) {
        if (isProgress) {
            notificationManager?.cancel(channelSequence)
        }
    }

    /**
     * Unlike the GET path, the whole block runs on Dispatchers.IO, and the notification has no
     * progress bar.
     */
    private fun filePostDownload(fileDownload: FileDownload) = matrixMobileScope.launchSafety(
        dispatcher = Dispatchers.IO,
        block = {
            val channelSequence = mChannelSequence.incrementAndGet()
            if (fileDownload.progress) {
                val mBuilder = NotificationCompat.Builder(pluginActivity)
                mBuilder.setOngoing(true)
                    .setOnlyAlertOnce(true)
                    .setAutoCancel(true)
                    .setContentTitle(
                        pluginActivity.resources.getString(
                            getResourceID("action_download", "string")
                        )
                    )
                    .setContentText(fileDownload.fileName)
                    .setSmallIcon(getResourceID("misc_download", "drawable"))
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val channel = NotificationChannel(
                        NOTIFICATION_CHANNEL_ID,
                        "File Download",
                        NotificationManager.IMPORTANCE_LOW
                    )
                    channel.enableVibration(false)
                    channel.enableLights(false)
                    notificationManager?.createNotificationChannel(channel)
                    mBuilder.setChannelId(NOTIFICATION_CHANNEL_ID)
                }

                // The same channelSequence is handed to the catch, completion and collect handlers
                // so they can clear or update this notification.
                notificationManager?.notify(channelSequence, mBuilder.build())
            }
            // CALL POST REQUEST

            retrofitModule.fileDownloadPost(
                fileDownload.url?.removePrefix("/")!!,
                fileDownload.data.toString()
            ).catch(
                FilePostDownloadCatchHandler(this@ContentsPlugin, channelSequence)
            ).onCompletion(
                FilePostDownloadCompletionHandler(this@ContentsPlugin, channelSequence)
            ).collect(
                FilePostDownloadCollector(this@ContentsPlugin, fileDownload, channelSequence)
            )
        }
    ) {
        handleException(it)
    }

    /**
     * exception handling for file download post
     *
     * @param channelSequence notification id
     * @param pluginException plugin exception class
     */
    fun handleExceptionForFileDownloadPost(
        channelSequence: Int,
        pluginException: ContentsPluginException
    ) {
        // Cancels without checking progress; cancelling an id that was never posted does nothing.
        notificationManager?.cancel(channelSequence)
        handleException(pluginException)
    }

    /**
     * Moves to the IO dispatcher and delegates to downloadAfterProcessTask, with the response and
     * the notification id of the download in progress.
     */
    suspend fun downloadAfterProcess(
        requestUrl: String,
        response: Response<ResponseBody>,
        fileDownload: FileDownload,
        channelSequence: Int
    ) = withContext(Dispatchers.IO) {
        // The call inside the task passes five arguments with the scope first, so it resolves to a
        // different downloadAfterProcess than this four-argument function and does not recurse.
        downloadAfterProcessTask(fileDownload, response, this@ContentsPlugin, requestUrl, channelSequence)
    }

    private suspend fun fileGetDownloadTask(
        url: String,
        fileDownload: FileDownload,
        plugin: ContentsPlugin,
        paramMap: HashMap<String, String>,
        channelSequence: Int
    ) = FileGetDownloadAction(url, fileDownload, plugin, paramMap, channelSequence).execute()

    private suspend fun CoroutineScope.downloadAfterProcessTask(
        fileDownload: FileDownload,
        response: Response<ResponseBody>,
        plugin: ContentsPlugin,
        requestUrl: String,
        channelSequence: Int
    ) = plugin.downloadAfterProcess(this, fileDownload, response, requestUrl, channelSequence)

    /**
     * Both result handlers get the plugin itself so they can read the picker type and answer
     * through the stored callback.
     */
    private suspend fun onActivityResultFilePick(resultCode: Int, intent: Intent?, plugin: ContentsPlugin) =
        FilePickerResultHandler(resultCode, intent, plugin).handle()

    private suspend fun onActivityResultImagePick(resultCode: Int, intent: Intent?, plugin: ContentsPlugin) =
        ImagePickerResultHandler(resultCode, intent, plugin).handle()

    private fun startFilePicker(options: FilePicker?) {
        try {
            // With DIRECTORY_DOWNLOADS appended, this points at the Download folder of primary
            // external storage and serves only as the picker's starting location.
            val uri =
                Uri.parse(DEFAULT_CONTENT_URI_STR + Environment.DIRECTORY_DOWNLOADS)

            val multiSelect = options?.multiselect ?: false
            // Picker type defaults to 1 when the option or the whole options object is missing.
            this@ContentsPlugin.filePickerType = options?.type ?: 1

            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                // Any MIME type may be picked; CATEGORY_OPENABLE limits the choice to documents
                // that can be opened as a stream.
                type = "*/*"
                flags = Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiSelect)
            }

            // When no app handles ACTION_OPEN_DOCUMENT, the same intent is retried as
            // ACTION_GET_CONTENT, keeping its type and extras.
            if (intent.resolveActivity(pluginActivity.packageManager) == null) {
                intent.action = Intent.ACTION_GET_CONTENT
            }

            // EXTRA_INITIAL_URI is honored only from API 26 on, so older devices open the picker
            // at its own default location.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri)
            }
            this@ContentsPlugin.matrixMobileCore.startActivityForResult(
                this@ContentsPlugin,
                intent,
                PARAM_SAF_FILE_PICKER
            )
        } catch (e: Exception) {
            // Every failure is rethrown as a plugin exception with UNKNOWN status. No runCatching
            // covers this call in execute, so it propagates to execute's caller.
            throw ContentsPluginException(callbackStatus = CallbackStatus.UNKNOWN, message = e.toString())
        }
    }

    private fun startPhotoPicker(options: ImagePicker?) {
        // Defaults to 0, so a missing type or missing options yields Base64 results.
        imagePickerType = options?.type ?: 0

        // A null options object or a false or missing multiselect falls to the single-image
        // branch.
        val intent = when (options?.multiselect) {
            true -> {
                // A positive maxcount caps the selection, for example 5 allows at most five
                // images; 0 or the default -1 leaves the platform's own limit in place.
                val pickMultipleVisualMedia = if (options.maxcount > 0) {
                    ActivityResultContracts.PickMultipleVisualMedia(options.maxcount)
                } else {
                    ActivityResultContracts.PickMultipleVisualMedia()
                }
                pickMultipleVisualMedia
                    .createIntent(
                        this@ContentsPlugin.pluginContext,
                        PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                    )
            }
            else -> {
                ActivityResultContracts.PickVisualMedia()
                    .createIntent(
                        this@ContentsPlugin.pluginContext,
                        PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                    )
            }
        }

        // Both picker kinds use PARAM_SAF_IMAGE_PICKER, so onActivityResult routes them to the
        // same image result handler.
        startActivityForResult(this@ContentsPlugin, intent, PARAM_SAF_IMAGE_PICKER)
    }

    suspend fun defaultPhotoPickerResult(it: Intent) {
        // A result carrying neither clip data nor a single data URI is treated as a cancelled pick
        // and reported as IMAGE_PICKER_CANCEL.
        if (it.clipData == null && it.data == null) {
            throw ContentsPluginException(
                pluginError = ContentsPluginError.IMAGE_PICKER_CANCEL
            )
        }
        // Multiple selection replies with an array that holds one entry per item, either Base64 or
        // a URI. A lone item that also comes as data is answered only by the single branch below.
        it.clipData?.takeIf { clip -> it.data == null || clip.itemCount > 1 }?.let {
            val resultObjectArray = JSONArray()

            for (i in 0 until it.itemCount) {
                // For example, three images picked with type 0 give an array of three Base64
                // strings in selection order; any other type puts the three URIs instead.
                if (imagePickerType == 0) {
                    val uri = it.getItemAt(i).uri
                    val encodedImage = ImageUtils.makeBase64FromFileUri(pluginActivity, uri)
                    resultObjectArray.put(encodedImage)
                } else {
                    resultObjectArray.put(it.getItemAt(i).uri)
                }
            }
            callbackContext?.success(resultObjectArray)
            // The return keeps a multi-item result from also being answered by the single-item
            // branch below.
            return
        }

        it.data?.let {
            if (imagePickerType != 0) {
                // A single pick is wrapped in an object under the key "image", unlike the bare
                // array returned for multiple picks.
                callbackContext?.success(JSONObject().put("image", it))
            } else {
                val encodedImage = ImageUtils.makeBase64FromFileUri(pluginActivity, it)
                callbackContext?.success(JSONObject().put("image", encodedImage))
            }
        }
    }

    /**
     * Plugin exceptions keep their own status and message. Any other throwable is printed and
     * reported as UNKNOWN with its toString text.
     */
    private fun handleException(cause: Throwable) {
        when (cause) {
            is ContentsPluginException -> {
                callbackContext?.error(cause.statusModel, cause.errorMessage())
            }
            else -> {
                cause.printStackTrace()
                callbackContext?.error(CallbackStatus.UNKNOWN, cause.toString())
            }
        }
    }

    private fun checkLegacyPermission(onGranted : () -> Unit, onDenied: () -> Unit) {
        // Both read and write access must already be held; if either is missing, onDenied runs and
        // a new request for both is made.
        if (PermissionHelper.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
            PermissionHelper.hasPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            onGranted()
        } else {
            onDenied()
        }
    }

    override fun onRequestPermissionResult(requestCode: Int, permissions: Map<String, Boolean>) {

        when(requestCode) {
            REQUEST_CODE_PERMISSION_STORAGE -> {
                // Becomes true when, on API 23 and up, any of the requested permissions has no
                // rationale to show, as happens after the user has chosen not to be asked again.
                var forceToSetting = false
                // A single denied entry is enough to fail the whole request.
                val hasNoPermission = permissions.values.any { it.not() }
                if (hasNoPermission) {
                    permissions.keys.forEach { permission ->
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (!pluginActivity.shouldShowRequestPermissionRationale(permission)) {
                                forceToSetting = true
                            }
                        }
                    }

                    // The two messages differ only in the "(rationale)" marker, which tells the
                    // web side that asking again may not show a dialog.
                    val errorMessage = when (forceToSetting) {
                        true -> {
                            "external storage permission denied. (rationale) "
                        }
                        else -> {
                            "external storage permission denied. "
                        }
                    }
                    WLog.d("[ContentsPlugin] permission denied: $errorMessage")
                    callbackContext?.error(CallbackStatus.NO_PERMISSION, errorMessage)
                } else {
                    // On full grant, the stored options are downloaded; if none were stored,
                    // nothing happens and no callback is sent.
                    fileDownload?.also {
                        doFileDownload(it)
                    }
                }
            }
            else -> {
                // Other request codes are passed to the base plugin, unlike onActivityResult,
                // which ignores codes it does not know.
                super.onRequestPermissionResult(requestCode, permissions)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {

        when (requestCode) {
            PARAM_SAF_FILE_PICKER -> {
                // Picker results are processed off the main thread, and any failure, including a
                // cancel thrown by the handler, goes to handleException.
                matrixMobileScope.launchSafety(
                    dispatcher = Dispatchers.IO,
                    block = {
                        onActivityResultFilePick(resultCode, intent, this@ContentsPlugin)
                    }
                ) {
                    handleException(it)
                }
            }
            PARAM_SAF_IMAGE_PICKER -> {
                matrixMobileScope.launchSafety(
                    dispatcher = Dispatchers.IO,
                    block = {
                        onActivityResultImagePick(resultCode, intent, this@ContentsPlugin)
                    }
                ) {
                    handleException(it)
                }
            }
        }

    }

    companion object {
        internal const val TAG = "ContentsPlugin"

        /**
         * The two activity request codes differ so that onActivityResult can tell file picks from
         * image picks.
         */
        private const val PARAM_SAF_FILE_PICKER = 40001
        private const val PARAM_SAF_IMAGE_PICKER = 40011
        private const val NOTIFICATION_CHANNEL_ID = "fileDownloadChannel"
        private const val DEFAULT_CONTENT_URI_STR = "content://com.android.externalstorage.documents/document/primary:"

        /**
         * Equals 10004 in decimal; it matches only permission results started by the FILE_DOWNLOAD
         * action.
         */
        private const val REQUEST_CODE_PERMISSION_STORAGE = 0x2714

        /**
         * The lowercase forms are compared after execute lowercases requestType.
         */
        private const val FILE_DOWNLOAD_GET = "get"
        private const val FILE_DOWNLOAD_POST = "post"

        object Action {
            /**
             * The action names that execute matches on, given as the action string by the web
             * caller.
             */
            const val FILE_DOWNLOAD = "fileDownload"
            const val IMAGE_PICK = "imagePick"
            const val FILE_PICK = "filePick"
        }
    }

    /**
     * Parsed from filePick arguments; startFilePicker reads only multiselect and type.
     */
    data class FilePicker(
        @SerializedName("multiselect") val multiselect: Boolean = false,
        @SerializedName("extension") val extension: String = "",
        @SerializedName("start") val start: String? = "",
        @SerializedName("type") val type: Int?,// chooser type
        @SerializedName("maxcount") val maxcount: Int = -1
    )

    /**
     * Parsed from imagePick arguments; startPhotoPicker reads multiselect, maxcount and type.
     */
    data class ImagePicker(
        @SerializedName("multiselect") val multiselect: Boolean = false,
        @SerializedName("maxcount") val maxcount: Int = -1,
        @SerializedName("camera") val camera: Boolean = false,
        @SerializedName("cameraOptions") val cameraOption: String,
        @SerializedName("type") val type: Int?,// chooser type
        @SerializedName("galleryFolder") val galleryFolder: Int?// DCIM = 0, PICTURES = 1, DOWNLOADS = 2
    )

    /**
     * GalleryFolderType
     * - Specifies the folder type of the image.
     *
     * @see [DCIM] : The image file location DCIM
     * @see [PICTURES] : The image file location Pictures
     * @see [DOWNLOADS] : The image file location Downloads
     */
    enum class GalleryFolderType {
        /**
         * Ordinals 0 to 2 match the integer codes used for galleryFolder.
         */
        DCIM, PICTURES, DOWNLOADS
    }

    /**
     * FileDownload
     * - 파일 다운로드 파라미터
     * - Parameters required for file download.
     *
     * @param url File download URL.
     * @param location Where the imported files will be saved on the device.
     * @param progress Whether to show a progress bar for file exports.
     * @param open After the file is imported, the file is automatically opened.
     * @param notify Whether to send notifications after file is retrieved and saved.
     * @param requestType Data type to download file. (get, post).
     * @param data Request body used for post request (for user implementation)
     * @param dataType The data type to be set for URL request.
     * @param fileName Specify the file name. If post, required.
     */
    data class FileDownload(
        @SerializedName("url") val url: String?,
        @SerializedName("location") val location: String?,
        @SerializedName("progress") val progress: Boolean = false,
        @SerializedName("open") val open: Boolean = false,
        @SerializedName("notify") val notify: Boolean = false,
        @SerializedName("requestType") var requestType: String? = FILE_DOWNLOAD_GET,
        @SerializedName("data") val data: JsonObject,
        @SerializedName("dataType") val dataType: String?,
        @SerializedName("fileName") val fileName: String?
    )
}
