/*
 * Stores the beauty-filter settings in app-level preferences and keeps a live copy in volatile
 * fields that any thread can read. Call load once to fill the fields from storage before they are
 * used. save handles brightness, smoothing and saturation, and saveAll handles smoothing, the
 * face-shape values and glasses. Both write to storage and then pass brightness, smoothing and
 * saturation to liveApplier.
 */
package top.elvolor.movie_app_flutter.broadcast

import android.content.Context

/**
 * 美颜参数的 App 级持久化 + 保存后实时回调。
 */
object BeautyConfig {
    /**
     * All keys live in one private preferences file, so load, save and saveAll read and write the
     * same entries.
     */
    private const val PREFS = "beauty_prefs"
    private const val K_BRIGHT = "brightness"
    private const val K_SMOOTH = "smooth"
    private const val K_SAT = "saturation"
    private const val K_WHITEN = "whiten"
    private const val K_THIN = "thin"
    private const val K_EYE = "eye"
    private const val K_NOSE = "nose"
    private const val K_CHIN = "chin"
    private const val K_BRIDGE = "bridge"
    private const val K_LIP = "lip"
    private const val K_GLASSES = "glasses"

    /**
     * These defaults stay in effect until load runs, and load falls back to the same values for
     * keys that were never saved.
     */
    @Volatile var brightness: Int = 50
    @Volatile var smooth: Int = 0
    @Volatile var saturation: Int = 50
    @Volatile var whiten: Int = 0
    @Volatile var thin: Int = 0
    @Volatile var eye: Int = 0
    @Volatile var nose: Int = 0
    @Volatile var chin: Int = 0
    @Volatile var bridge: Int = 0
    @Volatile var lip: Int = 0
    @Volatile var glasses: Boolean = false

    /** 保存美颜参数后调用，用于实时应用亮度 / 磨皮 / 饱和度 */
    @Volatile var liveApplier: ((b: Int, s: Int, sat: Int) -> Unit)? = null

    /**
     * Each stored value is clamped to 0..100, so a value written out of range, such as 140, is
     * read back as 100.
     */
    fun load(ctx: Context) {
        val p = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        brightness = p.getInt(K_BRIGHT, 50).coerceIn(0, 100)
        smooth = p.getInt(K_SMOOTH, 0).coerceIn(0, 100)
        saturation = p.getInt(K_SAT, 50).coerceIn(0, 100)
        whiten = p.getInt(K_WHITEN, 0).coerceIn(0, 100)
        thin = p.getInt(K_THIN, 0).coerceIn(0, 100)
        eye = p.getInt(K_EYE, 0).coerceIn(0, 100)
        nose = p.getInt(K_NOSE, 0).coerceIn(0, 100)
        chin = p.getInt(K_CHIN, 0).coerceIn(0, 100)
        bridge = p.getInt(K_BRIDGE, 0).coerceIn(0, 100)
        lip = p.getInt(K_LIP, 0).coerceIn(0, 100)
        glasses = p.getBoolean(K_GLASSES, false)
    }

    /**
     * Example: save(ctx, 130, -5, 60) stores and applies 100, 0 and 60.
     */
    fun save(ctx: Context, b: Int, s: Int, sat: Int) {
        brightness = b.coerceIn(0, 100)
        smooth = s.coerceIn(0, 100)
        saturation = sat.coerceIn(0, 100)
        // apply() writes in the background, but the fields above are already updated, so readers
        // see the new values at once.
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putInt(K_BRIGHT, brightness)
            .putInt(K_SMOOTH, smooth)
            .putInt(K_SAT, saturation)
            .apply()
        liveApplier?.invoke(brightness, smooth, saturation)
    }

    /** 一次性保存全部美颜参数 */
    fun saveAll(ctx: Context) {
        fun c(v: Int) = v.coerceIn(0, 100)
        smooth = c(smooth); whiten = c(whiten); thin = c(thin); eye = c(eye)
        nose = c(nose); chin = c(chin); bridge = c(bridge); lip = c(lip)
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putInt(K_SMOOTH, smooth)
            .putInt(K_WHITEN, whiten)
            .putInt(K_THIN, thin)
            .putInt(K_EYE, eye)
            .putInt(K_NOSE, nose)
            .putInt(K_CHIN, chin)
            .putInt(K_BRIDGE, bridge)
            .putInt(K_LIP, lip)
            .putBoolean(K_GLASSES, glasses)
            .apply()
        // Brightness and saturation passed here are the values already in memory, not values read
        // from storage.
        liveApplier?.invoke(brightness, smooth, saturation)
    }
}
