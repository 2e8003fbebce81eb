/*
 * Changes the app's launcher icon and name by enabling one of five activity-alias components and
 * disabling the others. current reads the components back and returns the first alias it finds
 * enabled. switchTo sets every alias state explicitly.
 */
package top.elvolor.movie_app_flutter.disguise

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager

/**
 * 应用图标/名称伪装 —— 通过 PackageManager 启用/禁用伪装别名。
 */
object DisguiseManager {

    private val ALIASES = listOf(
        "Default", "Weather", "Notes", "Calculator", "Memo"
    )

    private const val PKG = "top.elvolor.movie.debug"
    private const val PKG_RELEASE = "top.elvolor.movie"

    /** 当前启用的别名（未启用返回 "Default"） */
    fun current(ctx: Context): String {
        val pm = ctx.packageManager
        val pkg = ctx.packageName
        for (a in ALIASES) {
            val cn = ComponentName(pkg, "top.elvolor.movie.alias.$a")
            // An alias left in its manifest default counts as on only for "Default". On a fresh
            // install this returns "Default", and after switchTo("Notes") it returns "Notes".
            val enabled = when (pm.getComponentEnabledSetting(cn)) {
                PackageManager.COMPONENT_ENABLED_STATE_DEFAULT -> a == "Default" // Default 默认启用
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED -> true
                else -> false
            }
            if (enabled) return a
        }
        return "Default"
    }

    /** 切换到指定别名；目标别名不存在时返回 false */
    fun switchTo(ctx: Context, target: String): Boolean {
        // Unknown names are rejected before any component is changed, so a failed call leaves the
        // current alias in place.
        if (target !in ALIASES) return false
        val pm = ctx.packageManager
        val pkg = ctx.packageName
        for (a in ALIASES) {
            val cn = ComponentName(pkg, "top.elvolor.movie.alias.$a")
            val state = if (a == target)
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED
            else
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED
            // DONT_KILL_APP keeps the running process alive during the switch, and each alias is
            // set explicitly, so only the target is left enabled.
            pm.setComponentEnabledSetting(cn, state, PackageManager.DONT_KILL_APP)
        }
        return true
    }
}
