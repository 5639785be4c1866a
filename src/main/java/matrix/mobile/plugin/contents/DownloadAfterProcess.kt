/*
 * Finishes a completed HTTP download. It picks a file name, writes the response body by one of
 * three storage paths chosen by API level and legacy-storage state, then handles the progress
 * notification, the toast and the final callback. The destination Uri, plus the File on the legacy
 * paths, carries from the write step into the view intent. Failures from the MediaStore insert or
 * from launching a viewer are rethrown as ContentsPluginException.
 */
package matrix.mobile.plugin.contents

import android.content.ActivityNotFoundException
import android.content.ContentUris
import android.content.ContentValues
import android.database.sqlite.SQLiteConstraintException
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

import matrix.mobile.plugin.contents.utils.StorageUtils
import matrix.mobile.utils.CommonUtils
import matrix.mobile.view.core.CallbackStatus

import okhttp3.ResponseBody

import org.apache.commons.io.IOUtils

import retrofit2.Response

/**
 * Must run inside a coroutine: the MediaStore writes are awaited, so every step after the storage
 * branch runs only once the bytes are written.
 */
internal suspend fun ContentsPlugin.downloadAfterProcess(
    scope: CoroutineScope,
    fileDownloadParams: ContentsPlugin.FileDownload,
    fileDownloadResponse: Response<ResponseBody>,
    url: String,
    notificationId: Int
) {
    // Stays null on the scoped-storage path, so getViewIntent then has only destFileUri to go on.
    var file: File? = null
    // first determine the file name to be written on the Android device
    val fileName: String =
        fileDownloadParams.fileName ?: (
            // try to extract file name from the Content-Disposition header
            try {
                // Any failure here falls to the catch: a missing header or filename part, or an
                // empty, "." or ".." result. For example, a header of attachment;
                // filename="../x/report.pdf" gives report.pdf. A filename*= part does not match
                // the prefix and is ignored.
                fileDownloadResponse.headers().get("Content-Disposition")!!
                    .split(";").first { it.trim().startsWith("filename=") }
                    .trim().removePrefix("filename=")
                    .removePrefix("\"").removeSuffix("\"")
                    .substringAfterLast('/').substringAfterLast('\\')
                    .takeIf { it.isNotEmpty() && it != "." && it != ".." }!!
            } catch (e: Exception) { // fails when the header is absent or has no usable filename, so fall back to the URL path
                // Uses the decoded last URL path segment, cut after any '/' it decodes to; a path
                // ending in "/" gives an empty name.
                fileDownloadResponse.raw().request().url().pathSegments().last().substringAfterLast('/')
            })
    // Remains null if pluginActivity has no contentResolver, because the MediaStore branch below
    // is then skipped entirely.
    var destFileUri: Uri? = null
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        // True when the app still runs under legacy external storage on API 29+, so direct File
        // access is used as on older releases.
        if (Environment.isExternalStorageLegacy()) {
            // API 29+ while legacy external storage is still in effect
            file = StorageUtils.getLegacyFile(
                pluginActivity,
                fileDownloadResponse.headers(),
                url,
                fileName,
                fileDownloadParams.location
            )
            StorageUtils.writeDownloadFile(file, fileDownloadResponse.body()!!, callbackContext)
            destFileUri = StorageUtils.getUriForFile(pluginActivity, file)
        } else {
            // API 29+ scoped storage: write through the MediaStore downloads collection
            val downloadsFileDetails = ContentValues()
            downloadsFileDetails.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
            // Used only when a new row is inserted; an existing entry keeps its own location.
            downloadsFileDetails.put(MediaStore.MediaColumns.RELATIVE_PATH, "Download/")
            pluginActivity.contentResolver?.let { resolver ->
                val collectionReadQuery =
                    MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL)
                val projectionQuery = arrayOf(
                    MediaStore.Files.FileColumns._ID,
                    MediaStore.Files.FileColumns.DISPLAY_NAME
                )
                var fileAlreadyExists = false
                var itemId: Long = 0
                // Reads the whole Downloads collection with no selection and matches names in
                // Kotlin. The first row whose display name equals fileName exactly wins.
                pluginActivity.applicationContext.contentResolver.query(
                    collectionReadQuery,
                    projectionQuery,
                    null,
                    null,
                    null
                )
                    ?.use { cursor ->
                        val idColumn =
                            cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)
                        val displayNameColumn =
                            cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)
                        while (cursor.moveToNext()) {
                            // Set on every row, so after the loop it names the matching entry only
                            // when fileAlreadyExists is true.
                            itemId = cursor.getLong(idColumn)
                            val name = cursor.getString(displayNameColumn)
                            if (fileName == name) {
                                fileAlreadyExists = true
                                break
                            }
                        }
                    }
                when (fileAlreadyExists) {
                    true -> { // replace existing file
                        destFileUri = ContentUris.withAppendedId(
                            MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL),
                            itemId
                        )
                        scope.async(Dispatchers.IO) {
                            // Mode "rwt" truncates the existing content, so a shorter download
                            // leaves none of the old file's trailing bytes.
                            resolver.openOutputStream(destFileUri!!, "rwt")
                                .use {
                                    // bytes() loads the entire body into memory before writing it.
                                    IOUtils.write(fileDownloadResponse.body()!!.bytes(), it)
                                }
                        }.await()
                    }
                    false -> { // write new file
                        try {
                            // A constraint violation on insert is rethrown with status EXCEPTION
                            // and the exception text as the message.
                            destFileUri = resolver.insert(
                                MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL),
                                downloadsFileDetails
                            )
                        } catch (e: SQLiteConstraintException) {
                            throw ContentsPluginException(
                                CallbackStatus.EXCEPTION,
                                message = e.toString()
                            )
                        }
                        // async followed by await moves the blocking write onto the IO dispatcher
                        // while this function suspends until it completes.
                        scope.async(Dispatchers.IO) {
                            resolver.openOutputStream(destFileUri!!)
                                ?.use {
                                    IOUtils.write(fileDownloadResponse.body()!!.bytes(), it)
                                }
                        }.await()
                    }
                }
            }
        }
    } else {
        // API 28 and below compatible path
        file = StorageUtils.getLegacyFile(
            pluginActivity.baseContext,
            fileDownloadResponse.headers(),
            url,
            fileName,
            fileDownloadParams.location
        )
        StorageUtils.writeDownloadFile(file, fileDownloadResponse.body()!!, callbackContext)
        destFileUri = StorageUtils.getUriForFile(pluginActivity, file)
    }
    // The progress notification is removed only when progress display was requested for this
    // download.
    if (fileDownloadParams.progress) notificationManager?.cancel(notificationId)
    // Launched on Main and not awaited, so the toast may show after the callback below has already
    // fired.
    if (fileDownloadParams.notify) scope.launch(Dispatchers.Main) {
        CommonUtils.showToast(
            String.format(
                pluginActivity.resources.getString(getResourceID("action_download_complete", "string")),
                fileName
            )
        )
    }
    if (fileDownloadParams.open) {
        // On the legacy paths the intent can use both file and destFileUri.
        val intent = StorageUtils.getViewIntent(fileName, file, destFileUri)
        try {
            pluginActivity.startActivity(intent)
            // Success is sent only after startActivity returns without throwing; the else branch
            // below reports success without opening anything.
            callbackContext?.success()
        } catch (e: ActivityNotFoundException) {
            throw ContentsPluginException(
                CallbackStatus.EXCEPTION,
                message = "Unsupported file type (Reason = ${e.localizedMessage}"
            )
        }
    } else callbackContext?.success()
}
