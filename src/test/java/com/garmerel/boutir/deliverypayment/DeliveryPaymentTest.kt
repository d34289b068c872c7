/*
 * Drives the store's delivery and payment settings screens and checks what they send to the
 * backend. The happy paths add a mailing option, set a pick-up locker and turn on a payment method
 * with credentials. The error paths check the shown message and that no request went out. Switches
 * are turned through press, and a saved option is read back from the first entry of its request's
 * create array. AnterajaPlanTest uses its own free-plan IDR store to check one more plan-gated
 * switch.
 */
package com.garmerel.boutir.deliverypayment

import android.app.Activity
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.store.deliveryPayment.DeliveryActivity
import com.garmerel.boutir.activity.store.deliveryPayment.DomesticMailingBasicActivity
import com.garmerel.boutir.activity.store.deliveryPayment.DomesticPickUpBasicActivity
import com.garmerel.boutir.activity.store.deliveryPayment.PaymentActivity
import com.garmerel.boutir.activity.store.deliveryPayment.option.AtomeSettingActivity
import com.garmerel.boutir.activity.store.deliveryPayment.option.EditOtherDeliveryActivity
import com.garmerel.boutir.activity.store.deliveryPayment.option.LockerOptionActivity
import com.garmerel.boutir.activity.store.deliveryPayment.widget.LockerItemCardView
import com.garmerel.boutir.testing.AppTest
import com.garmerel.boutir.widget.custom.InfoEditTextView
import com.garmerel.boutir.widget.custom.InfoSwitchView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Jobs 18 and 19: the store's delivery options and payment options. */
class DeliveryPaymentTest : AppTest() {

    /**
     * Clicks by id, then idles so the click's queued work has run.
     */
    private fun Activity.tap(id: Int) {
        findViewById<View>(id).performClick()
        idle()
    }

    /** A switch turned by the user (the screens ignore changes made in code). */
    private fun press(switch: CompoundButton) {
        // The pressed state is set only around the click, so the listener sees this one change as
        // the user's and later changes made in code stay ignored.
        switch.isPressed = true
        switch.performClick()
        switch.isPressed = false
        idle()
    }

    /**
     * The latest dialog, but only while it is a showing MaterialDialog; otherwise null.
     */
    private fun dialog(): MaterialDialog? = (ShadowDialog.getLatestDialog() as? MaterialDialog)?.takeIf { it.isShowing }

    /**
     * Reads the first object of the create array in the JSON body of the last request to this
     * path; fails if none was sent.
     */
    private fun created(path: String) = server.lastRequest(path).json.asJsonObject.getAsJsonArray("create")[0].asJsonObject

    @Test
    fun aMailingOptionAddedFromTheDeliveryScreenIsSaved() {
        login()
        val delivery = launch(DeliveryActivity::class.java).get()
        // Path: delivery screen, then mailing, then add another carrier, then save through the
        // toolbar's rightItem.
        delivery.tap(R.id.mailingLayout)
        val mailing = next(delivery, DomesticMailingBasicActivity::class.java)
        mailing.tap(R.id.addOtherShippingAccount)
        val edit = next(mailing, EditOtherDeliveryActivity::class.java)
        edit.findViewById<EditText>(R.id.carrierNameView).setText("City Courier")
        edit.findViewById<EditText>(R.id.priceInputView).setText("30")
        edit.tap(R.id.rightItem)
        waitFor { server.lastRequest("shipping_options") != null }
        // The option is saved with the typed carrier as courier_name and Local Mail as its kind.
        assertEquals("City Courier", created("shipping_options").get("courier_name").asString)
        assertEquals("Local Mail", created("shipping_options").get("shipping_option").asString)
    }

    @Test
    fun anSfPickUpLockerIsSetFromThePickUpScreen() {
        login()
        val pickUp = launch(DomesticPickUpBasicActivity::class.java).get()
        // Turning the locker switch on does not save anything yet; it opens the locker option
        // screen.
        press(pickUp.findViewById<LockerItemCardView>(R.id.efLockerView).toggleSwitchView)
        val locker = next(pickUp, LockerOptionActivity::class.java)
        locker.findViewById<EditText>(R.id.priceInputView).setText("25")
        locker.tap(R.id.rightItem)
        waitFor { server.lastRequest("shipping_options") != null }
        assertEquals("SF Pickup", created("shipping_options").get("shipping_option").asString)
        // Once the option is saved, the pick-up screen's switch must end up on.
        waitFor { pickUp.findViewById<LockerItemCardView>(R.id.efLockerView).toggleSwitchView.isChecked }
    }

    @Test
    fun atomeIsTurnedOnWithItsCredentials() {
        login()
        val payment = launch(PaymentActivity::class.java).get()
        // Turning the switch on opens its settings screen first.
        press(payment.findViewById<InfoSwitchView>(R.id.acceptAtoMe).getSwitchView())
        val atome = next(payment, AtomeSettingActivity::class.java)
        atome.findViewById<InfoEditTextView>(R.id.userNameView).setContent("amy-atome")
        atome.findViewById<InfoEditTextView>(R.id.passwordView).setContent("pw1")
        atome.tap(R.id.rightItem)
        // Saving asks for confirmation, and the positive button sends the credentials.
        dialog()!!.getActionButton(DialogAction.POSITIVE).performClick()
        waitFor { server.lastRequest("payment_methods/atome") != null }
        assertEquals("amy-atome", server.lastRequest("payment_methods/atome").param("atome_username"))
        // The backend must have stored the password that was entered.
        waitFor { server.store().accountByEmail("amy@example.com").detail("atome_password") == "pw1" }
    }

    // ---- rules and error paths ----

    @Test
    fun anOptionWithoutACarrierNameIsRefused() {
        // With no carrier name entered, saving must show a message and send nothing.
        login()
        val edit = launch(EditOtherDeliveryActivity::class.java).get()
        edit.tap(R.id.rightItem)
        // The message names the missing field after the generic prompt, joined with a colon and a
        // space.
        assertEquals(edit.getString(R.string.TXT_APP_Msg_input_field) + ": " +
                edit.getString(R.string.TXT_Store_Delivery_Domestic_Mailing_Enter_Carrier_Name),
                dialog()?.contentView?.text?.toString())
        assertNull(server.lastRequest("shipping_options"))
    }

    @Test
    fun stripe3dsOnTheFreePlanMeetsTheUpgradePrompt() {
        login()
        val payment = launch(PaymentActivity::class.java).get()
        // On the free plan, turning on 3DS shows the subscription banner text and nothing is
        // saved.
        press(payment.findViewById<InfoSwitchView>(R.id.enableStrip3dsView).getSwitchView())
        assertEquals(payment.getString(R.string.TXT_SUBSCRIPTION_CUSTOM_BANNER), dialog()?.contentView?.text?.toString())
        assertNull(server.lastRequest("set_store_details"))
    }

    @Test
    fun atomeWithoutAPasswordIsRefused() {
        login()
        val atome = launch(AtomeSettingActivity::class.java).get()
        atome.findViewById<InfoEditTextView>(R.id.userNameView).setContent("amy-atome")
        atome.tap(R.id.rightItem)
        // The confirmation is accepted, but the empty password stops the save with a message.
        dialog()!!.getActionButton(DialogAction.POSITIVE).performClick()
        idle()
        // Here the prompt and the field name are joined with no separator.
        assertEquals(atome.getString(R.string.TXT_APP_Msg_input_field) + atome.getString(R.string.TXT_MEMBER_Password),
                dialog()?.contentView?.text?.toString())
        assertNull(server.lastRequest("payment_methods/atome"))
        // Nothing is sent and no screen is started.
        assertNull(shadowOf(atome).nextStartedActivity)
    }
}

/** Anteraja (Indonesian stores) is plan-gated: a free plan meets the upgrade prompt. */
class AnterajaPlanTest : AppTest() {
    /**
     * Its own data: a single free-plan store in IDR, the case this switch is gated for.
     */
    override val data: String? = """
        {"accounts": [{"email": "ina@example.com", "password": "secret1", "plan": "free",
          "store": {"store_username": "inashop", "store_full_name": "Ina Shop", "currency": "IDR"}}]}
    """.trimIndent()

    @Test
    fun anterajaOnTheFreePlanMeetsTheUpgradePrompt() {
        // Logs in as the account seeded here instead of the default one.
        login("ina@example.com")
        val mailing = launch(DomesticMailingBasicActivity::class.java).get()
        val switch = mailing.findViewById<LockerItemCardView>(R.id.anterajaSwitchView).toggleSwitchView
        // The same pressed click as press in DeliveryPaymentTest, so the listener treats it as the
        // user's change.
        switch.isPressed = true
        switch.performClick()
        switch.isPressed = false
        idle()
        // A plain cast, so the test fails outright if the latest dialog is not a MaterialDialog.
        val dialog = (ShadowDialog.getLatestDialog() as MaterialDialog)
        assertEquals(mailing.getString(R.string.TXT_Store_Anteraja_Upgrade_Plan_Setting_Hint), dialog.contentView?.text?.toString())
        assertNull(shadowOf(mailing).nextStartedActivity)
        // Neither a settings screen nor the enable request may follow the prompt.
        assertNull(server.lastRequest("anteraja/enable"))
    }
}
