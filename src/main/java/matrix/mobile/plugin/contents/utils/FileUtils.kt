/*
 * Turns a content URI into a JSON object holding its display name and a Base64 data URL. The bytes
 * and the name are read on the IO dispatcher and the encoding runs on Default. The whole file is
 * held in memory.
 */
package matrix.mobile.plugin.contents.utils

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Base64
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object FileUtils {

    suspend fun contentUriToBase64(context: Context, uri: Uri): JSONObject {
        val buffer = 1024 * 4

        var byteArrayOutputStream: ByteArrayOutputStream? = null
        var fileName = ""

        withContext(Dispatchers.IO) {
            val inputStream = context.contentResolver.openInputStream(uri)
            byteArrayOutputStream = ByteArrayOutputStream()
            val data = ByteArray(buffer)
            var count = 0
            // A missing stream counts as end of data
            while ((inputStream?.read(data).also { result ->
                    count = result ?: 0
                } ?: -1) != -1
            ) {
                // count is the length of the last read, so only the fresh bytes from the 4 KB
                // buffer are copied.
                byteArrayOutputStream?.write(data, 0, count)
            }
            inputStream?.close()

            byteArrayOutputStream?.close()

            // fileName stays empty when the query yields no cursor or no rows.
            // getColumnIndexOrThrow throws if the display name column is absent.
            context.contentResolver.query(uri, null, null, null, null)?.use { returnCursor ->
                if (returnCursor.moveToFirst())
                    fileName = returnCursor.getString(returnCursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME))
            }
        }


        val encodedStr = withContext(Dispatchers.Default) {
            Base64.encodeToString(
                byteArrayOutputStream?.toByteArray(),
                Base64.NO_WRAP
            )
        }
        val mimeType = context.contentResolver.getType(uri)

        return JSONObject().apply {
            put("fileName", fileName)
            // The result has the form data:<mime>;base64, <payload>. A null mime type from getType
            // is written as the text null.
            put("data", "data:${mimeType};base64, ${encodedStr.trim()}")
        }
    }

}
