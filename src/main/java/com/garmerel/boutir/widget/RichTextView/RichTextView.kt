/*
 * Builds styled text by chaining two kinds of calls on one object: matcher methods that pick
 * character ranges and store them in rangeList, and style methods that attach an Android span to
 * every stored range. Each matcher clears the previous selection first, so a style applies only to
 * the ranges of the most recent matcher, while spans already set stay on the string. Until a
 * matcher runs, rangeList is empty and style calls change nothing. Every method returns this, so
 * calls chain, e.g. matchAll("x").bold().matchFirst("y").italic(). activateLink gives a TextView
 * the movement method that click and URL spans need.
 */
package com.garmerel.boutir.widget.RichTextView

import android.content.Context
import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.AbsoluteSizeSpan
import android.text.style.BackgroundColorSpan
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StrikethroughSpan
import android.text.style.StyleSpan
import android.text.style.SubscriptSpan
import android.text.style.SuperscriptSpan
import android.text.style.TypefaceSpan
import android.text.style.URLSpan
import android.text.style.UnderlineSpan
import android.view.View
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import com.garmerel.boutir.utils.indexsOf

/**
 * Extends SpannableString, so the characters are fixed at construction and only spans can be
 * added; the receiver itself is the styled result.
 */
data class RichTextView(val context: Context, val text: CharSequence):
    SpannableString(text) {
        /**
         * Current selection as start-inclusive, end-exclusive offsets, the form setSpan takes;
         * replaced by each matcher and read by each style method.
         */
        private val rangeList: MutableList<Range> = mutableListOf()

        // region

        /**
         * Match the first occurrence.
         */
        fun matchFirst(target: String): RichTextView {
            // Clearing first makes each matcher replace, not extend, the selection; with no match
            // the selection stays empty.
            rangeList.clear()

            // On "abcb" with target "b", indexOf gives 1 and the range is 1 to 2; a missing target
            // gives -1 and nothing is added.
            val index = this.toString().indexOf(target)
            if(index > -1) {
                val range: Range =
                    Range.create(
                    from     = index,
                    to       = index + target.length
                )
                rangeList.add(range)
            }
            return this
        }

        /**
         * Match the last occurrence.
         */
        fun matchLast(target: String): RichTextView {
            rangeList.clear()

            // On "abcb" with target "b", lastIndexOf gives 3, so the range is 3 to 4.
            val index = this.toString().lastIndexOf(target)
            if(index > -1) {
                val range: Range =
                    Range.create(
                        from     = index,
                        to       = index + target.length
                    )
                rangeList.add(range)
            }
            return this
        }

        /**
         * Match all occurrences.
         */
        fun matchAll(target: String): RichTextView {
            rangeList.clear()

            // Each index returned by indexsOf becomes a range of target's length, in the order
            // returned.
            val indexList = this.toString().indexsOf(target)
            if(indexList.isNotEmpty()) {
                for(index in indexList) {
                    val range: Range =
                        Range.create(
                            from     = index,
                            to       = index + target.length
                        )
                    rangeList.add(range)
                }
            }
            return this
        }

        /**
         * Match the text between the first start tag and the last end tag.
         */
        fun between(startText: String, endText: String): RichTextView {
            rangeList.clear()

            // The start tag is searched from the front and the end tag from the back, so on
            // "a[b]c[d]e" with "[" and "]" the range is 2 to 7, covering "b]c[d" with the inner
            // tags included.
            val firstIndex = this.toString().indexOf(startText)
            val lastIndex = this.toString().lastIndexOf(endText)
            if(firstIndex > -1 && lastIndex > -1) {
                val range: Range =
                    Range.create(
                        from     = firstIndex + startText.length,
                        to       = lastIndex
                    )
                rangeList.add(range)
            }
            return this
        }

        /**
         * Match all the text.
         */
        fun all(): RichTextView {
            rangeList.clear()

            // Covers 0 to length, the whole text; on empty text this is 0 to 0.
            val range: Range =
                Range.create(
                    from     = 0,
                    to       = this.toString().length
                )
            rangeList.add(range)
            return this
        }

        /**
         * Match the text between two indexes, both inclusive.
         */
        fun range(from: Int, to: Int): RichTextView {
            rangeList.clear()

            // Adding 1 turns the inclusive end into setSpan's exclusive end: range(2, 4) stores 2
            // to 5 and styles characters 2, 3 and 4.
            val range: Range =
                Range.create(
                    from     = from,
                    to       = to + 1
                )
            rangeList.add(range)
            return this
        }

        /**
         * Match all the ranges provided.
         */
        fun ranges(ranges: MutableList<Range>): RichTextView {
            rangeList.clear()
            // The caller's Range objects are kept by reference, so their ends must already be
            // exclusive, and changes to their from or to before a style call affect that call.
            rangeList.addAll(ranges)
            return this
        }

        /**
         * Match a part of the text relative to the start location and the length.
         */
        fun location(location: Int, length: Int): RichTextView {
            rangeList.clear()

            // location(3, 2) gives 3 to 5, the two characters starting at index 3.
            val range: Range =
                Range.create(
                    from     = location,
                    to       = location + length
                )
            rangeList.add(range)
            return this
        }

        // endregion

        // region

        /**
         * Assign a font size in dp to all matched text.
         */
        fun size(dp: Int): RichTextView {
            // Each style method walks the current selection and skips any range whose from is
            // negative; a new span object is made per range because setting the same span instance
            // again only moves it.
            for (range in rangeList) {
                if (range.from > -1) {
                    // The true argument makes AbsoluteSizeSpan treat the size as dp; the
                    // exclusive-exclusive flag keeps the span from growing over text inserted at
                    // its edges.
                    this.setSpan(
                        AbsoluteSizeSpan(dp, true),
                        range.from,
                        range.to,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }
            return this;
        }

        /**
         * Bold matched text.
         */
        fun bold(): RichTextView {
            for (range in rangeList) {
                if (range.from > -1) {
                    // Bold and italic are separate StyleSpans, so applying both to one range
                    // stacks them.
                    this.setSpan(
                        StyleSpan(Typeface.BOLD),
                        range.from,
                        range.to,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }
            return this;
        }

        /**
         * Italicize matched text.
         */
        fun italic(): RichTextView {
            for (range in rangeList) {
                if (range.from > -1) {
                    this.setSpan(
                        StyleSpan(Typeface.ITALIC),
                        range.from,
                        range.to,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }
            return this;
        }

        /**
         * Change the font on matched text.
         */
        fun font(font: String): RichTextView {
            for (range in rangeList) {
                if (range.from > -1) {
                    // TypefaceSpan takes a font family name such as "monospace".
                    this.setSpan(
                        TypefaceSpan(font),
                        range.from,
                        range.to,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }
            return this;
        }

        /**
         * Strike matched text.
         */
        fun strikethrough(): RichTextView {
            for (range in rangeList) {
                if (range.from > -1) {
                    this.setSpan(
                        StrikethroughSpan(),
                        range.from,
                        range.to,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }
            return this;
        }

        /**
         * Underline matched text.
         */
        fun underline(): RichTextView {
            for (range in rangeList) {
                if (range.from > -1) {
                    this.setSpan(
                        UnderlineSpan(),
                        range.from,
                        range.to,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }
            return this;
        }

        /**
         * Set matched text's background color.
         */
        fun backgroundColor(@ColorRes colorRes: Int): RichTextView {
            // The color resource is resolved to a color int once, before the loop, using this
            // object's context.
            val color =ContextCompat.getColor(context, colorRes)
            for (range in rangeList) {
                if (range.from > -1) {
                    this.setSpan(
                        BackgroundColorSpan(color),
                        range.from,
                        range.to,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }
            return this;
        }

        /**
         * Change matched text's color.
         */
        fun textColor(@ColorRes colorRes: Int): RichTextView {
            val color =ContextCompat.getColor(context, colorRes)
            for (range in rangeList) {
                if (range.from > -1) {
                    this.setSpan(
                        ForegroundColorSpan(color),
                        range.from,
                        range.to,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }
            return this;
        }

        /**
         * Subscripts matched text.
         */
        fun subscript(): RichTextView {
            for (range in rangeList) {
                if (range.from > -1) {
                    // SubscriptSpan shifts the baseline without shrinking the text; size() can be
                    // applied to the same selection for smaller script.
                    this.setSpan(
                        SubscriptSpan(),
                        range.from,
                        range.to,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }
            return this;
        }

        /**
         * Superscripts matched text.
         */
        fun superscript(): RichTextView {
            for (range in rangeList) {
                if (range.from > -1) {
                    this.setSpan(
                        SuperscriptSpan(),
                        range.from,
                        range.to,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }
            return this;
        }

        /**
         * Add url to matched text.
         */
        fun url(url: String): RichTextView {
            for (range in rangeList) {
                if (range.from > -1) {
                    // URLSpan opens the url when tapped, which needs activateLink on the TextView
                    // showing this text.
                    this.setSpan(
                        URLSpan(url),
                        range.from,
                        range.to,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }
            return this;
        }

        /**
         * Make links in the given text view clickable.
         */
        fun activateLink(textView: TextView): RichTextView {
            // LinkMovementMethod routes taps to the ClickableSpan and URLSpan ranges; this call
            // neither reads nor changes the selection, so it can go anywhere in the chain.
            textView.movementMethod = LinkMovementMethod.getInstance()
            return this
        }

        /**
         * On click event of matched text.
         */
        fun clickable(onClickListener: View.OnClickListener, underline: Boolean): RichTextView {
            for (range in rangeList) {
                if (range.from > -1) {
                    // Each range gets its own anonymous ClickableSpan, all forwarding to the same
                    // listener with the tapped view as widget.
                    this.setSpan(
                        object: ClickableSpan() {
                            override fun onClick(widget: View) {
                               onClickListener.onClick(widget)
                            }

                            // Replaces the default drawing without calling super, so the text
                            // keeps its current color and only the underline flag follows the
                            // argument.
                            override fun updateDrawState(ds: TextPaint) {
                                ds.isUnderlineText = underline;
                            }
                        },
                        range.from,
                        range.to,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }
            return this;
        }

        /**
         * Shorthand for clickable without underline.
         */
        fun clickable(onClickListener: View.OnClickListener): RichTextView {
            clickable(onClickListener, false)
            return this;
        }

    /**
     * Compares only context and the original text, so instances with different spans or selections
     * are equal; hashCode uses the same two fields to stay consistent with this.
     */
    override fun equals(other: Any?): Boolean {
        return this === other || (other is RichTextView && this.context == other.context && this.text == other.text)
    }

    override fun hashCode(): Int {
        var result = context.hashCode()
        result = 31 * result + text.hashCode()
        return result
    }
}
