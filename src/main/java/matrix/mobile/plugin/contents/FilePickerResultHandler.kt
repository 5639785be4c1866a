/*
 * Turns a file picker activity result into a JSON array sent to the plugin's callback, or throws
 * ContentsPluginException. handle checks the result code and the intent, then reads multiple
 * selections from clipData before falling back to a single data URI. Each URI goes into the array
 * either as Base64 text or as the URI itself, depending on the plugin's filePickerType.
 */
package matrix.mobile.plugin.contents

import android.app.Activity
import android.content.Intent
import matrix.mobile.plugin.contents.ContentsPluginError.FILE_PICKER_CANCEL
import matrix.mobile.plugin.contents.ContentsPluginError.FILE_PICKER_ERROR
import matrix.mobile.plugin.contents.utils.FileUtils
import org.json.JSONArray

internal class FilePickerResultHandler(
    private val resultCode: Int,
    private val intent: Intent?,
    private val plugin: ContentsPlugin
) {

    suspend fun handle() {
        // Any result other than RESULT_OK, including a cancel, is reported as FILE_PICKER_CANCEL
        // with no message, so errorMessage falls back to that error's text.
        if (resultCode != Activity.RESULT_OK)
            throw ContentsPluginException(
                pluginError = FILE_PICKER_CANCEL
            )
        val data =
            intent ?: throw ContentsPluginException(
                pluginError = FILE_PICKER_ERROR,
                message = String.format(
                    FILE_PICKER_ERROR.errorMsg,
                    "intent is null"
                )
            )

        // At least one source is required; the message fills FILE_PICKER_ERROR's format string
        // with the reason.
        if (data.clipData == null && data.data == null)
            throw ContentsPluginException(
                pluginError = FILE_PICKER_ERROR,
                message = String.format(
                    FILE_PICKER_ERROR.errorMsg,
                    "clipData && file uri is null"
                )
            )

        data.clipData?.let {
            val jsonArray = JSONArray()
            for (i in 0 until it.itemCount) {
                val uri = it.getItemAt(i).uri
                // Type 0 encodes each item as Base64 through the plugin activity; any other value
                // puts the URI object itself.
                when (plugin.filePickerType) {
                    0 -> jsonArray.put(FileUtils.contentUriToBase64(plugin.getPluginActivity(), uri))
                    else -> jsonArray.put(uri)
                }

            }
            // If callbackContext is null, the collected result is not delivered anywhere. A data
            // uri that comes with clipData is one of its items, so it is not answered again.
            plugin.callbackContext?.success(jsonArray)
            return
        }

        data.data?.let {
            val jsonArray = JSONArray()
            when(plugin.filePickerType){
                0 -> jsonArray.put(FileUtils.contentUriToBase64(plugin.getPluginActivity(), it))
                else -> jsonArray.put(it)
            }
            plugin.callbackContext?.success(jsonArray)
        }
    }

}
