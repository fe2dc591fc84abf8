// Stand-in for the phone's media store (authority "media"): serves the images, video and audio
// collections with the columns Sources.scan queries, from the files under external storage
// (sorted into collections by file extension), and opens their files.
package stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileNotFoundException
import java.util.concurrent.ConcurrentHashMap

/**
 * Serves files under external storage as media rows, and opens a file only by an _id that an
 * earlier query handed out.
 */
class MediaStandIn : ContentProvider() {
    private val root: File get() = Environment.getExternalStorageDirectory()
    // relative file path to its _id, kept for as long as the provider lives
    private val ids = ConcurrentHashMap<String, Long>()

    override fun onCreate() = true

    private fun collection(name: String) = when (name.substringAfterLast('.').lowercase()) {
        "jpg", "jpeg", "png", "gif", "webp", "heic" -> "images"
        "mp4", "mkv", "webm", "3gp", "mov" -> "video"
        "mp3", "m4a", "ogg", "wav", "flac", "aac" -> "audio"
        else -> ""
    }

    // content://media/external/<collection>/media
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val columns = projection ?: arrayOf("_id", "_display_name", "_size", "date_modified", "relative_path")
        val cursor = MatrixCursor(columns)
        // Selection, its arguments and sortOrder are ignored here, unlike the platform media
        // store, which filters and orders rows by them.
        root.walk().filter { it.isFile && collection(it.name) == uri.pathSegments[1] }.sortedBy { it.path }.forEach { file ->
            val path = file.relativeTo(root).invariantSeparatorsPath
            val id = ids.computeIfAbsent(path) { ids.size + 1L }
            cursor.addRow(columns.map {
                when (it) {
                    "_id" -> id
                    "_display_name" -> file.name
                    "_size" -> file.length()
                    "date_modified" -> file.lastModified() / 1000
                    "relative_path" -> path.substringBeforeLast('/', "").let { folder -> if (folder.isEmpty()) null else "$folder/" }
                    else -> null
                }
            })
        }
        return cursor
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val id = uri.lastPathSegment?.toLongOrNull()
        val path = ids.entries.firstOrNull { it.value == id }?.key ?: throw FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(File(root, path), ParcelFileDescriptor.parseMode(mode))
    }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
}
