/*
 * Applies rules strings. Each string is parsed into a RuleSet and passed to the listener on the IO
 * dispatcher, then optionally saved with an absolute expiry, and an RDI download is queued for
 * when its end time passes. Downloads are only queued here, through RulesRequestScheduler.
 * downloadRules saves what it applies. resumePersistedRules reapplies saved rules without saving
 * them again, and falls back to a paging download when nothing is saved, parsing fails or the
 * expiry has passed.
 */
package au.com.melmeren.point.background

import au.com.melmeren.point.net.engine.Logger
import au.com.melmeren.web.api.model.rules.RulesResponse
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.threeten.bp.Instant

class RulesDownloader @JvmOverloads constructor(
    private val ruleSetUpdateListener: RuleSetUpdateListener,
    private val rulesPersistence: RulesPersistence,
    private val rulesRequestScheduler: RulesRequestScheduler,
    private val logger: Logger,
    private val dispatcherProvider: DispatcherProvider = DispatcherProvider(),
    private val prepareRulesResponse: (String) -> RulesResponse
 ): RulesController {

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope; stop() cancels it for good.
     */
    private val scope = CoroutineScope(dispatcherProvider.defaultDispatcher + SupervisorJob())

    override fun stop() {
        rulesRequestScheduler.cancelDownloads()
        scope.cancel()
    }

    override fun scheduleDownload(source: DownloadSource) {
        scheduleDownloadAfter(source, 0)
    }

    private fun scheduleDownloadAfter(source: DownloadSource, seconds: Long) {
        logger.log("Scheduling rule download for $source in $seconds seconds")
        rulesRequestScheduler.enqueueDownload(source, seconds)
    }

    // Applies persisted rules; missing, broken or expired rules trigger a paging download.
    override fun resumePersistedRules() {
        scope.launch {
            val rules = rulesPersistence.loadRules()
            if (rules == null) {
                scheduleDownload(DownloadSource.PAGING)
            } else {
                try {
                    fetchAndStoreRules(rules.rulesString, false)
                } catch (e: CancellationException) {
                    throw e
                } catch (t: Throwable) {
                    logger.log("Error while processing persisted rules: ${t.message}")
                    rulesPersistence.clearRules()
                    scheduleDownload(DownloadSource.PAGING)
                    return@launch
                }
                // The stored value is an absolute epoch second. Rules saved at 1,000,000 with an
                // end of 3600 expire at 1,003,600, and a resume after that queues a paging
                // download.
                val expiryDate = Instant.ofEpochSecond(rules.expirySeconds)
                if (Instant.now().isAfter(expiryDate)) {
                    scheduleDownload(DownloadSource.PAGING)
                }
            }

        }
    }

    override suspend fun downloadRules(rulesString: String) {
        fetchAndStoreRules(rulesString, true)
    }

    private suspend fun fetchAndStoreRules(rulesString: String, saveRules: Boolean) {
        val rulesResponse = prepareRulesResponse(rulesString)
        val rules = rulesResponse.rule ?: throw IllegalArgumentException("Rules response did not contain valid rules")
        // The end value is taken as seconds from now. A missing end gives 0, which saves an expiry
        // of now and queues no RDI download.
        val expirySeconds: Long = (rules.dateRange?.end as Double?)?.toLong() ?: 0
        withContext(dispatcherProvider.ioDispatcher) {
            ruleSetUpdateListener.onRulesUpdated(rules)
        }

        if (saveRules) {
            val expiryDate = Instant.now().plusSeconds(expirySeconds)
            rulesPersistence.saveRules(rulesString, expiryDate.epochSecond)
        }
        if (expirySeconds > 0) {
            scheduleDownloadAfter(DownloadSource.RDI, expirySeconds)
        }
    }
}
