/*
 * Builds a header bar for choosing items while creating an ad. It inflates its own layout and
 * exposes the search box, cancel label, count labels and a select-all button. The owner calls the
 * hidden* methods to show a section fully, show its container only, or remove it. It calls the
 * update*Count methods to refresh labels and sets Boolean properties whose setters push each value
 * straight into the views. Taps leave only through clickCallback and didSelectedAllCallback, so
 * the owner must react to them and update this view itself.
 */
package com.garmerel.boutir.activity.facebook.FaceBookAd.widgets

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.facebook.FaceBookAd.tools.CreateAdType
import com.garmerel.boutir.app.App
import com.garmerel.boutir.util.Common
import com.garmerel.boutir.utils.ColorUtils
import com.garmerel.boutir.utils.delInject
import com.garmerel.boutir.utils.inject
import com.garmerel.boutir.widget.AutoSearchView
import com.garmerel.boutir.widget.theme.ThemeButton
import com.garmerel.boutir.widget.theme.ThemeTextView

/**
 * JvmOverloads produces the one-, two- and three-argument constructors, so this view can be
 * created from code or inflated from XML.
 */
class CreateAdSelectedItemHeaderView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    init {
        val inflater = LayoutInflater.from(context)
        // attachToRoot true places the inflated views directly under this ConstraintLayout, so
        // every later findViewById here finds them. Each lookup walks the tree again rather than
        // using a cached reference.
        inflater.inflate(R.layout.widget_create_ad_select_item_header, this, true)

        // Both arrows are turned 90 degrees by a view animation during construction, and nothing
        // else in this class changes their rotation.
        findViewById<AppCompatImageView>(R.id.sortArrowView).animate().rotation(90f).start()
        findViewById<AppCompatImageView>(R.id.countArrowView).animate().rotation(90f).start()
        // Starts the right-hand count label in its empty form, the same text that
        // updateRightSelectedCount writes for a count of 0.
        findViewById<ThemeTextView>(R.id.selectedCountView).text =
            context.getString(R.string.TXT_Promotion_Facebook_Ad_Create_Select_Product_View_Count_Text).delInject(hashMapOf("count" to ""))

        // The Boolean tells the sort area (true) apart from the selected-items area (false).
        // Callbacks are read at tap time, so they may be assigned any time after construction.
        findViewById<ConstraintLayout>(R.id.sortContainerView).setOnClickListener {
            clickCallback?.invoke(true)
        }

        findViewById<ConstraintLayout>(R.id.selectedContainerView).setOnClickListener {
            clickCallback?.invoke(false)
        }

        findViewById<AppCompatButton>(R.id.selectAllCheckBox).setOnClickListener {
            didSelectedAllCallback?.invoke()
        }

        // Uses the same false value as the selected-count container, so the owner cannot tell
        // these two taps apart.
        findViewById<ThemeButton>(R.id.viewSelectedButton).setOnClickListener {
            clickCallback?.invoke(false)
        }

        // With isHiddenAll true only the containers become GONE. The sort, view-selected and
        // select-all sections start hidden, while the count container keeps its layout visibility
        // because hiddenViewCountView is not called here.
        hiddenSortView(true, true)
        hiddenViewSelectedView(true, true)
        hiddenViewSelectedAllView(true, true)
    }

    /**
     * Looked up on every read, not stored.
     */
    val searchView:AutoSearchView
        get() = findViewById<AutoSearchView>(R.id.searchView)

    val cancelButton:ThemeTextView
        get() = findViewById<ThemeTextView>(R.id.cancelView)

    fun updateRightSelectedCount(count: Int) {
        // Zero goes through delInject with an empty value. Any other count, including a negative
        // one, goes through inject; for example, 3 injects "3".
        if (count == 0) {
            findViewById<ThemeTextView>(R.id.selectedCountView).text =
                context.getString(R.string.TXT_Promotion_Facebook_Ad_Create_Select_Product_View_Count_Text).delInject(hashMapOf("count" to ""))
        } else {
            findViewById<ThemeTextView>(R.id.selectedCountView).text =
                context.getString(R.string.TXT_Promotion_Facebook_Ad_Create_Select_Product_View_Count_Text).inject(hashMapOf("count" to "$count"))
        }
    }

    fun updateLeftSelectedCount(count: Int) {
        findViewById<ThemeTextView>(R.id.viewSelectedCountView).text = context.getString(R.string.TXT_Promotion_Campaign_Seasonal_Member_Count).inject(hashMapOf("count" to "$count"))
    }

    /**
     * Carousel ads update the right-hand selectedCountView. Every other type writes
     * viewSelectedCountView, the same as updateLeftSelectedCount.
     */
    fun updateSelectedCount(count: Int, type: CreateAdType) {
        when (type) {
            CreateAdType.carousel -> {
                updateRightSelectedCount(count)
            }
            else -> {
                findViewById<ThemeTextView>(R.id.viewSelectedCountView).text = context.getString(R.string.TXT_Promotion_Campaign_Seasonal_Member_Count).inject(hashMapOf("count" to "$count"))
            }
        }
    }

    fun hiddenViews(type:CreateAdType) {
        when(type) {
            CreateAdType.carousel -> {} else -> {}
        }
        // Whatever the type, the result is the same: the sort, count and select-all containers are
        // gone, and the view-selected container shows both its count text and its button.
        hiddenSortView(true, true)
        hiddenViewCountView(true, true)
        hiddenViewSelectedView(false, false)
        hiddenViewSelectedAllView(true, true)
    }

    /**
     * isHiddenAll takes priority: it sets only the container to GONE and leaves the children as
     * they were. Otherwise the container is shown and isHidden switches the label and arrow
     * together. For example, (false, false) shows container, label and arrow, while (true, false)
     * shows an empty container.
     */
    fun hiddenSortView(isHidden: Boolean, isHiddenAll: Boolean = false) {
        findViewById<ConstraintLayout>(R.id.sortContainerView).visibility = if (isHiddenAll) {
            GONE
        } else {
            VISIBLE
        }

        if (!isHiddenAll) {
            findViewById<ThemeTextView>(R.id.sortView).visibility = if (isHidden) { GONE } else { VISIBLE }
            findViewById<AppCompatImageView>(R.id.sortArrowView).visibility = if (!isHidden) { VISIBLE } else { GONE }
        }
    }

    fun hiddenViewCountView(isHidden: Boolean, isHiddenAll: Boolean = false) {
        findViewById<ConstraintLayout>(R.id.selectedContainerView).visibility = if (isHiddenAll) {
            GONE
        } else {
            VISIBLE
        }

        if (!isHiddenAll) {
            findViewById<ThemeTextView>(R.id.selectedCountView).visibility = if (isHidden) {
                GONE
            } else {
                VISIBLE
            }

            findViewById<AppCompatImageView>(R.id.countArrowView).visibility = if (!isHidden) {
                VISIBLE
            } else {
                GONE
            }
        }
    }

    fun hiddenViewSelectedView(isHidden: Boolean, isHiddenAll: Boolean = false) {
        findViewById<ConstraintLayout>(R.id.viewSelectedContainerView).visibility = if (isHiddenAll) {
            GONE
        } else {
            VISIBLE
        }

        if (!isHiddenAll) {
            findViewById<ThemeTextView>(R.id.viewSelectedCountView).visibility = if (isHidden) {
                GONE
            } else {
                VISIBLE
            }

            findViewById<ThemeButton>(R.id.viewSelectedButton).visibility = if (!isHidden) {
                VISIBLE
            } else {
                GONE
            }
        }
    }

    /**
     * Unlike the other hidden* methods, this section has a single child, the select-all button,
     * which isHidden toggles.
     */
    fun hiddenViewSelectedAllView(isHidden: Boolean, isHiddenAll: Boolean = false) {
        findViewById<ConstraintLayout>(R.id.selectedAllContainerView).visibility = if (isHiddenAll) {
            GONE
        } else {
            VISIBLE
        }

        if (!isHiddenAll) {
            findViewById<AppCompatButton>(R.id.selectAllCheckBox).visibility = if (!isHidden) {
                VISIBLE
            } else {
                GONE
            }
        }
    }

    // Initial values are read from the inflated layout after the init block has run
    var content: String = findViewById<AutoSearchView>(R.id.searchView).text.toString()
        set(content) {
            // Stores the value, then writes it into the search box. Typing in the box does not
            // update this field, so the getter returns the last value set, or the text read at
            // construction.
            field = content
            findViewById<AutoSearchView>(R.id.searchView).setText(field)
        }

    /**
     * The initializer fills the backing field directly without running the setter, so the cancel
     * label keeps its layout visibility until this property is assigned.
     */
    var isHiddenCancel: Boolean = findViewById<ThemeTextView>(R.id.cancelView).visibility == GONE
        set(isHiddenCancel) {
            field = isHiddenCancel
            findViewById<ThemeTextView>(R.id.cancelView).visibility = if (field) GONE else VISIBLE
        }

    var isEnableViewButton: Boolean = findViewById<ThemeButton>(R.id.viewSelectedButton).isEnabled
        set(isEnableViewButton) {
            field = isEnableViewButton
            findViewById<ThemeButton>(R.id.viewSelectedButton).isEnabled = field
            // When disabled the text is drawn in greyCC, and when enabled it uses the theme's
            // primary color, so the text color always matches the flag.
            findViewById<ThemeButton>(R.id.viewSelectedButton).setTextColor(if (field) ColorUtils.shared.queryThemePrimaryColor(context) else ColorUtils.shared.getColor(context, R.color.greyCC))
        }

    var isHiddenFeatureView: Boolean = findViewById<ConstraintLayout>(R.id.featuresContainerView).visibility == GONE
        set(isHiddenFeatureView) {
            field = isHiddenFeatureView
            // Hiding the features section also hides topLineView, middleView and bottomView in
            // step, so those views never show without it.
            findViewById<ConstraintLayout>(R.id.featuresContainerView).visibility = if (field) GONE else VISIBLE
            findViewById<View>(R.id.topLineView).visibility = if (field) GONE else VISIBLE
            findViewById<View>(R.id.middleView).visibility = if (field) GONE else VISIBLE
            findViewById<View>(R.id.bottomView).visibility = if (field) GONE else VISIBLE
        }

    var isSelectedAll: Boolean = findViewById<ThemeButton>(R.id.viewSelectedButton).isSelected
        set(isSelectedAll) {
            field = isSelectedAll
            findViewById<AppCompatButton>(R.id.selectAllCheckBox).isSelected = field
            // Branches on the button's selected state that was just written, which equals field.
            if (findViewById<AppCompatButton>(R.id.selectAllCheckBox).isSelected) {
                findViewById<AppCompatButton>(R.id.selectAllCheckBox).text =
                    context.getString(R.string.TXT_App_Deselect_All)

                var checkDraw = ContextCompat.getDrawable(context.applicationContext,
                    R.drawable.as_ic_select)

                // Only enterprise users get the check icon tinted with the theme primary color
                // through SRC_IN. If tinting throws, a message is logged and the untinted icon is
                // still applied below.
                if (App.me.isEnterpriseUser()) {
                    try {
                        checkDraw?.colorFilter = PorterDuffColorFilter(ColorUtils.shared.queryThemePrimaryColor(context), PorterDuff.Mode.SRC_IN)
                    } catch (exception: Exception) {
                        Common.d("cannot filter enterprise color")
                    }

                }

                // Puts the icon in the button's right slot and clears the other three compound
                // drawable slots.
                findViewById<AppCompatButton>(R.id.selectAllCheckBox).setCompoundDrawablesWithIntrinsicBounds(null, null, checkDraw, null)
            } else {
                findViewById<AppCompatButton>(R.id.selectAllCheckBox).text =
                    context.getString(R.string.TXT_APP_Select_All)

                val scheduleDrawable: Drawable? =
                    ContextCompat.getDrawable(context.applicationContext,
                        R.drawable.bc_btn_choice_blank)

                findViewById<AppCompatButton>(R.id.selectAllCheckBox).setCompoundDrawablesWithIntrinsicBounds(null, null, scheduleDrawable, null)
            }
        }

    /**
     * Receives true from the sort container and false from the selected container or the
     * view-selected button. While null, those taps do nothing.
     */
    var clickCallback: ((Boolean) -> Unit)? = null

    /**
     * Fired by the select-all button. This view does not change isSelectedAll on a tap, so the
     * owner must set it to update the label and icon.
     */
    var didSelectedAllCallback: (() -> Unit)? = null
}
