/*
 * Works out where a downloaded file is saved, writes a response body to it and builds an intent to
 * open it. The public getLegacyFile picks the target. It uses an explicit name if one is given, or
 * else the Content-Disposition header with the request URL as a fallback. It places the file in
 * the app's external downloads folder or in a folder under external storage, and creates the
 * parent folders. writeDownloadFile then fills the file on the IO dispatcher, and getUriForFile
 * and getViewIntent turn it into a view intent.
 */
package matrix.mobile.plugin.contents.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import matrix.mobile.view.core.CallbackContext
import matrix.mobile.view.core.CallbackStatus
import okhttp3.Headers
import okhttp3.ResponseBody
import org.apache.commons.io.IOUtils

object StorageUtils
{
    // Gives the lowercase text after the last dot, or null when there is no dot. Any query is
    // dropped first, and the result is cut at a percent sign or slash. For example,
    // "x/b.PDF%20v?q=1" becomes "b.PDF%20v", then "PDF", then "pdf".
    private fun fileExt(path: String): String?
    {
        var cPath = path

        if (cPath.indexOf("?") > -1)
        {
            cPath = cPath.substring(0, cPath.indexOf("?"))
        }

        return if (cPath.lastIndexOf(".") == -1)
        {
            null
        }
        else
        {
            var ext = cPath.substring(cPath.lastIndexOf(".") + 1)
            if (ext.indexOf("%") > -1)
            {
                ext = ext.substring(0, ext.indexOf("%"))
            }
            if (ext.indexOf("/") > -1)
            {
                ext = ext.substring(0, ext.indexOf("/"))
            }
            ext.lowercase()
        }
    }

    private fun getLegacyFile(ctx: Context, headers: Headers, requestUrl: String, location: String?): File
    {
        val baseFolder = if (location == null)
        {
            "${ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)}/"
        }
        else
        {
            "${Environment.getExternalStorageDirectory().absolutePath}/$location/"
        }

        // Falls back to the request URL when no filename can be read from Content-Disposition
        var fileName = requestUrl
        // A missing header fails the !! check, and no "filename=" part makes first throw. Both are
        // caught, so the request URL is used as the name.
        try
        {
            val cd = headers["Content-Disposition"]!!
            fileName = cd.split(";").first {
                it.trim().startsWith("filename=")
            }.trim().removePrefix("filename=").removePrefix("\"").removeSuffix("\"")
        }
        catch (ignore: Exception)
        {
        }
        val base = File(baseFolder)
        val file = File(baseFolder + fileName)
        // The full candidate is used only if its canonical path stays under the base folder.
        if (isInside(base, file))
        {
            return file
        }
        // Otherwise only the last path part of the name is kept. It must still be a real name that
        // resolves inside the base folder.
        val name = File(fileName).name
        val nameFile = File(base, name)
        if (name.isEmpty() || name == "." || name == ".." || !isInside(base, nameFile))
        {
            throw IOException("Invalid file name: $fileName")
        }
        return nameFile
    }

    private fun isInside(base: File, file: File): Boolean
    {
        // Adding a trailing separator stops "/dl" from matching a sibling such as "/dl2/x".
        val basePath = base.canonicalPath.trimEnd(File.separatorChar) + File.separator
        return file.canonicalPath.startsWith(basePath)
    }

    // Joins the given name onto the chosen folder as-is.
    private fun getLegacyFile(ctx: Context, fileName: String, location: String?): File
    {
        return if (location == null)
        {
            File("${ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)}/$fileName")
        }
        else
        {
            File("${Environment.getExternalStorageDirectory().absolutePath}/$location/$fileName")
        }
    }

    fun getViewIntent(fileName: String?, destFile: File?, destFileUri: Uri?): Intent
    {
        // The MIME type comes from destFile's extension when a file is given, and otherwise from
        // fileName, which must then be non-null.
        val mime = if (destFile == null)
        {
            MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExt(fileName!!))
        }
        else
        {
            MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExt(destFile.absolutePath))
        }

        val viewIntent = Intent(Intent.ACTION_VIEW)
        // From API 24 on, the content Uri is used and read access is granted to the viewer. Older
        // versions get a file Uri.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            viewIntent.setDataAndType(destFileUri, mime)
            viewIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        }
        else
        {
            viewIntent.setDataAndType(Uri.fromFile(destFile), mime)
        }

        return viewIntent
    }

    suspend fun writeDownloadFile(destFile: File?, responseBody: ResponseBody,
            callbackContext: CallbackContext?): Job
    {
        // withContext does not return until the launched child ends, so the returned Job is
        // already complete. The whole body is read into memory before writing.
        return withContext(Dispatchers.IO) {
            launch(Dispatchers.IO) {
                var os: FileOutputStream? = null
                try
                {
                    os = FileOutputStream(destFile!!)
                    IOUtils.write(responseBody.bytes(), os)
                }
                catch (e: IOException)
                {
                    // Only IOException reaches the callback. The stream is still closed in
                    // finally.
                    callbackContext?.error(CallbackStatus.EXCEPTION, e.localizedMessage)
                }
                finally
                {
                    os?.close()
                }
            }
        }
    }

    fun getUriForFile(ctx: Context, destFile: File): Uri
    {
        val applicationId = ctx.applicationContext?.packageName
        // The authority is the package name plus ".provider". It must match the authority of a
        // declared FileProvider.
        return FileProvider.getUriForFile(ctx, "$applicationId.provider", destFile)
    }

    fun getLegacyFile(ctx: Context, headers: Headers, requestUrl: String,
            fileName: String?, location: String?): File
    {
        val file = if (fileName == null)
        {
            getLegacyFile(ctx, headers, requestUrl, location)
        }
        else
        {
            getLegacyFile(ctx, fileName, location)
        }
        // Both builders put the name under a folder path, so parentFile is never null here.
        if (!file.parentFile!!.exists())
        {
            file.parentFile?.mkdirs()
        }
        return file
    }
}
