/*
 * Keeps an upload queue in a SQLite table with one row per file version, holding upload progress
 * and a status string. add enqueues files, items and batches read pending rows, update records
 * progress, summary counts rows by status group, and retry puts failed rows back in line.
 */
package local.pixelvault

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class Queue(context: Context, databaseName: String = "queue.db") :
    SQLiteOpenHelper(context, databaseName, null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        // The UNIQUE constraint on uri, path, length and modified keeps one row per file version,
        // so a changed size or modification time adds a new row.
        db.execSQL("CREATE TABLE queue(id INTEGER PRIMARY KEY,uri TEXT,path TEXT,length INTEGER,modified INTEGER,sha TEXT DEFAULT '',upload TEXT DEFAULT '',offset INTEGER DEFAULT 0,status TEXT DEFAULT 'ready',error TEXT DEFAULT '',UNIQUE(uri,path,length,modified))")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    /**
     * A duplicate insert is ignored rather than failing, which leaves the existing row's progress
     * and status unchanged, apart from the re-enabling step below.
     */
    fun add(uri: String, path: String, length: Long, modified: Long) {
        val db = writableDatabase
        db.insertWithOnConflict("queue", null, ContentValues().apply {
            put("uri", uri)
            put("path", path)
            put("length", length)
            put("modified", modified)
        }, SQLiteDatabase.CONFLICT_IGNORE)
        // An existing entry that was disabled becomes ready again
        db.execSQL(
            "UPDATE queue SET status='ready' WHERE uri=? AND path=? AND length=? AND modified=? AND status='disabled'",
            arrayOf(uri, path, length, modified)
        )
    }

    /**
     * With all set, returns up to 200 rows of any status: error and missing first, then uploading,
     * retry, ready and the rest, newest id first within each group. Otherwise returns up to 100
     * pending rows, oldest first.
     */
    fun items(all: Boolean = false): List<Item> {
        val result = mutableListOf<Item>()
        val sql = if (all) "SELECT id,uri,path,length,modified,sha,upload,offset,status,error FROM queue ORDER BY CASE status WHEN 'error' THEN 0 WHEN 'missing' THEN 0 WHEN 'uploading' THEN 1 WHEN 'retry' THEN 2 WHEN 'ready' THEN 3 ELSE 4 END, id DESC LIMIT 200"
        else "SELECT id,uri,path,length,modified,sha,upload,offset,status,error FROM queue WHERE status IN ('ready','uploading','retry') ORDER BY id LIMIT 100"
        readableDatabase.rawQuery(sql, null).use {
            while (it.moveToNext()) result += Item(
                it.getLong(0),
                it.getString(1),
                it.getString(2),
                it.getLong(3),
                it.getLong(4),
                it.getString(5),
                it.getString(6),
                it.getLong(7),
                it.getString(8),
                it.getString(9)
            )
        }
        return result
    }

    // Yields pending batches until none are left
    fun batches() = generateSequence {
        // The query runs again on each step, so a caller that leaves rows in a pending status gets
        // the same batch again and the sequence never ends.
        items().ifEmpty { null }
    }

    fun summary(): QueueSummary {
        var waiting = 0L
        var done = 0L
        var error = 0L
        var missing = 0L
        readableDatabase.rawQuery(
            "SELECT status,COUNT(*) FROM queue GROUP BY status",
            null
        ).use {
            while (it.moveToNext()) {
                val count = it.getLong(1)
                // Statuses not listed here, such as disabled, are left out of every count.
                when (it.getString(0)) {
                    "ready",
                    "uploading",
                    "retry",
                        -> waiting += count

                    "done" -> done += count
                    "error" -> error += count
                    "missing" -> missing += count
                }
            }
        }
        return QueueSummary(waiting, done, error, missing)
    }

    fun update(
        id: Long,
        sha: String? = null,
        upload: String? = null,
        offset: Long? = null,
        status: String? = null,
        error: String? = null
    ) {
        // Only non-null arguments are written, so passing null leaves that column unchanged.
        val values = ContentValues()
        sha?.let { values.put("sha", it) }
        upload?.let { values.put("upload", it) }
        offset?.let { values.put("offset", it) }
        status?.let { values.put("status", it) }
        error?.let { values.put("error", it) }
        writableDatabase.update("queue", values, "id=?", arrayOf(id.toString()))
    }

    fun retry() {
        // Only error rows change; missing rows keep their status.
        writableDatabase.execSQL("UPDATE queue SET status='retry',error='' WHERE status='error'")
    }
}
