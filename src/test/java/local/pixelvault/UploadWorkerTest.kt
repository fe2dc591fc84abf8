package local.pixelvault

import android.net.Uri
import androidx.work.ListenableWorker.Result
import androidx.work.testing.TestListenableWorkerBuilder
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class UploadWorkerTest : AppTest() {
    private fun run(): Result = runBlocking { TestListenableWorkerBuilder<UploadWorker>(context).build().doWork() }

    private fun row(path: String, length: Long? = null) =
        Queue(context).use { q -> q.items(all = true).single { it.path == path && (length == null || it.length == length) } }

    /** Opens a session on the PC and sends its first bytes, as a run stopped mid-file leaves it. */
    private fun startedUpload(path: String, length: Long, sha: String, sent: String) {
        val api = VaultApi(ConfigStore(context).load()!!)
        val session = api.post("/api/v1/uploads", JSONObject().put("path", path).put("length", length).put("sha256", sha))
        api.chunk(session.getString("id"), 0, sent.toByteArray())
    }

    @Test
    fun unpairedAsksForPairing() {
        val output = run().outputData
        assertEquals("Сначала подключите ПК", uploadFeedback("SUCCEEDED", requiresPair = output.getBoolean("requiresPair", false)).title)
    }

    @Test
    fun errorPathsEndAsTheWorkerSays() {
        pair()
        Sources(context).camera = true
        val a = file("DCIM/a.jpg", "aaaa")

        pc.limit = 0
        assertTrue(run() is Result.Retry)
        assertEquals("На ПК недостаточно места или достигнут лимит", row("DCIM/a.jpg").error)
        pc.limit = Long.MAX_VALUE

        // A digest kept from an earlier run no longer matches the file: the PC refuses to complete
        Queue(context).use { it.update(row("DCIM/a.jpg").id, sha = "00".repeat(32)) }
        assertTrue(run() is Result.Retry)
        row("DCIM/a.jpg").let { assertEquals(listOf("retry", "", "file_checksum_mismatch"), listOf(it.status, it.sha, it.error)) }

        // A vanished file is recorded and the run goes on; a started upload resumes at the PC's offset
        Queue(context).use { it.add("content://media/external/images/media/999", "DCIM/gone.jpg", 5, 1) }
        val c = file("DCIM/c.jpg", "0123456789abcdef")
        startedUpload("DCIM/c.jpg", 16, Sources(context).digest(Uri.fromFile(c).toString()), "01234")
        val done = run()
        assertEquals(1, done.outputData.getInt("issues", -1))
        assertEquals("missing", row("DCIM/gone.jpg").status)
        listOf(a, c).forEach { f -> assertArrayEquals(f.readBytes(), pc.stored.single { it.name == "DCIM/${f.name}" }.file.readBytes()) }

        // The file shrank after it was queued, below what the PC already holds of it: its row is
        // set aside as a local change and the run goes on
        val d = file("DCIM/d.jpg", "xy")
        startedUpload("DCIM/d.jpg", 10, Sources(context).digest(Uri.fromFile(d).toString()), "hello")
        Queue(context).use { it.add(Uri.fromFile(d).toString(), "DCIM/d.jpg", 10, 1) }
        assertTrue(run() is Result.Success)
        row("DCIM/d.jpg", 10).let { assertEquals(listOf("error", "", "Файл изменился после постановки в очередь"), listOf(it.status, it.sha, it.error)) }

        file("DCIM/e.jpg", "e")
        pc.revoke()
        assertTrue(run() is Result.Failure)
        assertEquals("Доступ телефона отозван или сертификат истёк", row("DCIM/e.jpg").error)
    }
}
