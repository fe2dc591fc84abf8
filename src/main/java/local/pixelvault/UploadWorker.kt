/*
 * Uploads queued media files to a paired PC over unmetered Wi-Fi, resuming interrupted transfers
 * from the offset the server reports. doWork loads the pairing config, scans sources into the
 * queue and picks an endpoint. It then walks the queue in batches, opening an upload session per
 * item and streaming the file in chunks. The sha, upload id, offset and state are written to the
 * queue after each step, so a later run can continue where this one stopped. A shared mutex runs
 * one transfer at a time, and the companion enqueues periodic and on-demand runs under the same
 * constraints.
 */
package local.pixelvault

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.io.FileNotFoundException
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

class UploadWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    /**
     * Holding transferMutex for the whole run means a periodic run and an on-demand run in the
     * same process never upload at once; the second one waits for the first instead of failing.
     */
    override suspend fun doWork(): Result = transferMutex.withLock {
        withContext(Dispatchers.IO) {
            // A config that throws while loading is treated like one that is absent. The run
            // reports success with requiresPair rather than retrying, so an unpaired device is not
            // retried with backoff.
            val config = runCatching { ConfigStore(applicationContext).load() }.getOrNull()
            if (config == null) {
                return@withContext Result.success(
                    Data.Builder()
                        .putBoolean("requiresPair", true)
                        .build()
                )
            }
            if (config.certificate.isEmpty()) {
                return@withContext Result.success(
                    Data.Builder()
                        .putBoolean("requiresPair", true)
                        .build()
                )
            }
            // WorkManager constraints only gate the start of a run, so the Wi-Fi rule is checked
            // again here. Returning retry keeps the work scheduled.
            if (!isWifi(applicationContext)) return@withContext Result.retry()
            var completed = 0
            val queue = Queue(applicationContext)
            val sources = Sources(applicationContext)
            val startedAt = System.currentTimeMillis()
            try {
                setProgress(Data.Builder().putString("phase", "scan").build())
                // An IOException from scan or selectEndpoint reaches the outer catch and becomes a
                // retry, while a SecurityException there fails the run.
                sources.scan(queue)
                val api = VaultApi(config)
                api.selectEndpoint()
                for (batch in queue.batches()) {
                    for (item in batch) {
                        // Items from deselected folders are marked disabled without any network
                        // call, and the loop moves on.
                        if (!sources.selected(item)) {
                            queue.update(item.id, null, null, null, "disabled", "Папка убрана из загрузки")
                            continue
                        }
                        // A single run stops after seven minutes and asks WorkManager to retry
                        if (isStopped || System.currentTimeMillis() - startedAt > 420000L) {
                            return@withContext Result.retry()
                        }
                        try {
                            setProgress(Data.Builder().putString("phase", "transfer").build())
                            // The digest is computed only when the row has no stored sha. Saving
                            // it with the uploading state lets a resumed run reuse it.
                            val sha = item.sha.ifEmpty { sources.digest(item.uri) }
                            queue.update(item.id, sha, null, null, "uploading", "")
                            // The server answers with a session id, the offset it already holds
                            // and a status. A status of "complete" means no bytes are sent and the
                            // item goes straight to done.
                            val session = api.post(
                                "/api/v1/uploads",
                                JSONObject()
                                    .put("path", item.path)
                                    .put("length", item.length)
                                    .put("sha256", sha)
                            )
                            val uploadId = session.getString("id")
                            var offset = session.getLong("offset")
                            // The offset is persisted before streaming, so progress survives a
                            // crash before the first chunk.
                            queue.update(item.id, null, uploadId, offset, null, null)
                            if (session.getString("status") != "complete") {
                                sources.open(item.uri).use { stream ->
                                    // Skip what the server already has
                                    var skip = offset
                                    // skip may return 0 without reaching end of stream. Reading
                                    // one byte tells a stall from the end. For example, with a
                                    // server offset of 10 MiB and a file that shrank to 5 MiB,
                                    // read returns -1 and the item is set aside as source_changed.
                                    while (skip > 0L) {
                                        val skipped = stream.skip(skip)
                                        if (skipped > 0L) {
                                            skip -= skipped
                                        } else {
                                            if (stream.read() < 0) throw IOException("source_changed")
                                            skip -= 1L
                                        }
                                    }
                                    while (offset < item.length) {
                                        // Selection and run limits are checked again before every
                                        // chunk. Deselecting a folder mid-file keeps the upload id
                                        // and offset in the row.
                                        if (!sources.selected(item)) {
                                            queue.update(item.id, null, null, null, "disabled", "Папка убрана из загрузки")
                                            return@withContext Result.retry()
                                        }
                                        if (isStopped || !isWifi(applicationContext) || System.currentTimeMillis() - startedAt > 420000L) {
                                            return@withContext Result.retry()
                                        }
                                        // Chunks of at most 8 MiB
                                        val size = min(8388608L, item.length - offset).toInt()
                                        val buffer = ByteArray(size)
                                        var read = 0
                                        // A single read may return fewer bytes than asked for, so
                                        // the buffer is filled in a loop. An early end of stream
                                        // means the file got shorter after it was queued.
                                        while (read < buffer.size) {
                                            val next = stream.read(buffer, read, buffer.size - read)
                                            if (next < 0) throw IOException("source_changed")
                                            read += next
                                        }
                                        // The next offset comes from the server reply rather than
                                        // offset plus size, so the server stays the authority on
                                        // what it has stored.
                                        offset = api.chunk(uploadId, offset, buffer).getLong("offset")
                                        queue.update(item.id, null, null, offset, null, null)
                                    }
                                }
                                // The complete call is sent only after every byte up to
                                // item.length has been acknowledged.
                                api.post("/api/v1/uploads/$uploadId/complete")
                            }
                            queue.update(item.id, null, null, null, "done", "")
                            completed += 1
                        } catch (error: ApiFailure) {
                            // A 403 fails the whole run. A 409 or 422 clears the sha, upload id
                            // and offset, so the next run rehashes and opens a fresh session. A
                            // 507 keeps progress and retries. Any other code marks only this item
                            // as an error and the loop continues.
                            when (error.code) {
                                403 -> {
                                    queue.update(item.id, null, null, null, "error", "Доступ телефона отозван или сертификат истёк")
                                    return@withContext Result.failure()
                                }
                                409, 422 -> {
                                    queue.update(item.id, "", "", 0L, "retry", error.reason)
                                    return@withContext Result.retry()
                                }
                                507 -> {
                                    queue.update(item.id, null, null, null, "retry", "На ПК недостаточно места или достигнут лимит")
                                    return@withContext Result.retry()
                                }
                                else -> queue.update(item.id, null, null, null, "error", error.reason)
                            }
                        } catch (e: FileNotFoundException) {
                            // A missing local file is recorded and the run continues with the next
                            // item.
                            queue.update(item.id, null, null, null, "missing", "Файл отсутствует на телефоне; архив на ПК сохранён")
                        } catch (e: SecurityException) {
                            queue.update(item.id, null, null, null, "error", "Нет разрешения читать выбранную папку")
                        } catch (e: IOException) {
                            // A file that changed after it was queued is a local fault: its row is
                            // cleared and set aside, the scan queues the new version, the run goes on.
                            if (e.message == "source_changed") {
                                queue.update(item.id, "", "", 0L, "error", "Файл изменился после постановки в очередь")
                                continue
                            }
                            // Any other IOException is treated as a lost connection. The stored
                            // offset is kept so the retry resumes the transfer.
                            queue.update(item.id, null, null, null, "retry", "ПК недоступен или соединение прервано")
                            return@withContext Result.retry()
                        }
                    }
                }
                // The issues count covers errors and missing items across the whole queue, not
                // just this run. It is capped at Int.MAX_VALUE before narrowing to Int.
                val summary = queue.summary()
                Result.success(
                    Data.Builder()
                        .putInt("completed", completed)
                        .putInt("issues", min(summary.errors + summary.missing, Integer.MAX_VALUE.toLong()).toInt())
                        .build()
                )
            } catch (e: SecurityException) {
                Result.failure()
            } catch (e: IOException) {
                Result.retry()
            } finally {
                // Every return@withContext inside the loops passes through here, so the queue is
                // closed on success, retry and failure alike.
                queue.close()
            }
        }
    }

    companion object {
        private val transferMutex = Mutex()

        /**
         * The active network must be unmetered. It then counts as Wi-Fi if it is Wi-Fi itself, or
         * if it is a VPN while some validated, unmetered Wi-Fi network exists, which covers a VPN
         * running over Wi-Fi.
         */
        fun isWifi(context: Context): Boolean {
            val manager = context.getSystemService(ConnectivityManager::class.java)
            val active = manager.getNetworkCapabilities(manager.activeNetwork) ?: return false
            if (!active.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)) return false
            if (active.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return true
            return active.hasTransport(NetworkCapabilities.TRANSPORT_VPN) &&
                manager.allNetworks.any { network ->
                    manager.getNetworkCapabilities(network)?.let { capabilities ->
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
                            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) &&
                            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
                    } == true
                }
        }

        /**
         * WorkManager holds runs until an unmetered network is up and the battery is not low.
         */
        private fun constraints(): Constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.UNMETERED)
            .setRequiresBatteryNotLow(true)
            .build()

        /**
         * UPDATE changes the existing periodic request in place instead of replacing it. Fifteen
         * minutes is the shortest interval WorkManager allows for periodic work.
         */
        fun schedule(context: Context) {
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                "PixelVault.Scan",
                ExistingPeriodicWorkPolicy.UPDATE,
                PeriodicWorkRequest.Builder(UploadWorker::class.java, 15L, TimeUnit.MINUTES)
                    .setConstraints(constraints())
                    .build()
            )
        }

        /**
         * KEEP ignores a new request while one under this name is still pending or running.
         * Result.retry then backs off exponentially, starting from 30 seconds.
         */
        fun now(context: Context) {
            WorkManager.getInstance(context).enqueueUniqueWork(
                "PixelVault.Upload",
                ExistingWorkPolicy.KEEP,
                OneTimeWorkRequest.Builder(UploadWorker::class.java)
                    .addTag("requestedAt:${System.currentTimeMillis()}")
                    .setConstraints(constraints())
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30L, TimeUnit.SECONDS)
                    .build()
            )
        }
    }
}
