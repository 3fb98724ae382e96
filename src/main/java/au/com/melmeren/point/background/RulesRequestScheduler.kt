/*
 * Queues a delayed rules download per source and returns its work id; it can also cancel every
 * queued download.
 */
package au.com.melmeren.point.background

import java.util.UUID

interface RulesRequestScheduler {
    fun enqueueDownload(source: DownloadSource, delay: Long): UUID
    fun cancelDownloads()
}
