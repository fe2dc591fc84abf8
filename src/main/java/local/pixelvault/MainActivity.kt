package local.pixelvault

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope
import androidx.work.WorkManager
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import java.net.URLEncoder
import java.security.KeyPairGenerator
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The app's start: shows PixelVaultScreen and runs its handlers, with database, network and key
 * work on the IO dispatcher.
 */
class MainActivity : ComponentActivity() {
    private var paired by mutableStateOf(false)
    private var pendingCode by mutableStateOf("")
    private var message by mutableStateOf("")
    private var queueItems by mutableStateOf(emptyList<Item>())
    private var summary by mutableStateOf<QueueSummary?>(null)
    private var archive by mutableStateOf(emptyList<JSONObject>())
    private var archiveLoaded by mutableStateOf(false)
    private var sourcesVersion by mutableIntStateOf(0)
    private var feedback by mutableStateOf<UploadFeedback?>(null)

    // The scanned QR text while the PC has not accepted its code
    private var pendingQr: JSONObject? = null
    private var downloadEntry: JSONObject? = null
    private lateinit var queue: Queue

    private val scan = registerForActivityResult(ScanContract()) { result ->
        result.contents?.let { pair(it) }
    }
    private val permissions = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {}
    private val openTree = registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri != null) selectFolder(uri)
    }
    private val createDocument = registerForActivityResult(ActivityResultContracts.CreateDocument("*/*")) { uri ->
        val entry = downloadEntry
        if (uri != null && entry != null) download(entry, uri)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        queue = Queue(applicationContext)
        setContent {
            PixelVaultScreen(
                paired, pendingCode, message, queueItems, archive, archiveLoaded, sourcesVersion,
                onScan = { scan.launch(ScanOptions().setDesiredBarcodeFormats(ScanOptions.QR_CODE).setBeepEnabled(false)) },
                onPoll = ::poll,
                onRefresh = ::refresh,
                onLoadArchive = ::loadArchive,
                onDownload = { entry ->
                    downloadEntry = entry
                    createDocument.launch(entry.getString("name").substringAfterLast('/'))
                },
                onSource = ::setSource,
                onSelectFolder = { openTree.launch(null) },
                onRemoveFolder = { removeFolder(it) },
                onUpload = ::upload,
                onRetry = ::retry,
                feedback = feedback,
                summary = summary
            )
        }
        WorkManager.getInstance(applicationContext).getWorkInfosForUniqueWorkLiveData("PixelVault.Upload").observe(this) { infos ->
            val info = infos.lastOrNull()
            // Only a run asked for on this screen is followed
            if (info == null || feedback == null) return@observe
            val output = info.outputData
            feedback = uploadFeedback(
                info.state.name,
                info.progress.getString("phase") ?: "",
                info.runAttemptCount,
                output.getInt("completed", 0),
                output.getInt("issues", 0),
                output.getBoolean("requiresPair", false)
            )
            if (info.state.isFinished) refresh()
        }
        refresh()
    }

    override fun onDestroy() {
        super.onDestroy()
        queue.close()
    }

    private fun config(): Config? = runCatching { ConfigStore(applicationContext).load() }.getOrNull()
        ?.takeIf { it.certificate.isNotEmpty() }

    private fun reason(error: Throwable) = (error as? ApiFailure)?.reason ?: error.message ?: error.javaClass.simpleName

    /**
     * Runs work on the IO dispatcher, then hands its result, or its failure, back on the main thread.
     */
    private fun <T> background(work: () -> T, done: (Result<T>) -> Unit) {
        lifecycleScope.launch { done(withContext(Dispatchers.IO) { runCatching(work) }) }
    }

    private fun refresh() = background({
        Triple(config() != null, queue.items(all = true), queue.summary())
    }) { result ->
        result.onSuccess { (isPaired, items, counts) ->
            if (isPaired && !paired) UploadWorker.schedule(applicationContext)
            paired = isPaired
            queueItems = items
            summary = counts
        }.onFailure { message = reason(it) }
    }

    private fun pair(text: String) {
        val qr = runCatching { JSONObject(text) }.getOrNull()
        if (qr == null || listOf("endpoint", "pin", "code").any { qr.optString(it).isEmpty() }) {
            message = "Это не QR-код ПК для подключения. Связь не изменена."
            return
        }
        pendingQr = qr
        pendingCode = "Код подключения: ${qr.getString("code")}. Ожидаем ответ ПК…"
        background({
            val alias = "pixelvault"
            val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore")
            generator.initialize(
                KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN)
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .build()
            )
            val key = Base64.getEncoder().encodeToString(generator.generateKeyPair().public.encoded)
            val locals = qr.optJSONArray("locals")
            val config = Config(
                qr.getString("endpoint"),
                List(locals?.length() ?: 0) { locals!!.getString(it) },
                qr.getString("pin"),
                "",
                alias
            )
            val api = VaultApi(config)
            api.selectEndpoint()
            val answer = JSONObject(api.get("/api/v1/pair?key=${URLEncoder.encode(key, "UTF-8")}", qr.getString("code")))
            ConfigStore(applicationContext).save(config.copy(certificate = answer.getString("certificate")))
        }) { result ->
            result.onSuccess {
                pendingQr = null
                pendingCode = ""
                message = "ПК подключён."
                refresh()
            }.onFailure { message = "Подключение не завершено: ${reason(it)}" }
        }
    }

    private fun poll() {
        pendingQr?.let { return pair(it.toString()) }
        val config = config() ?: run {
            message = "Сначала отсканируйте QR-код ПК."
            return
        }
        background({
            val api = VaultApi(config)
            api.selectEndpoint()
            api.get("/api/v1/ping")
            api.endpoint
        }) { result ->
            message = result.fold({ "ПК отвечает по адресу $it" }, { "ПК не отвечает: ${reason(it)}" })
        }
    }

    private fun upload() {
        feedback = UploadFeedback.requested()
        UploadWorker.now(applicationContext)
    }

    private fun retry() = background({ queue.retry() }) {
        upload()
        refresh()
    }

    private fun setSource(index: Int, on: Boolean) {
        val sources = Sources(applicationContext)
        when (index) {
            0 -> sources.camera = on
            1 -> sources.screenshots = on
            2 -> sources.videos = on
            3 -> sources.audio = on
            else -> sources.folderExport = on
        }
        sourcesVersion++
        val needed = when (index) {
            0, 1 -> arrayOf(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
            2 -> arrayOf(Manifest.permission.READ_MEDIA_VIDEO)
            3 -> arrayOf(Manifest.permission.READ_MEDIA_AUDIO)
            else -> emptyArray()
        }
        if (on && needed.isNotEmpty()) permissions.launch(needed)
    }

    private fun selectFolder(uri: Uri) {
        // The previous folder is forgotten first, as the Sources tab says
        Sources(applicationContext).trees().forEach { removeFolder(it) }
        contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        Sources(applicationContext).addTree(uri)
        sourcesVersion++
    }

    private fun removeFolder(value: String) {
        runCatching { contentResolver.releasePersistableUriPermission(Uri.parse(value), Intent.FLAG_GRANT_READ_URI_PERMISSION) }
        Sources(applicationContext).removeTree(value)
        sourcesVersion++
    }

    private fun loadArchive() {
        val config = config() ?: return
        background({
            val files = VaultApi(config).apply { selectEndpoint() }.files()
            List(files.length()) { files.getJSONObject(it) }
        }) { result ->
            result.onSuccess {
                archive = it
                archiveLoaded = true
            }.onFailure { message = "Архив не получен: ${reason(it)}" }
        }
    }

    private fun download(entry: JSONObject, uri: Uri) {
        val config = config() ?: return
        background({
            val api = VaultApi(config).apply { selectEndpoint() }
            contentResolver.openOutputStream(uri)!!.use { api.download(entry.getString("id"), it) }
        }) { result ->
            message = result.fold({ "Файл сохранён: ${entry.getString("name")}" }, { "Файл не сохранён: ${reason(it)}" })
        }
    }
}
