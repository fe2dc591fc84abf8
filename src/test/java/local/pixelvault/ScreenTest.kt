package local.pixelvault

import android.content.Intent
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.work.WorkInfo
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import java.io.File
import java.net.ServerSocket
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import stubs.DocumentsStandIn

class ScreenTest : AppTest() {
    private fun deadAddress() = "https://127.0.0.1:${ServerSocket(0).use { it.localPort }}"

    @Test
    fun opensUnpairedOnTheUploadTab() {
        waitFor("Подключите устройство в разделе Связь")
        listOf("Загрузка", "Источники", "Архив ПК", "Связь").forEach { compose.onNodeWithText(it).assertExists() }
    }

    @Test
    fun pairsByQrAndThenCallsWithTheClientCertificate() {
        pair()
        click("Загрузка")
        waitFor("Связь с устройством настроена")
        VaultApi(ConfigStore(context).load()!!).files()
    }

    @Test
    fun refusedPairingsStayUnpaired() {
        scan("https://example.invalid/")
        waitFor("Это не QR-код ПК")
        scan(JSONObject(pc.qr()).put("code", "WRONG").toString())
        waitFor("pair_code_invalid")
        scan(JSONObject(pc.qr()).put("pin", "00".repeat(32)).toString())
        waitFor("server_pin_mismatch")
        assertNull(ConfigStore(context).load())
    }

    @Test
    fun checkReportsTheLiveAddressAfterADeadOne() {
        pair(pc.qr(endpoint = deadAddress(), locals = listOf(deadAddress(), pc.endpoint)))
        click("Проверить")
        waitFor("ПК отвечает по адресу ${pc.endpoint}")
    }

    @Test
    fun uploadsTheCameraThenFindsNothingNew() {
        pair()
        Sources(context).camera = true
        val files = listOf(file("DCIM/Camera/a.jpg", "first image"), file("DCIM/Camera/b.jpg", "second"))
        assertEquals(WorkInfo.State.SUCCEEDED, upload().state)
        waitFor("Загрузка завершена")
        files.forEach { f -> assertArrayEquals(f.readBytes(), pc.stored.single { it.name == "DCIM/Camera/${f.name}" }.file.readBytes()) }
        compose.onAllNodesWithText("Сохранён на ПК", substring = true).assertCountEquals(2)
        compose.onNodeWithText("2").assertExists()
        upload()
        waitFor("Проверка завершена")
        assertEquals(2, pc.stored.size)
    }

    @Test
    fun aSwitchTurnedOnTakesItsFilesInTheNextRun() {
        pair()
        file("Music/song.mp3", "audio")
        click("Источники")
        switch(3)
        assertEquals(true, Sources(context).audio)
        upload()
        waitFor("Загрузка завершена")
        assertEquals(listOf("Music/song.mp3"), pc.stored.map { it.name })
    }

    @Test
    fun aChosenFolderIsUploadedOnlyInFolderMode() {
        pair()
        file("Trip/day1/a.txt", "notes")
        click("Источники")
        click("Выбрать папку для загрузки")
        result(Intent().setData(DocumentsStandIn.tree("Trip")))
        waitFor("Trip")
        upload()
        waitFor("Проверка завершена")
        click("Источники")
        switch(4)
        upload()
        waitFor("Загрузка завершена")
        assertEquals(listOf("Documents/Trip/day1/a.txt"), pc.stored.map { it.name })
    }

    @Test
    fun removingOrReplacingAFolderForgetsIt() {
        pair()
        click("Источники")
        switch(4)
        click("Выбрать папку для загрузки")
        result(Intent().setData(DocumentsStandIn.tree("Trip")))
        click("Выбрать папку для загрузки")
        result(Intent().setData(DocumentsStandIn.tree("Work")))
        waitFor("Work")
        assertEquals(listOf(DocumentsStandIn.tree("Work").toString()), Sources(context).trees())
        val queued = file("Work/b.txt", "queued before removal")
        Queue(context).use { it.add("${DocumentsStandIn.tree("Work")}/document/primary%3AWork%2Fb.txt", "Documents/Work/b.txt", queued.length(), 1) }
        click("Убрать из списка")
        upload()
        assertEquals(listOf("disabled"), Queue(context).use { q -> q.items(all = true).map { it.status } })
    }

    @Test
    fun listsAndDownloadsTheArchive() {
        pair()
        Sources(context).camera = true
        file("DCIM/Camera/a.jpg", "first image")
        file("DCIM/Camera/b.jpg", "second image, a bit longer")
        upload()
        click("Архив ПК")
        click("Обновить список")
        waitFor("DCIM/Camera/b.jpg")
        node(readableSize(26)).assertExists()
        compose.onAllNodesWithText("Скачать")[0].performSemanticsAction(SemanticsActions.OnClick)
        result(Intent().setData(DocumentsStandIn.document("Download/copy.jpg")))
        click("Связь")
        waitFor("Файл сохранён")
        assertEquals("first image", File(storage, "Download/copy.jpg").readText())
        pc.revoke()
        click("Архив ПК")
        click("Обновить список")
        click("Связь")
        waitFor("certificate_not_accepted")
    }
}
