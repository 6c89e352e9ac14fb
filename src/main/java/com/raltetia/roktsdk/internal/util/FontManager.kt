/*
 * Downloads custom font files, caches them in private storage, and tracks each cached font in
 * preferences under a key derived from its URL, name and style. The entry point, downloadFonts,
 * first purges cached fonts that are no longer requested, then works on the io scheduler. There it
 * picks fonts whose record is missing, older than seven days or whose file is gone, and downloads
 * each of those that has a URL. Each download saves the file and its timestamp, name and style,
 * and the stored key set is rewritten only after all downloads succeed. Any failure marks
 * initialisation as failed.
 */
package com.raltetia.roktsdk.internal.util

import android.content.Context
import com.raltetia.roktsdk.R
import com.raltetia.roktsdk.internal.api.RoktAPI
import com.raltetia.roktsdk.internal.api.models.FontItem
import com.raltetia.roktsdk.internal.api.models.FontStyle
import com.raltetia.roktsdk.internal.requestutils.DiagnosticsRequestHandler
import com.raltetia.roktsdk.internal.requestutils.InitStatus
import com.raltetia.roktsdk.internal.requestutils.SchedulerProvider
import io.reactivex.Observable
import java.util.concurrent.TimeUnit
import javax.inject.Inject

internal class FontManager
@Inject
constructor(
    private val api: RoktAPI,
    private val diagnosticsRequestHandler: DiagnosticsRequestHandler,
    private val schedulers: SchedulerProvider,
    private val context: Context,
    private val assetUtil: AssetUtil,
    private val preference: PreferenceUtil,
    private val timeProvider: TimeProvider,
    private val logger: Logger,
    private val initStatus: InitStatus,
) {
    // Stored keys are an MD5 font key plus one of these suffixes, giving three preference entries
    // per cached font alongside the shared key set.
    companion object {
        private const val TAG = "ROKT_INIT"
        private const val KEY_DOWNLOADED_FONTS = "DownloadedFonts"
        private const val KEY_FONT_NAME_SUFFIX = "_name"
        private const val KEY_FONT_STYLE_SUFFIX = "_style"
        private const val KEY_FONT_TIMESTAMP_SUFFIX = "_timestamp"
    }

    fun downloadFonts(fonts: List<FontItem>?) {
        fonts ?: return
        // Runs synchronously before the download chain, so stale files are removed even if a later
        // download fails.
        deleteUnusedFonts(fonts)
        Observable
            .fromIterable(fonts)
            .subscribeOn(schedulers.io())
            .observeOn(schedulers.io())
            .filter { isFontNotCachedOrExpired(it) }
            .filter { !it.fontUrl.isNullOrBlank() }
            .flatMap { downloadFont(it) }
            .toList()
            .subscribe(
                {
                    // Records the keys of every font in the list, not only the downloaded ones,
                    // replacing the whole set.
                    preference.saveStringSet(
                        KEY_DOWNLOADED_FONTS,
                        fonts.map { font -> getFontKey(font) }.toSet(),
                    )
                },
                {
                    // Reached if any single font fails after its retries; flatMap ends the whole
                    // stream on the first error.
                    initStatus.setInitialised(false)
                    logger.log("ROKTSDK", context.getString(R.string.err_init_failed_font))
                },
            )
    }

    private fun isFontNotCachedOrExpired(fontItem: FontItem): Boolean {
        val fontKey = getFontKey(fontItem)
        val downloadedFonts = preference.getStringSet(KEY_DOWNLOADED_FONTS)
        // A font needs downloading if any one of three checks fails, so a deleted file is fetched
        // again even with a fresh timestamp.
        return downloadedFonts.contains(fontKey).not() ||
            isFontCacheExpired(preference.getLong(fontKey + KEY_FONT_TIMESTAMP_SUFFIX)) ||
            assetUtil.isFileExists(fontItem.fontName).not()
    }

    private fun downloadFont(fontItem: FontItem): Observable<String> {
        // Each attempt is limited to 30 seconds. RxJava passes retry a count that starts at 1, so
        // a failing request is tried three times in all.
        return api.getCustomFont(fontItem.fontUrl)
            .timeout(30000L, TimeUnit.MILLISECONDS, schedulers.computation())
            .retry { retryCount, _ -> retryCount < 3 }
            .map {
                assetUtil.saveFilePrivate(fontItem.fontName, it.byteStream()).also { success ->
                    if (!success) {
                        // Turns a failed write into a stream error, so no metadata is stored for a
                        // file that was not saved.
                        throw RuntimeException("Custom font save error")
                    }
                }

                logger.logInternal(TAG, "Font file saved ${fontItem.fontName}")

                val key = getFontKey(fontItem)
                preference.saveLong(
                    key + KEY_FONT_TIMESTAMP_SUFFIX,
                    timeProvider.getCurrentTimeMillis(),
                )
                preference.saveString(
                    key + KEY_FONT_NAME_SUFFIX,
                    fontItem.fontName,
                )
                preference.saveString(
                    key + KEY_FONT_STYLE_SUFFIX,
                    (fontItem.fontStyle ?: FontStyle.Normal).name,
                )

                // Emits the key; downloadFonts collects these only to detect completion.
                key
            }
            .doOnError { error ->
                initStatus.setInitialised(false)
                // Sits after retry, so it runs once per font after all attempts have failed, not
                // on every attempt.
                diagnosticsRequestHandler.postDiagnostics(
                    Constants.DiagnosticsErrorType.FONT,
                    "font: ${fontItem.fontUrl}, error: $error",
                )
            }
    }

    private fun deleteUnusedFonts(fonts: List<FontItem>) {
        val downloadedFonts = preference.getStringSet(KEY_DOWNLOADED_FONTS)

        downloadedFonts.forEach { key ->

            fonts.findLast { getFontKey(it) == key }
                .run {
                    if (this == null) {
                        preference.getString(key + KEY_FONT_NAME_SUFFIX)?.apply {
                            assetUtil.deletePrivateFile(this)
                        }

                        preference.removeKey(key + KEY_FONT_NAME_SUFFIX)
                        preference.removeKey(key + KEY_FONT_STYLE_SUFFIX)
                        preference.removeKey(key + KEY_FONT_TIMESTAMP_SUFFIX)

                        preference.saveStringSet(KEY_DOWNLOADED_FONTS, preference.getStringSet(KEY_DOWNLOADED_FONTS) - key)
                    }
                }
        }
    }

    private fun isFontCacheExpired(timeStamp: Long): Boolean {
        // Strictly greater, so a font saved exactly seven days ago is still fresh.
        return ((timeProvider.getCurrentTimeMillis() - timeStamp) > TimeUnit.DAYS.toMillis(7L))
    }

    // A null style hashes the same as Normal, matching how the style is stored.
    private fun getFontKey(fontItem: FontItem) = md5("${fontItem.fontUrl} ${fontItem.fontName} ${fontItem.fontStyle ?: FontStyle.Normal}")
}
