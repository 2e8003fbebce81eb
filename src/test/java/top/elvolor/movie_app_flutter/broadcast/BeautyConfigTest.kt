/*
 * Tests BeautyConfig's storage in the beauty_prefs file. Loading clamps stored values to 0..100
 * and falls back to defaults for missing keys. save persists and forwards three values, and
 * saveAll persists the others. BeautyConfig is global, so liveApplier is cleared after each test.
 */
package top.elvolor.movie_app_flutter.broadcast

import android.content.Context
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BeautyConfigTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val prefs = ctx.getSharedPreferences("beauty_prefs", Context.MODE_PRIVATE)

    @After
    fun dropApplier() {
        BeautyConfig.liveApplier = null
    }

    @Test
    fun loadClampsStoredValuesAndFallsBackToDefaults() {
        // commit writes synchronously, so load sees these values at once.
        prefs.edit().putInt("smooth", 150).putInt("whiten", -5).putInt("eye", 40).putBoolean("glasses", true).commit()
        // These values are set in memory but not stored. Loading must replace them with the
        // defaults: 50 for brightness and 0 for thin.
        BeautyConfig.brightness = 7
        BeautyConfig.thin = 9

        BeautyConfig.load(ctx)

        assertEquals(100, BeautyConfig.smooth)
        assertEquals(0, BeautyConfig.whiten)
        assertEquals(40, BeautyConfig.eye)
        assertEquals(50, BeautyConfig.brightness)
        assertEquals(0, BeautyConfig.thin)
        assertTrue(BeautyConfig.glasses)
    }

    @Test
    fun saveStoresThreeValuesAndHandsTheClampedOnesToTheApplier() {
        var applied: List<Int>? = null
        // The applier receives brightness, smooth and saturation, in that order.
        BeautyConfig.liveApplier = { b, s, sat -> applied = listOf(b, s, sat) }

        // 120 and -4 are clamped to 100 and 0 before they are either stored or applied.
        BeautyConfig.save(ctx, 120, 30, -4)

        assertEquals(listOf(100, 30, 0), applied)
        assertEquals(100, prefs.getInt("brightness", -1))
        assertEquals(30, prefs.getInt("smooth", -1))
        assertEquals(0, prefs.getInt("saturation", -1))
        // save writes only its three keys.
        assertFalse(prefs.contains("whiten"))
    }

    @Test
    fun saveAllClampsAndStoresTheRestButNotBrightnessOrSaturation() {
        BeautyConfig.brightness = 80
        BeautyConfig.saturation = 20
        BeautyConfig.whiten = 130
        BeautyConfig.lip = -3
        BeautyConfig.glasses = true

        // saveAll clamps the fields in memory as well as in storage: whiten 130 becomes 100 in
        // both places.
        BeautyConfig.saveAll(ctx)

        assertEquals(100, BeautyConfig.whiten)
        assertEquals(100, prefs.getInt("whiten", -1))
        assertEquals(0, prefs.getInt("lip", -1))
        assertTrue(prefs.getBoolean("glasses", false))
        assertFalse(prefs.contains("brightness"))
        assertFalse(prefs.contains("saturation"))
    }
}
