package local.pixelvault

import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun queueKeepsOneRowPerFileAndRevivesDisabledOnes() = Queue(context).use { q ->
        q.add("u", "DCIM/a.jpg", 1, 1)
        q.update(1, status = "disabled")
        q.add("u", "DCIM/a.jpg", 1, 1)
        assertEquals(listOf("ready"), q.items(all = true).map { it.status })
        q.add("u", "DCIM/a.jpg", 2, 1)
        assertEquals(2, q.items(all = true).size)
    }

    @Test
    fun queueOrdersCountsRetriesAndEndsBatches() = Queue(context).use { q ->
        listOf("done", "ready", "error", "uploading", "missing", "retry", "disabled").forEachIndexed { i, status ->
            q.add("u$i", "p$i", 1, 1)
            q.update(i + 1L, status = status, error = "e$i")
        }
        assertEquals(listOf("missing", "error", "uploading", "retry", "ready", "disabled", "done"), q.items(all = true).map { it.status })
        assertEquals(QueueSummary(waiting = 3, done = 1, errors = 1, missing = 1), q.summary())
        q.retry()
        assertEquals(listOf("missing" to "e4", "uploading" to "e3", "retry" to "e5", "retry" to "", "ready" to "e1", "disabled" to "e6", "done" to "e0"),
            q.items(all = true).map { it.status to it.error })
        var batches = 0
        for (batch in q.batches()) {
            batch.forEach { q.update(it.id, status = "done") }
            batches++
        }
        assertEquals(1, batches)
    }

    @Test
    fun uploadFeedbackPrecedence() {
        assertEquals("Сначала подключите ПК", uploadFeedback("SUCCEEDED", completed = 2, issues = 1, requiresPair = true).title)
        assertEquals("Проверка завершена, есть незагруженные файлы", uploadFeedback("SUCCEEDED", completed = 2, issues = 1).title)
        assertEquals("Загрузка завершена", uploadFeedback("SUCCEEDED", completed = 2).title)
        assertEquals("Проверка завершена", uploadFeedback("SUCCEEDED").title)
        assertEquals("Ожидаем повторной попытки", uploadFeedback("ENQUEUED", attempts = 1).title)
        assertEquals(UploadSignal.ATTENTION, uploadFeedback("SOMETHING_NEW").signal)
    }

    @Test
    fun readableTexts() {
        assertEquals(listOf("-5 Б", "1023 Б", "1.5 КиБ", "4.8 МиБ", "1,024 ТиБ"),
            listOf(-5L, 1023L, 1536L, 5_000_000L, 1L shl 50).map { readableSize(it) })
        assertEquals("DCIM/Camera", folderName("content://com.android.externalstorage.documents/tree/primary%3ADCIM%2FCamera/document/primary%3ADCIM%2FCamera%2Fa.jpg"))
        assertEquals("Выбранная папка", folderName("content://x/document/a"))
        assertEquals(listOf("Сохранён на ПК", "Ошибка"), listOf("done", "paused").map { statusLabel(it) })
    }

    @Test
    fun sourcesSelectPerSwitch() {
        val sources = Sources(context)
        sources.addTree(Uri.parse("content://docs/tree/t"))
        val items = listOf(
            "content://media/external/images/media/1" to "DCIM/Camera/a.jpg",
            "content://media/external/images/media/2" to "DCIM/Screenshots/s.png",
            "content://media/external/video/media/3" to "Movies/Trip/v.mp4",
            "content://media/external/audio/media/4" to "DCIM/Camera/r.m4a",
            "content://docs/tree/t/document/t%2Fa" to "Documents/t/a",
        ).map { (uri, path) -> Item(0, uri, path, 0, 0, "", "", 0, "ready", "") }
        fun selected() = items.map { sources.selected(it) }
        assertEquals(listOf(false, false, false, false, false), selected())
        sources.camera = true
        assertEquals(listOf(true, false, false, false, false), selected())
        sources.screenshots = true
        sources.videos = true
        assertEquals(listOf(true, true, true, false, false), selected())
        sources.audio = true
        sources.folderExport = true
        assertEquals(listOf(true, true, true, true, true), selected())
    }
}
