/*
 * Edits the receiver name, phone and email of an order and sends the changes to the server. The
 * OrderModel passed in the intent fills the three fields. Going back compares the fields with that
 * model and asks whether to save first. Saving validates the fields into a nested request map and
 * calls DataRepository. On success it posts a sticky order-detail refresh event and closes the
 * screen.
 */
package com.garmerel.boutir.activity.order

import android.os.Bundle
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.order.models.OrderModel
import com.garmerel.boutir.app.EventConstantForOrder
import com.garmerel.boutir.manager.DataRepository
import com.garmerel.boutir.manager.onEditReceiver
import com.garmerel.boutir.utils.BTThrowable
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import com.garmerel.boutir.utils.showConfirmDialog
import kotlinx.android.synthetic.main.activity_edit_order_detail_customer_info.*
import org.greenrobot.eventbus.EventBus

class EditOrderDetailCustomerInfoActivity: BasicActivity() {

    companion object{
        const val EditOrderKey = "EditOrderKey"
    }

    private lateinit var orderModel : OrderModel

    override fun setLayout(): Int? = R.layout.activity_edit_order_detail_customer_info

    override fun onBindView(savedInstanceState: Bundle?) {
        initCommon()
        initEvent()
    }

    /**
     * With unsaved changes the confirm dialog takes the place of leaving. OK saves, and the screen
     * closes only if that save succeeds. Declining leaves the screen open.
     */
    override fun onBackPressed() {
        if(needToSave()){
            showConfirmDialog(getString(R.string.TXT_STORE_Save_Before_Back), true){ isOk ->
                if(isOk)  callService()
            }
            return
        }
        finish()
    }

    private fun initCommon(){
        // Precondition: the order must arrive as a Serializable extra under EditOrderKey, because
        // the cast fails when it is missing.
        orderModel = intent.getSerializableExtra(EditOrderKey) as OrderModel
        bindData()
    }

    private fun initEvent(){
        toolbar.leftIconView.setOnShakeProofClickListener {
            onBackPressed()
        }.addTo()

        toolbar.rightTextView.setOnShakeProofClickListener {
            callService()
        }.addTo()
    }

    private fun bindData(){
        // First and last name are joined with no separator, and a null last name adds nothing,
        // e.g. "Ann" with a null last name shows "Ann".
        editReceiverNameView.setContent( orderModel.buyInfo.firstName + (orderModel.buyInfo.lastName ?: ""))
        editPhoneView.setContent(orderModel.buyInfo.phone)
        editEmailView.setContent(orderModel.buyInfo.email)
    }

    private fun needToSave(): Boolean{

        // Returns false only when all three trimmed fields equal the stored first name, phone and
        // email. Any single difference means there is something to save.
        if(orderModel.buyInfo.firstName == editReceiverNameView.content.trim()
            && orderModel.buyInfo.phone == editPhoneView.content.trim()
            && orderModel.buyInfo.email == editEmailView.content.trim()
        ){
            return false
        }
        return true
    }

    private fun verificationData() : HashMap<String, Any>{

        var name: String = editReceiverNameView.content.trim()
        var phone: String = editPhoneView.content.trim()
        var email: String = editEmailView.content.trim()

        // Fields are checked in the order name, phone, email, so only the first empty one is
        // reported, always with code 699.
        if (name.isEmpty())            throw  BTThrowable(getString(R.string.TXT_APP_Msg_input_field)+ " : " + getString(R.string.TXT_STORE_Delivery_Name), 699)
        if (phone.isEmpty())            throw  BTThrowable(getString(R.string.TXT_APP_Msg_input_field)+ " : " + getString(R.string.TXT_STORE_Delivery_Phone), 699)
        if (email.isEmpty())            throw  BTThrowable(getString(R.string.TXT_APP_Msg_input_field)+ " : " + getString(R.string.TXT_ORDER_Email), 699)

        val receiverInfo : HashMap<String, Any> = HashMap()
        receiverInfo["phone"] = phone
        receiverInfo["first_name"] = name

        val recipientInfo : HashMap<String, Any>  = HashMap()
        recipientInfo["email"] = email

        // Shape of the request body: receiver holds phone and first_name, and recipient holds
        // email. callService then adds order_id at the top level.
        val content : HashMap<String, Any> = HashMap<String, Any>()
        content["receiver"] = receiverInfo
        content["recipient"] = recipientInfo


        return content

    }

    private fun callService(){
        try {
            // Validation runs before showLoading, so an empty field shows its message without a
            // loading indicator or a request.
            val content = verificationData()
            content["order_id"] = orderModel.id
            showLoading()
            DataRepository.shared.onEditReceiver(
                orderModel.id,
                params = content,
                completion = fun(error: BTThrowable?) {
                    hideLoading()
                    error?.let{
                        showMessageDialog(it.message)
                        return
                    }
                    // Posted sticky so the order detail screen receives the refresh flag even if
                    // it registers after this screen finishes.
                    EventBus.getDefault().postSticky(EventConstantForOrder.onRefreshOrderDetail(true))
                    finish()
                }
            )
        } catch (e: BTThrowable) {
            showMessageDialog(e.message)
        }
    }
}
