/*
 * Labels where a rules download came from; the scheduler keeps PAGING apart from the others.
 */
package au.com.melmeren.point.background

enum class DownloadSource { RDI, SYNC, PAGING }
