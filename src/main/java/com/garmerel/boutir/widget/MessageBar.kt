/*
 * Shows a bar with a left icon, a message text and a right icon, all inflated from one layout into
 * this ConstraintLayout. Attribute values from XML are first read into private fields. Then only
 * the ones that were actually given are pushed into the child views through the same public
 * setters callers use. The setters keep those fields in step with what is shown. The bar can also
 * fade out and then remove itself from layout.
 */
package com.garmerel.boutir.widget

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.garmerel.boutir.R
import com.garmerel.boutir.widget.theme.ThemeTextView

class MessageBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) :
    ConstraintLayout(context, attrs, defStyleAttr) {

    // MARK: - Properties
    val leftIconView get() = _leftIconView
    val rightIconView get() = _rightIconView
    val messageView get() = _messageView
    /**
     * The getter reads the gravity the text view currently has, not the stored backing field. The
     * setter updates both.
     */
    var messageTextGravity: Int = Gravity.CENTER
        get() = _messageView.gravity
        set(value) {
            field = value
            _messageView.gravity = value
        }
    var isUserClickHidden = false

    /**
     * These are assigned in inflateViews. Any setter called before that throws because the
     * lateinit property is not yet initialized.
     */
    private lateinit var _leftIconView: ImageView
    private lateinit var _rightIconView: ImageView
    private lateinit var _messageView: ThemeTextView

    /**
     * A 0 or null in these fields means the attribute was not given, and initViews then skips it.
     */
    private var leftIcon: Int = 0
    private var text: String? = null
    private var backgroundColor: Int = 0
    private var textColor: Int = 0
    private var messageGravityId: Int = Gravity.CENTER
    private var rightIcon: Int = 0

    /**
     * The order is required: the views must exist before initViews calls the setters, and
     * initAttrs must fill the fields before initViews reads them.
     */
    init {
        inflateViews(context)
        initAttrs(context, attrs, defStyleAttr)
        initViews()
    }

    private fun inflateViews(context: Context) {
        // With this as the root, the layout's children are attached directly to the bar, so the
        // lookups below search the bar itself.
        val view = LayoutInflater.from(context).inflate(R.layout.widget_message_bar, this)

        _leftIconView = view.findViewById(R.id.messageIconLeft)
        _messageView = view.findViewById(R.id.messageText)
        _rightIconView = view.findViewById(R.id.messageIconRight)
    }

    private fun initAttrs(context: Context, attrs: AttributeSet?, defStyleAttr: Int) {
        val styledAttributes = context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.MessageBar,
            defStyleAttr, 0
        )

        // retrieve all available attributes
        with(styledAttributes) {
            leftIcon = getResourceId(R.styleable.MessageBar_leftIcon, 0)
            rightIcon = getResourceId(R.styleable.MessageBar_rightIcon, 0)
            text = getString(R.styleable.MessageBar_android_text)
            backgroundColor = getColor(R.styleable.MessageBar_backgroundColor, 0)
            textColor = getColor(R.styleable.MessageBar_android_textColor, 0)
            // If no gravity is set in XML, this falls back to CENTER, the same default as
            // messageTextGravity.
            messageGravityId = getInt(R.styleable.MessageBar_android_gravity, Gravity.CENTER)

            recycle()
        }
    }

    private fun initViews() {
        // Colors use 0 as "unset" too, so a fully transparent color given in XML (0x00000000) is
        // never applied.
        if (leftIcon != 0) {
            setLeftIcon(leftIcon)
        }
        if (rightIcon != 0) {
            setRightIcon(rightIcon)
        }
        text?.let {
            setText(it)
        }
        if (backgroundColor != 0) {
            setBackgroundColor(backgroundColor)
        }
        if (textColor != 0) {
            setTextColor(textColor)
        }
        // Gravity has no unset check, so it is always applied, as CENTER when XML gave nothing.
        messageTextGravity = messageGravityId
    }

    /**
     * Records the color so the field matches what the view shows, then lets the view paint it.
     */
    override fun setBackgroundColor(backgroundColor: Int) {
        this.backgroundColor = backgroundColor

        super.setBackgroundColor(backgroundColor)
    }

    fun setText(text: String) {
        this.text = text

        // An empty string is stored but not shown, so after setText("Hi") and then setText("") the
        // view still shows "Hi".
        if (text.isNotEmpty()) {
            _messageView.text = text
        }
    }


    fun setTextColor(textColor: Int) {
        this.textColor = textColor
        _messageView.setTextColor(textColor)
    }

    fun setLeftIcon(drawableRes: Int) {
        _leftIconView.setImageResource(drawableRes)
    }

    fun setRightIcon(drawableRes: Int) {
        _rightIconView.setImageResource(drawableRes)
    }

    fun onHiddenWithAnimator() {
        // The fade always starts from 1, whatever the current alpha is, and runs for 1000 ms.
        val animator = ObjectAnimator.ofFloat(this, "alpha", 1f, 0f)
        animator.duration = 1000
        animator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
                // Only a finished run hides the bar; a cancelled one leaves it partly faded and
                // visible. Alpha stays at 0, so setting VISIBLE later shows nothing until alpha is
                // reset.
                visibility = View.GONE
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationStart(animation: Animator) {
            }
        })
        animator.start()
    }

}
