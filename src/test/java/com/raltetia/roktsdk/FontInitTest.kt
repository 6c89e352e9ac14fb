/*
 * Checks the font step of init against the test server. Each init response lists fonts by URL and
 * name. Downloaded fonts land in app-private files named after fontName and are tracked in the
 * rokt_sdk preferences: a DownloadedFonts key set, plus per-font keys ending in _name, _style and
 * _timestamp. Downloads are counted from the requests RoktTestBase records, so the tests can see
 * whether a font was fetched again.
 */
package com.raltetia.roktsdk

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLog

/** Init through Rokt and the font rules of FontManager. */
class FontInitTest : RoktTestBase() {
    /**
     * A getter rather than a stored value, so each read sees what the latest init wrote.
     */
    private val preferences get() = app.getSharedPreferences("rokt_sdk", Context.MODE_PRIVATE)
    private val savedKeys get() = preferences.getStringSet("DownloadedFonts", null)

    @Test
    fun initDownloadsTheListedFontsIntoPrivateFiles() {
        init("/fonts/a" to "FontA", "/fonts/b" to "FontB")

        assertTrue(Rokt.appComponent!!.initStatus().isInitialised())
        // One request per listed font.
        assertEquals(2, requests("/fonts/").size)
        // The file named after fontName holds exactly the bytes the server sent.
        assertTrue(fontFile.readBytes().contentEquals(app.getFileStreamPath("FontB").readBytes()))
        assertEquals(2, savedKeys!!.size)
        assertEquals(setOf("FontA", "FontB"), preferences.all.filterKeys { it.endsWith("_name") }.values.toSet())
    }

    @Test
    fun cachedFontsExpireAfterSevenDaysAndDroppedFontsAreDeleted() {
        init("/fonts/a" to "FontA", "/fonts/b" to "FontB")
        // The second init within the week still shows 2 requests, so cached fonts are not fetched
        // again.
        init("/fonts/a" to "FontA", "/fonts/b" to "FontB")
        assertEquals(2, requests("/fonts/").size)

        // 8 × 24 × 3600 × 1000 = 691,200,000 ms, which is one day past the seven-day limit. The
        // 1000L makes the product a Long.
        val eightDaysAgo = System.currentTimeMillis() - 8 * 24 * 3600 * 1000L
        val timestamps = preferences.all.keys.filter { it.endsWith("_timestamp") }
        // commit writes synchronously, so the next init reads the backdated timestamps.
        timestamps.forEach { preferences.edit().putLong(it, eightDaysAgo).commit() }
        init("/fonts/a" to "FontA", "/fonts/b" to "FontB")
        // Both fonts are fetched again: the 2 earlier requests plus 2 more make 4.
        assertEquals(4, requests("/fonts/").size)

        // Once FontB is no longer listed, its file and its three per-font keys are removed.
        init("/fonts/a" to "FontA")
        assertFalse(app.getFileStreamPath("FontB").exists())
        assertTrue(app.getFileStreamPath("FontA").exists())
        assertEquals(1, preferences.all.keys.count { it.endsWith("_name") })
        assertEquals(1, preferences.all.keys.count { it.endsWith("_style") })
        assertEquals(1, preferences.all.keys.count { it.endsWith("_timestamp") })
    }

    @Test
    fun aFailingFontFailsInitAndABlankUrlIsSkipped() {
        init("/fonts/a" to "FontA")
        val keysBefore = savedKeys

        // The list mixes a cached font, one that gets a 404, and a blank URL.
        init("/fonts/a" to "FontA", "/fonts/missing" to "Missing", "" to "Blank")

        assertFalse(Rokt.appComponent!!.initStatus().isInitialised())
        // The first attempt and two retries: retry's count reaches 3 on the third failure.
        assertEquals(3, requests("/fonts/missing").size)
        // The 4 requests are the single earlier fetch of FontA plus the 3 failed tries. So FontA
        // was not fetched again and the blank URL sent no request.
        assertEquals(4, requests("/fonts/").size)
        // single() also proves exactly one diagnostic was sent.
        assertTrue(requests("/diagnostics").single().contains("\"errorType\":\"FONT\""))
        // A failed init leaves the saved set of downloaded fonts as it was.
        assertEquals(keysBefore, savedKeys)
        assertFalse(app.getFileStreamPath("Blank").exists())
        val logged = ShadowLog.getLogsForTag("ROKTSDK").map { it.msg }
        assertTrue(logged.contains(app.getString(R.string.err_init_failed_font)))
    }
}
