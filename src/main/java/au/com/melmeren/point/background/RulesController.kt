/*
 * Entry points to stop rule handling, apply a rules string, queue downloads and restore saved
 * rules.
 */
package au.com.melmeren.point.background

interface RulesController {
    fun stop()
    suspend fun downloadRules(rulesString: String)
    fun scheduleDownload(source: DownloadSource)
    fun resumePersistedRules()
}
