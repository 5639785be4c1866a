/*
 * Turns an image picker activity result into a JSON array for the plugin's callback, or throws
 * ContentsPluginException. A result with no extras goes to the plugin's default photo picker
 * handling. Otherwise each URI under the "selectedItems" extra is added either as a URI or as
 * Base64 text, according to imagePickerType.
 */
package matrix.mobile.plugin.contents

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import matrix.mobile.plugin.contents.ContentsPluginError.IMAGE_NOT_SELECTED
import matrix.mobile.plugin.contents.ContentsPluginError.IMAGE_PICKER_CANCEL
import matrix.mobile.plugin.contents.utils.ImageUtils
import org.json.JSONArray

internal class ImagePickerResultHandler(
    private val resultCode: Int,
    private val intent: Intent?,
    private val plugin: ContentsPlugin
) {
    suspend fun handle() {
        if (resultCode != Activity.RESULT_OK)
            throw ContentsPluginException(
                pluginError = IMAGE_PICKER_CANCEL
            )
        // A missing intent is also reported as IMAGE_PICKER_CANCEL, with the reason formatted into
        // its message.
        val data =
            intent ?: throw ContentsPluginException(
                pluginError = IMAGE_PICKER_CANCEL,
                message = String.format(
                    IMAGE_PICKER_CANCEL.errorMsg,
                    "intent is null"
                )
            )

        // From API 33 the typed overload is used; older releases use the untyped call.
        val uris: ArrayList<Uri>? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            data.extras?.getParcelableArrayList("selectedItems", Uri::class.java)
        } else {
            data.extras?.getParcelableArrayList("selectedItems")
        }

        // Without extras, the result comes from the default photo picker
        if (data.extras == null) {
            plugin.defaultPhotoPickerResult(data)
        } else if (uris.isNullOrEmpty())
            // If extras are present but selectedItems is absent or empty, nothing was chosen.
            throw ContentsPluginException(
                pluginError = IMAGE_NOT_SELECTED,
            )
        else {
            val jsonArray = JSONArray()
            uris.forEach {
                // Type 1 keeps the URIs; every other value, including 0, encodes the file as
                // Base64.
                when (plugin.imagePickerType) {
                    1 -> jsonArray.put(it)
                    else -> jsonArray.put(
                        ImageUtils.makeBase64FromFileUri(
                            plugin.getPluginActivity(),
                            it
                        )
                    )
                }
            }
            plugin.callbackContext?.success(jsonArray)
        }
    }
}
