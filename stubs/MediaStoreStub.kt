// Stand-in for the phone's media provider (MediaStore), which Robolectric lacks: a ContentProvider
// for the authority "media" over SQLite. It keeps the rows inserted into the external files, images
// and video URIs with their standard columns, answers query (the images and video URIs see only
// their own media type, an item URI only its row), getType with the row's MIME type and openFile
// with the file at _data. A run registers it: Robolectric.setupContentProvider(StubMediaStore::class.java, "media").
package stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore.Files.FileColumns
import java.io.File
import java.io.FileNotFoundException

class StubMediaStore : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL(
            "CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT, " +
                "mime_type TEXT, _size INTEGER, duration INTEGER, bucket_id TEXT, bucket_display_name TEXT, " +
                "date_added INTEGER, date_modified INTEGER, media_type INTEGER)"
        )
        return true
    }

    private fun mediaType(uri: Uri) = when (uri.pathSegments.getOrNull(1)) {
        "images" -> FileColumns.MEDIA_TYPE_IMAGE
        "video" -> FileColumns.MEDIA_TYPE_VIDEO
        else -> null
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val row = ContentValues(values)
        mediaType(uri)?.let { row.put(FileColumns.MEDIA_TYPE, it) }
        return ContentUris.withAppendedId(uri, db.insert("files", null, row))
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val where = mutableListOf<String>()
        val args = mutableListOf<String>()
        mediaType(uri)?.let {
            where += "${FileColumns.MEDIA_TYPE}=?"
            args += it.toString()
        }
        uri.lastPathSegment?.toLongOrNull()?.let {
            where += "${FileColumns._ID}=?"
            args += it.toString()
        }
        if (selection != null) {
            where += "($selection)"
            args += selectionArgs.orEmpty()
        }
        return db.query("files", projection, where.joinToString(" AND ").ifEmpty { null }, args.toTypedArray(), null, null, sortOrder)
    }

    private fun column(uri: Uri, name: String) = query(uri, arrayOf(name), null, null, null).use {
        if (it.moveToFirst()) it.getString(0) else null
    }

    override fun getType(uri: Uri) = column(uri, FileColumns.MIME_TYPE)

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val path = column(uri, FileColumns.DATA) ?: throw FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(File(path), ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
}
