/*
 * Picks theme styles and color resources from the brand group of the signed-in account, and offers
 * small color helpers. checkAccountGroup reads App.me.account and yields three flags. Each get*
 * method maps those flags to a resource ID, checking them in a fixed order, and the matching
 * query* method turns that ID into a color int through ContextCompat. Nothing is cached, so every
 * call follows the account as it is at that moment.
 */
package com.garmerel.boutir.utils

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.garmerel.boutir.R
import com.garmerel.boutir.app.App

class ColorUtils {

    companion object {
        /**
         * Built on first access; shared always hands back Holder's instance.
         */
        val shared by lazy { Holder.INSTANCE }
    }

    private object Holder { val INSTANCE = ColorUtils() }


    /**
     * return  (isMabelleOrHKJCBrandUser, isMadiaBrandUser, isCNC)
     */
    fun checkAccountGroup(): Triple<Boolean, Boolean, Boolean> {
        // With no signed-in account every flag falls back to false, so the getters below return
        // their default resources.
        val account = App.me.account
        // Each flag needs isEnterpriseUser as well as its brand check, so a non-enterprise account
        // with a brand set counts as no group.
        val isMabelleOrHKJCBrandUser = account?.let {
            it.isEnterpriseUser && (it.isMaBelleBrand || it.isMabelleHKJCBrand)
        } ?: false
        val isMadiaBrandUser = account?.let { it.isEnterpriseUser && it.isMadiaBrand } ?: false
        val isCNC = account?.let {
            it.isEnterpriseUser && it.isCNCBrand
        } ?: false

        return Triple(isMabelleOrHKJCBrandUser, isMadiaBrandUser, isCNC)
    }

    fun getColor(context: Context, colorId: Int): Int = ContextCompat.getColor(context, colorId)

    fun getThemeBaseStyle(): Int {
        val (isMabelleOrHKJCBrandUser, isMadiaBrandUser, isCNC) = checkAccountGroup()
        // Flags are checked in order, so an account matching more than one group gets the first
        // match; the third flag reuses the first flag's base style.
        return when {
            isMabelleOrHKJCBrandUser -> R.style.AppTheme_Base_Mabelle
            isMadiaBrandUser -> R.style.AppTheme_Base_Madia
            /*use Mabelle base style for CNC brand theme*/
            isCNC -> R.style.AppTheme_Base_Mabelle
            else -> R.style.AppTheme_Base
        }
    }

    /**
     * Returns a color resource ID, not a color; pass it to getColor, or call
     * queryThemePrimaryColor for the ARGB value.
     */
    fun getThemePrimaryColorIds(): Int {
        val (isMabelleOrHKJCBrandUser, isMadiaBrandUser, isCNC) = checkAccountGroup()
        return when {
            isMabelleOrHKJCBrandUser -> R.color.COLOR_Theme_Mabelle_Primary
            isMadiaBrandUser -> R.color.COLOR_Theme_Madia_Primary
            isCNC -> R.color.COLOR_Theme_CNC_Primary
            else -> R.color.COLOR_Theme_Normal_Primary
        }
    }

    fun queryThemePrimaryColor(context: Context): Int = ContextCompat.getColor(context, getThemePrimaryColorIds())

    fun getThemePrimaryDark(): Int {
        val (isMabelleOrHKJCBrandUser, isMadiaBrandUser, isCNC) = checkAccountGroup()
        return when {
            isMabelleOrHKJCBrandUser -> R.color.COLOR_Theme_Mabelle_Primary_Dark
            isMadiaBrandUser -> R.color.COLOR_Theme_Madia_Primary_Dark
            isCNC -> R.color.COLOR_Theme_CNC_Primary_Dark
            else -> R.color.COLOR_Theme_Normal_Primary_Dark
        }
    }

    fun getThemeLightBg(): Int {
        val (isMabelleOrHKJCBrandUser, isMadiaBrandUser, isCNC) = checkAccountGroup()
        return when {
            isMabelleOrHKJCBrandUser -> R.color.COLOR_Theme_Mabelle_Ligth_Bg
            isMadiaBrandUser -> R.color.COLOR_Theme_Madia_Ligth_Bg
            isCNC -> R.color.COLOR_Theme_CNC_Ligth_Bg
            else -> R.color.COLOR_Theme_Normal_Ligth_Bg
        }
    }

    fun queryThemeLightColor(context: Context): Int = ContextCompat.getColor(context, getThemeLightBg())

    fun getThemeHeaderText(): Int {
        val (isMabelleOrHKJCBrandUser, isMadiaBrandUser, isCNC) = checkAccountGroup()
        return when {
            isMabelleOrHKJCBrandUser -> R.color.COLOR_Theme_Mabelle_Header_Text
            isMadiaBrandUser -> R.color.COLOR_Theme_Madia_Header_Text
            isCNC -> R.color.COLOR_Theme_CNC_Header_Text
            else -> R.color.COLOR_Theme_Normal_Header_Text
        }
    }

    fun queryThemeHeaderTextColor(context: Context):Int = ContextCompat.getColor(context, getThemeHeaderText())

    /**
     * Matches getThemeLightBg for the three groups, but the default case uses COLOR_Bg rather than
     * the normal light background.
     */
    fun getThemeOrderDetailSectionColor(): Int {
        val (isMabelleOrHKJCBrandUser, isMadiaBrandUser, isCNC) = checkAccountGroup()
        return when {
            isMabelleOrHKJCBrandUser -> R.color.COLOR_Theme_Mabelle_Ligth_Bg
            isMadiaBrandUser -> R.color.COLOR_Theme_Madia_Ligth_Bg
            isCNC -> R.color.COLOR_Theme_CNC_Ligth_Bg
            else -> R.color.COLOR_Bg
        }
    }

    fun queryMainBlueTextColor(context: Context):Int = ContextCompat.getColor(context, R.color.COLOR_Main_Blue_Text)


    /**
     * Callers should use the returned drawable, since wrap may return a different object that
     * holds the tint list.
     */
    fun tintDrawable(drawable: Drawable, colors: ColorStateList): Drawable {
        return DrawableCompat.wrap(drawable).apply {
            DrawableCompat.setTintList(this, colors)
        }
    }


    /**
     * Weighted perceived brightness sqrt(0.241·r² + 0.691·g² + 0.068·b²) above 130 counts as
     * light; white gives 255 (light), grey 128,128,128 gives 128 (dark); alpha is ignored.
     */
    fun isLight(color: Int) = Math.sqrt(
        Color.red(color) * Color.red(color) * .241 +
                Color.green(color) * Color.green(color) * .691 +
                Color.blue(color) * Color.blue(color) * .068
    ) > 130
}
