/*
 * Wraps an existing Resources object and intercepts color lookups by entry name. A few named
 * colors resolve at runtime to theme values from ColorUtils or to brand-specific constants, and
 * every other id falls through to the normal lookup. The theme-driven names dereference the
 * context with !!, so a null context throws for them.
 */
package com.garmerel.boutir

import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.os.Build
import com.garmerel.boutir.app.App
import com.garmerel.boutir.utils.ColorUtils

class Res(var context: Context?, val original: Resources) : Resources(original.assets, original.displayMetrics, original.configuration) {

    /**
     * The single-argument form routes through the two-argument override, so both entry points
     * share the name switch.
     */
    override fun getColor(id: Int): Int {
        return getColor(id, null)
    }

    override fun getColor(id: Int, theme: Theme?): Int {
        
        // Matching uses the bare entry name, so a color with one of these names in any package is
        // overridden.
        val resName = getResourceEntryName(id)

        when (resName) {
            "COLOR_Bg" -> return ColorUtils.shared.queryThemeLightColor(context!!)
            "COLOR_Main_Blue_Text" -> return Color.parseColor("#161F49")
            "COLOR_Main_Grey_F8" -> return Color.parseColor("#f8f8f8")
            "COLOR_Theme_Green_alpha_30" -> {

                // Brand colors apply only when logged in, and the first matching brand wins. Any
                // exception, such as a null account hitting !!, is logged and falls back to the
                // default color below.
                if (App.me.isLogined()) {

                    try {
                        if (App.me.account!!.isMaBelleBrand) return Color.parseColor("#48602144")
                        if (App.me.account!!.isMabelleHKJCBrand) return Color.parseColor("#48602144")
                        if (App.me.isMadiaBrand()) return Color.parseColor("#484A2103")
                        if (App.me.isCNCBrand()) return Color.parseColor("#48602144")
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
                return Color.parseColor("#481CB78D")
            }
            "COLOR_Theme_Green" -> return ColorUtils.shared.queryThemePrimaryColor(context!!)
            "COLOR_Theme_text" -> return ColorUtils.shared.queryThemeHeaderTextColor(context!!)
            "COLOR_bottom_button" -> {
                // Uses the same brand order and fallback as the alpha-30 case, but with more
                // opaque colors.
                if (App.me.isLogined()) {

                    try {
                        if (App.me.account!!.isMaBelleBrand) return Color.parseColor("#F2732851")
                        if (App.me.account!!.isMabelleHKJCBrand) return Color.parseColor("#F2732851")
                        if (App.me.isMadiaBrand()) return Color.parseColor("#F2632C04")
                        if (App.me.isCNCBrand()) return Color.parseColor("#F2732851")
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
                return Color.parseColor("#F203C892")

            }
        }

        // Below API 23 the theme argument is dropped and the older one-argument lookup is used.
        val x = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) super.getColor(id,theme) 
        else super.getColor(id)

        return x
    }

}
