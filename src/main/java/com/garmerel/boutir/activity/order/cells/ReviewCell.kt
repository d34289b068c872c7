/*
 * Binds a review model into a list row that shows the rating, the reviewed item, the comment, an
 * optional photo, the buyer and date line, and the store's reply if there is one. Whether the
 * reply area and the reply and edit buttons are visible depends on whether a reply exists and
 * whether the current account is a child store. Taps are not handled here but passed through
 * actionCallback with an action type and the bound position. The expand toggle is the exception:
 * it flips the reply's stored expand state and updates the text view directly.
 */
package com.garmerel.boutir.activity.order.cells

import android.content.Context
import android.text.format.DateUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatTextView

import com.jaychang.srv.kae.SimpleCell
import com.jaychang.srv.kae.SimpleViewHolder
import com.garmerel.boutir.R
import com.garmerel.boutir.app.App
import com.garmerel.boutir.model.ReviewModel
import com.garmerel.boutir.utils.ImageUtils
import com.garmerel.boutir.widget.custom.ExpandTextView
import com.garmerel.boutir.widget.theme.ThemeButton
import com.garmerel.boutir.widget.theme.ThemeTextView

import kotlinx.android.extensions.LayoutContainer

class ReviewCell(item: ReviewModel):  SimpleCell<ReviewModel>(item) {

    /**
     * Set by the owner of the cell; while it is null, taps on the image, reply and edit buttons do
     * nothing.
     */
    var actionCallback: ((ReviewCellActionType, Int) -> Unit)? = null

    override fun getLayoutRes(): Int {
        return R.layout.list_review_row
    }

    override fun onBindViewHolder(viewHolder: SimpleViewHolder, position: Int, context: Context, payloads: Any?) {
        viewHolder.let {
            it as LayoutContainer

            // Ratings
            it.containerView.findViewById<RatingBar>(R.id.ratingBar).run {
                rating = item.rating.toFloat()
            }

            // An empty item URL skips the load, leaving the image view with whatever it already
            // showed.
            if (item.itemservingUrl.isNotEmpty()) {
                it.containerView.findViewById<ImageView>(R.id.itemImage).run {
                    ImageUtils.load(item.itemservingUrl, this, ImageUtils.ImageType.thumbnail)
                }
            }

            // Texts
            it.containerView.findViewById<ThemeTextView>(R.id.item_name).run {
                text = item.itemname
            }

            // An empty comment still sets the text explicitly, clearing any earlier text in the
            // view.
            if (item.comment.isEmpty()) {
                it.containerView.findViewById<TextView>(R.id.reviewComment).run {
                    text = ""
                }
            } else {
                it.containerView.findViewById<TextView>(R.id.reviewComment).run {
                    text = item.comment
                }
            }

            // The review photo is hidden when there is no URL; otherwise it is shown and loaded as
            // a thumbnail.
            if (item.servingUrl == null) {
                it.containerView.findViewById<ImageView>(R.id.reviewImage).run {
                    visibility = View.GONE
                }
            } else {
                it.containerView.findViewById<ImageView>(R.id.reviewImage).run {
                    visibility = View.VISIBLE
                }
            }

            item.servingUrl?.let { servingUrl ->
                ImageUtils.load(servingUrl, it.containerView.findViewById<ImageView>(R.id.reviewImage), ImageUtils.ImageType.thumbnail)
            }

            it.containerView.findViewById<TextView>(R.id.reviewBuyerEmail).run {
                // publishtime is passed to DateUtils as epoch milliseconds and formatted with date
                // and year only.
                text = "${item.buyerEmail} • ${DateUtils.formatDateTime(App.me,
                        item.publishtime.toLong(), DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_YEAR)}"
            }

            // Without a reply, the container is hidden and child-store accounts get no reply
            // button; with a reply, the reply button is always hidden and the edit button is
            // hidden only for child stores.
            if (item.replyModel == null) {
                it.containerView.findViewById<LinearLayout>(R.id.replyContainerView).run {
                    visibility = View.GONE
                }
                it.containerView.findViewById<AppCompatButton>(R.id.replyButton).run {
                    visibility = if (App.me.account?.isChildStore == true) View.GONE else View.VISIBLE
                }
            } else {
                it.containerView.findViewById<LinearLayout>(R.id.replyContainerView).run {
                    visibility = View.VISIBLE
                }
                it.containerView.findViewById<AppCompatButton>(R.id.replyButton).run {
                    visibility = View.GONE
                }
                it.containerView.findViewById<ThemeButton>(R.id.editButton).run {
                    visibility = if (App.me.account?.isChildStore == true) View.GONE else View.VISIBLE
                }
                item.replyModel?.let { replyModel ->
                    it.containerView.findViewById<AppCompatTextView>(R.id.replyTime).run {
                        text = replyModel.getFormatterCreateDate()
                    }
                    it.containerView.findViewById<ExpandTextView>(R.id.replyComment).run {
                        // The expanded state lives on the reply model, so a rebound row restores
                        // it; the callbacks swap the expand button icon between collapse and
                        // expand, and onLoss hides the button.
                        setText(replyModel.comment, replyModel.isExpand, object :  ExpandTextView.Callback {
                            override fun onExpand() {
                                viewHolder.containerView.findViewById<AppCompatImageButton>(R.id.expandButton).run {
                                    visibility = if (App.me.account?.isChildStore == true) View.GONE else View.VISIBLE
                                    setImageResource(R.drawable.as_btn_collapse)
                                }
                            }

                            override fun onCollapse() {
                                viewHolder.containerView.findViewById<AppCompatImageButton>(R.id.expandButton).run {
                                    visibility = if (App.me.account?.isChildStore == true) View.GONE else View.VISIBLE
                                    setImageResource(R.drawable.as_btn_expand)
                                }
                            }

                            override fun onLoss() {
                                viewHolder.containerView.findViewById<AppCompatImageButton>(R.id.expandButton).run {
                                    visibility = View.GONE
                                }
                            }
                        })
                    }
                }
            }

            it.containerView.findViewById<ImageView>(R.id.reviewImage).run {
                setOnClickListener {
                    // The position is the one captured at this bind, so the callback receives the
                    // index the row had when it was last bound.
                    actionCallback?.invoke(ReviewCellActionType.openItemImage, position)
                }
            }

            it.containerView.findViewById<AppCompatButton>(R.id.replyButton).run {
                setOnClickListener {
                    actionCallback?.invoke(ReviewCellActionType.addReplyComment, position)
                }
            }

            it.containerView.findViewById<AppCompatImageButton>(R.id.expandButton).run {
                setOnClickListener{
                    // Flipping isExpand before setChanged keeps the model and the view in step;
                    // without a reply, the tap does nothing.
                    item.replyModel?.let { replyModel ->
                        replyModel.isExpand = !replyModel.isExpand
                        viewHolder.containerView.findViewById<ExpandTextView>(R.id.replyComment).run {
                            setChanged(replyModel.isExpand)
                        }
                    }
                }
            }

            it.containerView.findViewById<ThemeButton>(R.id.editButton).run {
                setOnClickListener {
                    actionCallback?.invoke(ReviewCellActionType.editComment, position)
                }
            }
        }
    }
}
