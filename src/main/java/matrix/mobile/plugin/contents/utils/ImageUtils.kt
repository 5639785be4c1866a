package matrix.mobile.plugin.contents.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

object ImageUtils {

    /**
     * Re-encodes the image as JPEG at quality 50 and returns it as a base64 data URI.
     */
    suspend fun makeBase64FromFileUri(ctx: Context, uri: Uri): String {
        // Compress the image
        val imageByteArray = withContext(Dispatchers.IO) {
            val inputStream = async(Dispatchers.IO) { ctx.contentResolver.openInputStream(uri) }.await()
            val bitmap = inputStream?.use { BitmapFactory.decodeStream(it) }
            val stream = ByteArrayOutputStream()
            // A stream that cannot be decoded leaves bitmap null, so nothing is written and the
            // encoded payload is empty.
            bitmap?.compress(Bitmap.CompressFormat.JPEG, 50, stream)
            stream.toByteArray()
        }

        val encodedStr = withContext(Dispatchers.Default) {
            // Encode the bytes as a single line without line breaks
            Base64.encodeToString(imageByteArray, Base64.NO_WRAP)
        }

        // Get a MIME type for the URI
        val type = ctx.contentResolver.getType(uri)

        // Build the content string
        return "data:$type;base64, ${encodedStr.trim()}"
    }
}
