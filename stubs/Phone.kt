// The host's part of the phone under Robolectric: the key store, the media store and documents
// provider stand-ins, WorkManager driven through work-testing (Android's job scheduler is the
// host's), and the Wi-Fi network state.
package stubs

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.security.Security
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

object Phone {
    fun install(context: Context) {
        Security.addProvider(KeyStoreStandIn())
        Robolectric.setupContentProvider(MediaStandIn::class.java, "media")
        Robolectric.setupContentProvider(DocumentsStandIn::class.java, DocumentsStandIn.AUTHORITY)
        WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        wifi(context)
    }

    /** Makes the active network an unmetered Wi-Fi network. */
    fun wifi(context: Context) {
        val manager = context.getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
    }
}
