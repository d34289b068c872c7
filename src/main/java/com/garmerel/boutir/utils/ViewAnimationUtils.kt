package com.garmerel.boutir.utils

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.view.View
import android.view.ViewGroup
import java.util.WeakHashMap

/**
 * Size animations for showing and hiding a view. Each returns its Animator, which is started on
 * the view's next frame, so listeners added right after the call still get onAnimationStart.
 */
object ViewAnimationUtils {

    private const val DEFAULT_DURATION = 300

    /**
     * The animation each view is running, so a new call on the same view first cancels the old
     * one and a quick collapse then expand does not end GONE.
     */
    private val running = WeakHashMap<View, Animator>()

    /**
     * Grows the height from its current value (0 when the view is not visible) to the height the
     * content needs, makes the view VISIBLE and leaves it at WRAP_CONTENT.
     */
    fun expandVertically(view: View, duration: Int = DEFAULT_DURATION): Animator {
        running.remove(view)?.cancel()
        val startHeight = if (view.visibility == View.VISIBLE) view.height else 0
        val parentWidth = (view.parent as? View)?.width ?: 0
        val widthSpec = if (parentWidth > 0) {
            View.MeasureSpec.makeMeasureSpec(parentWidth, View.MeasureSpec.EXACTLY)
        } else {
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        }
        view.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        val targetHeight = view.measuredHeight

        view.visibility = View.VISIBLE
        view.layoutParams?.let {
            it.height = startHeight
            view.requestLayout()
        }

        return animateSize(view, startHeight, targetHeight, duration, vertical = true) {
            view.layoutParams?.height = ViewGroup.LayoutParams.WRAP_CONTENT
            view.requestLayout()
        }
    }

    /**
     * Shrinks the height from its current value to 0, then sets the view GONE and gives it back
     * WRAP_CONTENT so a later expand measures it afresh.
     */
    fun collapseVertically(view: View, duration: Int = DEFAULT_DURATION): Animator {
        running.remove(view)?.cancel()
        val startHeight = if (view.visibility == View.GONE) 0 else view.height
        return animateSize(view, startHeight, 0, duration, vertical = true) {
            view.visibility = View.GONE
            view.layoutParams?.height = ViewGroup.LayoutParams.WRAP_CONTENT
            view.requestLayout()
        }
    }

    /**
     * Grows the width from its current value (0 when the view is not visible) to the width the
     * content needs, makes the view VISIBLE and leaves it at WRAP_CONTENT.
     */
    fun expandHorizontally(view: View, duration: Int = DEFAULT_DURATION): Animator {
        running.remove(view)?.cancel()
        val startWidth = if (view.visibility == View.VISIBLE) view.width else 0
        val parentHeight = (view.parent as? View)?.height ?: 0
        val heightSpec = if (view.height > 0) {
            View.MeasureSpec.makeMeasureSpec(view.height, View.MeasureSpec.EXACTLY)
        } else if (parentHeight > 0) {
            View.MeasureSpec.makeMeasureSpec(parentHeight, View.MeasureSpec.AT_MOST)
        } else {
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        }
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), heightSpec)
        val targetWidth = view.measuredWidth

        view.visibility = View.VISIBLE
        view.layoutParams?.let {
            it.width = startWidth
            view.requestLayout()
        }

        return animateSize(view, startWidth, targetWidth, duration, vertical = false) {
            view.layoutParams?.width = ViewGroup.LayoutParams.WRAP_CONTENT
            view.requestLayout()
        }
    }

    private fun animateSize(
        view: View,
        from: Int,
        to: Int,
        duration: Int,
        vertical: Boolean,
        onEnd: () -> Unit
    ): Animator {
        val animator = ValueAnimator.ofInt(from, to)
        animator.duration = duration.toLong()
        animator.addUpdateListener {
            val params = view.layoutParams ?: return@addUpdateListener
            val size = it.animatedValue as Int
            if (vertical) {
                params.height = size
            } else {
                params.width = size
            }
            view.requestLayout()
        }
        animator.addListener(object : AnimatorListenerAdapter() {
            private var isCanceled = false

            override fun onAnimationCancel(animation: Animator) {
                isCanceled = true
            }

            override fun onAnimationEnd(animation: Animator) {
                if (running[view] === animation) {
                    running.remove(view)
                }
                // A canceled animation was replaced by a newer one, which sets the final state.
                if (!isCanceled) {
                    onEnd()
                }
            }
        })
        running[view] = animator
        // Started on the next frame so the caller can add listeners first. A call that replaced
        // this one in the meantime has removed it, and then it never starts.
        view.post {
            if (running[view] === animator) {
                animator.start()
            }
        }
        return animator
    }
}
