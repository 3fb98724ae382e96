/*
 * Turns rules download requests into WorkManager one-time jobs that wait for network, start after
 * the given delay in seconds and retry with exponential backoff. Paging downloads use their own
 * unique name with KEEP, so a paging request that is already queued or running wins over a new
 * one. All other sources share one name with REPLACE, so the latest request supersedes the earlier
 * one. Every request is tagged, so cancelDownloads removes both kinds at once.
 */
package au.com.melmeren.point.background

import androidx.work.BackoffPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import au.com.melmeren.point.PointUtils.createNetworkConstraints
import java.util.Random
import java.util.UUID
import java.util.concurrent.TimeUnit

internal class WorkRulesRequestScheduler<T: ListenableWorker>(
    private val workManager: WorkManager,
    private val workerClass: Class<T>
): RulesRequestScheduler {
    override fun enqueueDownload(source: DownloadSource, delay: Long): UUID {
        // Backoff starts at a random 120..239 seconds
        val exponentialBackOffInitialSeconds = (120 + Random().nextInt(120)).toLong()
        val rulesDownloadWorkRequest = OneTimeWorkRequest
            .Builder(workerClass)
            .setConstraints(createNetworkConstraints())
            .setInitialDelay(delay, TimeUnit.SECONDS)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, exponentialBackOffInitialSeconds, TimeUnit.SECONDS)
            .addTag("rule_download")
            .build()

        when (source) {
            DownloadSource.PAGING -> {
                workManager
                    .enqueueUniqueWork(
                        "PAGING_DOWNLOAD_WORK",
                        ExistingWorkPolicy.KEEP,
                        rulesDownloadWorkRequest
                    )
            }
            else -> {
                workManager
                    .enqueueUniqueWork(
                        "RULE_DOWNLOAD_WORK",
                        ExistingWorkPolicy.REPLACE,
                        rulesDownloadWorkRequest
                    )
            }
        }
        // The id is returned whichever policy applies. Under KEEP with paging work already
        // pending, it names a request that was never queued.
        return rulesDownloadWorkRequest.id
    }

    override fun cancelDownloads() {
        workManager.cancelAllWorkByTag("rule_download")
    }
}
