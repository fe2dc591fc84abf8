/*
 * Stores the user's backup-source choices in private shared preferences and turns them into queue
 * entries. scan reads the MediaStore collections, walks each stored document tree and, with
 * all-files access, the public Downloads folder, and passes the uri, relative path, size and
 * modification time to Queue.add. scan and selected share the media check, so both treat media
 * items the same way. open and digest later read the bytes behind any queued uri.
 */
package local.pixelvault

import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import androidx.documentfile.provider.DocumentFile
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.InputStream
import java.security.MessageDigest

class Sources(private val context: Context) {
    private val prefs = context.getSharedPreferences("sources", Context.MODE_PRIVATE)
    /**
     * Every toggle defaults to false, so nothing is scanned until a switch is turned on; setters
     * write with apply, which is asynchronous.
     */
    var camera: Boolean
        get() = prefs.getBoolean("camera", false)
        set(value) = prefs.edit().putBoolean("camera", value).apply()

    var pictures: Boolean
        get() = prefs.getBoolean("pictures", false)
        set(value) = prefs.edit().putBoolean("pictures", value).apply()

    var downloads: Boolean
        get() = prefs.getBoolean("downloads", false)
        set(value) = prefs.edit().putBoolean("downloads", value).apply()

    var screenshots: Boolean
        get() = prefs.getBoolean("screenshots", false)
        set(value) = prefs.edit().putBoolean("screenshots", value).apply()

    var videos: Boolean
        get() = prefs.getBoolean("videos", false)
        set(value) = prefs.edit().putBoolean("videos", value).apply()

    var audio: Boolean
        get() = prefs.getBoolean("audio", false)
        set(value) = prefs.edit().putBoolean("audio", value).apply()

    var folderExport: Boolean
        get() = prefs.getBoolean("folderExport", false)
        set(value) = prefs.edit().putBoolean("folderExport", value).apply()

    /**
     * The trees are stored as a set, so their order is not kept and adding the same uri twice
     * leaves one entry.
     */
    fun trees(): List<String> = prefs.getStringSet("trees", emptySet())!!.toList()
    fun addTree(uri: Uri) {
        prefs.edit().putStringSet("trees", trees().toSet() + uri.toString()).apply()
    }

    fun removeTree(uri: String) {
        prefs.edit().putStringSet("trees", trees().toSet() - uri).apply()
    }

    /**
     * Media store audio and video follow their toggles, then paths under the known prefixes follow
     * theirs; any other item counts as selected only in folder mode and if its uri lies under a
     * stored tree's "/document/" segment.
     */
    fun selected(item: Item): Boolean = media(item.uri, item.path) ?: when {
        // Downloads items need both the switch and all-files access, the same condition scan
        // checks before walking that folder.
        item.path.startsWith("Downloads/") -> downloads && Environment.isExternalStorageManager()
        else -> folderExport && trees().any { item.uri.startsWith("$it/document/") }
    }

    // null when no media switch covers the uri or path; scan and selected share it so they agree.
    private fun media(uri: String, path: String): Boolean? = when {
        // The audio switch decides audio rows outright and returns false rather than null when it
        // is off, so their paths are never checked.
        uri.startsWith("${MediaStore.Audio.Media.EXTERNAL_CONTENT_URI}/") -> audio
        // Video rows match here only when videos is on; otherwise they fall through, so a clip
        // under DCIM/ still follows the camera switch.
        uri.startsWith("${MediaStore.Video.Media.EXTERNAL_CONTENT_URI}/") && videos -> true
        // This must come before the DCIM/ rule, since "DCIM/Screenshots/a.png" also starts with
        // DCIM/ and would otherwise follow camera.
        path.startsWith("DCIM/Screenshots/") -> screenshots
        path.startsWith("DCIM/") -> camera
        path.startsWith("Pictures/") || path.startsWith("Movies/") -> pictures
        else -> null
    }

    fun scan(queue: Queue) {
        // With every media switch off, media() never returns true, so the queries would add
        // nothing.
        if (camera || pictures || screenshots || videos || audio) {
            // Audio rows follow only the audio switch, so that collection is read only while it is on.
            for (collection in listOfNotNull(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.takeIf { audio }
            )) {
                // The cursor indexes below follow this order: 0 id, 1 display name, 2 size, 3
                // modification date, 4 relative path.
                val projection = arrayOf("_id", MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DATE_MODIFIED, "relative_path")
                context.contentResolver.query(collection, projection, null, null, null)?.use { row ->
                    while (row.moveToNext()) {
                        // A null relative_path becomes empty, which matches no prefix, so that row
                        // is skipped unless its video or audio switch takes the whole collection.
                        val path = row.getString(4) ?: ""
                        val uri = Uri.withAppendedPath(collection, row.getLong(0).toString()).toString()
                        if (media(uri, path) == true) {
                            // The queued path is the relative path plus the display name; for
                            // example, "DCIM/Camera/" and "a.jpg" give "DCIM/Camera/a.jpg".
                            queue.add(uri, path + row.getString(1), row.getLong(2), row.getLong(3))
                        }
                    }
                }
            }
        }
        if (folderExport) for (text in trees()) {
            // Trees that no longer yield a DocumentFile are skipped rather than failing the whole
            // scan.
            val tree = DocumentFile.fromTreeUri(context, Uri.parse(text)) ?: continue
            // Tree files get paths under Documents/ named after the tree, or under Selected when
            // the tree has no name.
            walk(tree, "Documents/${tree.name ?: "Selected"}", queue, 0)
        }
        if (downloads && Environment.isExternalStorageManager()) {
            walkFile(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "Downloads",
                queue,
                0
            )
        }
    }

    private fun walk(doc: DocumentFile, path: String, queue: Queue, depth: Int) {
        // Depths 0 to 32 are listed and depth 33 returns at once, so at most 33 directory levels
        // are read.
        if (depth > 32) return
        for (child in doc.listFiles()) {
            val name = child.name ?: continue
            val childPath = "$path/$name"
            if (child.isDirectory) walk(child, childPath, queue, depth + 1)
            else if (child.isFile) queue.add(child.uri.toString(), childPath, child.length(), child.lastModified())
        }
    }

    private fun walkFile(dir: File, path: String, queue: Queue, depth: Int) {
        if (depth > 32) return
        // An unreadable directory makes listFiles return null and is treated as empty.
        for (child in dir.listFiles().orEmpty()) {
            // skip symbolic links
            if (child.canonicalPath != child.absolutePath) continue
            val childPath = "$path/${child.name}"
            if (child.isDirectory) walkFile(child, childPath, queue, depth + 1)
            else if (child.isFile) queue.add(Uri.fromFile(child).toString(), childPath, child.length(), child.lastModified())
        }
    }

    fun open(uri: String): InputStream {
        val parsed = Uri.parse(uri)
        // File uris come from walkFile and are opened directly; all others go through the content
        // resolver, and a null result from it becomes FileNotFoundException("source_missing").
        return if (parsed.scheme == "file") FileInputStream(File(parsed.path!!))
        else context.contentResolver.openInputStream(parsed) ?: throw FileNotFoundException("source_missing")
    }

    /**
     * Reads the whole stream in 128 KiB blocks and returns the SHA-256 as 64 uppercase hex
     * characters; use closes the stream even on error.
     */
    fun digest(uri: String): String {
        val hash = MessageDigest.getInstance("SHA-256")
        open(uri).use { input ->
            val bytes = ByteArray(128 * 1024)
            while (true) {
                val read = input.read(bytes)
                if (read < 0) break
                hash.update(bytes, 0, read)
            }
        }
        return hash.digest().joinToString("") { "%02X".format(it) }
    }
}
