// The start command's host (README): under Robolectric it installs the phone's stand-ins, starts
// the PC stand-in, opens MainActivity, then prints what the screen shows and the PC's QR text.
package stubs

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import local.pixelvault.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class Start {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        Phone.install(ApplicationProvider.getApplicationContext<Context>())
        PcStandIn().use { pc ->
            ActivityScenario.launch(MainActivity::class.java).use {
                compose.waitForIdle()
                println(compose.onRoot().printToString(Int.MAX_VALUE))
                println("PC QR: ${pc.qr()}")
            }
        }
    }
}
