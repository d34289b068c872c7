/*
 * Checks the home screen and the path from a push message into it. The first test reads the five
 * tab titles and taps one tab. The second feeds a message to the messaging service and takes the
 * PendingIntent from the notification it posts. It then launches the home screen with that intent
 * to see it land on the order tab.
 */
package com.garmerel.boutir.core

import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import androidx.viewpager.widget.ViewPager
import com.garmerel.boutir.FireBaseMessagingService
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.HomeActivity
import com.garmerel.boutir.activity.order.OrderListFragment
import com.garmerel.boutir.activity.product.ProductListFragment
import com.garmerel.boutir.testing.AppTest
import com.google.firebase.messaging.RemoteMessage
import com.ogaclejapan.smarttablayout.SmartTabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The home screen (its five tabs, the version check) and a push message opening its screen. */
class HomeTest : AppTest() {

    /**
     * The ViewPager behind the tabs; its currentItem is the index of the tab shown.
     */
    private fun HomeActivity.pager() = findViewById<ViewPager>(R.id.viewPager)

    @Test
    fun theHomeScreenShowsItsTabsAndATapShowsThatTabsScreen() {
        login()
        val home = launch(HomeActivity::class.java).get()
        // Waits for the version check request before the tabs are read.
        waitFor { server.lastRequest("check_version") != null }

        val tabs = home.findViewById<SmartTabLayout>(R.id.view_pager_tab)
        // single() fails unless each tab holds exactly one text.
        val titles = (0 until 5).map { texts(tabs.getTabAt(it)).single() }
        val expected = listOf(R.string.TXT_MAIN_Home, R.string.TXT_MAIN_Order, R.string.TXT_MAIN_Product,
            R.string.TXT_SSM_People, R.string.TXT_MAIN_More).map { home.getString(it) }
        assertEquals(expected, titles)

        // Index 2 is the product tab, matching the order of the titles.
        tabs.getTabAt(2).performClick()
        idle()
        assertEquals(2, home.pager().currentItem)
        val shown = home.supportFragmentManager.fragments.first { it is ProductListFragment }
        // Requires both resumed and shown, so a fragment that is attached but off screen would
        // fail.
        assertTrue(shown.isResumed && shown.requireView().isShown)
    }

    @Test
    fun aPushAboutAnOrderOpensTheOrderTab() {
        login()
        val service = Robolectric.setupService(FireBaseMessagingService::class.java)
        // The orderid in the data marks the message as being about an order.
        service.onMessageReceived(RemoteMessage.Builder("sender@gcm.googleapis.com")
            .addData("orderid", "ord1").addData("msg", "New order").build())

        val manager = RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Exactly one notification is expected.
        val notification = shadowOf(manager).allNotifications.single()
        val intent = shadowOf(notification.contentIntent).savedIntent
        assertEquals(HomeActivity::class.java.name, intent.component?.className)
        // This extra is what makes the home screen open the order tab.
        assertTrue(intent.getBooleanExtra("ToOrderListTab", false))

        val home = launch(HomeActivity::class.java, intent).get()
        // The order tab reloads a second after it is shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Index 1 is the order tab, and its list request must follow.
        waitFor { home.pager().currentItem == 1 && server.lastRequest("get_orders") != null }
        assertTrue(home.supportFragmentManager.fragments.any { it is OrderListFragment && it.isResumed })
    }
}
