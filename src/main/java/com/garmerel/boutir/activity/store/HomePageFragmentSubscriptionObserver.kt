/*
 * Reacts to each state of the subscription resource on the home page. Loading updates the swipe
 * refresh state, and success stores the record on the app-wide singleton. A failure with error
 * code 401 forces a logout. The fragment's view must exist when a Loading or 401 Failure arrives,
 * because requireView throws otherwise.
 */
package com.garmerel.boutir.activity.store

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.product.category.models.Resource
import com.garmerel.boutir.app.App
import com.garmerel.boutir.manager.FinishActivityManager
import com.garmerel.boutir.activity.launch.LandingNewActivity
import com.garmerel.boutir.model.SubscriptionRecord
import com.garmerel.boutir.utils.BTThrowable
import com.garmerel.boutir.utils.showNotCancelDialog
import com.garmerel.boutir.widget.RefreshRecycleView
import android.content.Intent

internal class HomePageFragmentSubscriptionObserver(
        private val fragment: HomePageFragment
) : Observer<Resource<SubscriptionRecord>> {

    override fun onChanged(resource: Resource<SubscriptionRecord>?) {
        // A null resource, or any state not listed, reaches the empty branch and is ignored.
        when (resource) {
            is Resource.Loading -> {
                fragment.requireView().findViewById<RefreshRecycleView>(R.id.refreshContainerView).isHiddenSwipeRefresh(false)
            }
            is Resource.Failure -> {
                // Unauthorized: log out and go back to the landing screen
                if (resource.throwable is BTThrowable && resource.throwable.errorCode == 401) {
                    // Failures without a BTThrowable of code 401 leave the refresh state alone and
                    // show nothing.
                    fragment.requireView().findViewById<RefreshRecycleView>(R.id.refreshContainerView).isHiddenSwipeRefresh()
                    (fragment.activity as AppCompatActivity).showNotCancelDialog(R.string.TXT_HOME_Subscriptions_Alert_Content) {
                        // The dialog cannot be cancelled, so confirming is the only way out. The
                        // session is cleared and all tracked activities are finished before the
                        // landing screen is started.
                        App.me.logout()
                        FinishActivityManager.shared.finishAllActivity()
                        fragment.startActivity(Intent(fragment.activity, LandingNewActivity::class.java))
                        fragment.mActivity?.finish()
                    }
                }
            }
            is Resource.Success -> {
                // This replaces the shared current subscription, which the GA switch listener
                // reads to decide plan access.
                App.me.currentSubscription = resource.data
            }
            else -> {}
        }
    }
}
