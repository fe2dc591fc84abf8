package local.pixelvault

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Environment
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.zxing.client.android.Intents
import java.io.File
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.PcStandIn
import stubs.Phone

/**
 * Runs MainActivity with the phone's stand-ins and a PC stand-in, and works its screen as a person
 * would: tabs, buttons, switches, and the results of the camera and the system pickers.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    val context: Context = ApplicationProvider.getApplicationContext()
    val pc = PcStandIn()
    val storage: File get() = Environment.getExternalStorageDirectory()
    private lateinit var scenario: ActivityScenario<MainActivity>

    @Before
    fun start() {
        Phone.install(context)
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    @After
    fun stop() {
        scenario.close()
        pc.close()
    }

    fun node(text: String): SemanticsNodeInteraction = compose.onNodeWithText(text, substring = true)

    fun click(text: String) {
        compose.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)
    }

    fun switch(index: Int) {
        compose.onAllNodes(isToggleable())[index].performSemanticsAction(SemanticsActions.OnClick)
    }

    fun waitFor(text: String) = compose.waitUntil(20_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** Hands MainActivity the result of the activity it started last: the camera or a picker. */
    fun result(data: Intent?) = scenario.onActivity {
        val shadow = shadowOf(it)
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, if (data == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, data)
    }

    fun scan(qr: String) {
        click("Связь")
        click("Сканировать QR-код")
        result(Intent().putExtra(Intents.Scan.RESULT, qr))
    }

    fun pair(qr: String = pc.qr()) {
        scan(qr)
        waitFor("ПК подключён")
    }

    fun file(path: String, text: String) = File(storage, path).apply {
        parentFile!!.mkdirs()
        writeText(text)
    }

    /** Загрузить сейчас, with Android's constraints met, until the panel shows the run's end. */
    fun upload(): WorkInfo {
        click("Загрузка")
        click("Загрузить сейчас")
        val work = WorkManager.getInstance(context)
        compose.waitUntil(20_000) { work.getWorkInfosForUniqueWork("PixelVault.Upload").get().isNotEmpty() }
        val id = work.getWorkInfosForUniqueWork("PixelVault.Upload").get().last().id
        WorkManagerTestInitHelper.getTestDriver(context)!!.setAllConstraintsMet(id)
        compose.waitUntil(20_000) { compose.onAllNodesWithText("Запрос принят").fetchSemanticsNodes().isEmpty() }
        return work.getWorkInfoById(id).get()!!
    }
}
