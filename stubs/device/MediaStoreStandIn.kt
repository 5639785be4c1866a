/*
 * Stand-in for the device's media provider (authority "media"), which Robolectric does not have:
 * each inserted item keeps its columns and one file of bytes. The example and the tests register
 * it; the plug-in reaches it through ContentResolver as it would on a device.
 */
package device

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore.MediaColumns
import android.webkit.MimeTypeMap
import java.io.File

class MediaStoreStandIn : ContentProvider() {
    private val rows = mutableListOf<ContentValues>()

    override fun onCreate() = true

    /** An item's rows by its id, else the rows inserted into that collection. */
    private fun rowsOf(uri: Uri) = uri.lastPathSegment?.toLongOrNull().let { id ->
        rows.filter { if (id == null) it.getAsString(COLLECTION) == uri.path else it.getAsLong(MediaColumns._ID) == id }
    }

    private fun fileOf(id: Long) = File(context!!.filesDir, "media/$id").apply { parentFile!!.mkdirs() }

    /**
     * Selection, its arguments and the sort order are ignored, so every row of the collection or
     * id comes back, unlike the platform MediaStore, which filters and sorts by them.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
        (projection ?: arrayOf(MediaColumns._ID, MediaColumns.DISPLAY_NAME, MediaColumns.SIZE, MediaColumns.MIME_TYPE))
            .let { columns ->
                MatrixCursor(columns).apply {
                    rowsOf(uri).forEach { row ->
                        val id = row.getAsLong(MediaColumns._ID)
                        addRow(columns.map { if (it == MediaColumns.SIZE) fileOf(id).length() else row.get(it) })
                    }
                }
            }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val row = ContentValues(values ?: ContentValues())
        val id = rows.size + 1L
        val extension = row.getAsString(MediaColumns.DISPLAY_NAME).substringAfterLast('.').lowercase()
        row.put(MediaColumns._ID, id)
        row.put(COLLECTION, uri.path)
        row.put(MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension))
        rows.add(row)
        return ContentUris.withAppendedId(uri, id)
    }

    override fun getType(uri: Uri) = rowsOf(uri).firstOrNull()?.getAsString(MediaColumns.MIME_TYPE)

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(fileOf(ContentUris.parseId(uri)), ParcelFileDescriptor.parseMode(mode))

    /**
     * Nothing changes and 0 is returned, unlike MediaStore, which updates or deletes the matching
     * rows and returns their count; delete below is the same.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0

    private companion object {
        const val COLLECTION = "collection"
    }
}
