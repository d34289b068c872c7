package com.garmerel.boutir.activity.order

import android.Manifest
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.app.AlertDialog
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.jaychang.srv.SimpleCell
import com.jaychang.srv.SimpleRecyclerView
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.order.cells.OrderAmountDetailCell
import com.garmerel.boutir.activity.order.cells.OrderDetailDefaultCell
import com.garmerel.boutir.activity.order.cells.OrderDetailEditReceiverCell
import com.garmerel.boutir.activity.order.cells.OrderDetailMemberCell
import com.garmerel.boutir.activity.order.cells.OrderDetailProductItemCell
import com.garmerel.boutir.activity.order.cells.OrderDetailStateCell
import com.garmerel.boutir.activity.order.cells.OrderDetailSubInfoCell
import com.garmerel.boutir.activity.order.models.OrderCellActionType
import com.garmerel.boutir.activity.order.models.OrderCellLayoutModel
import com.garmerel.boutir.activity.order.models.OrderCellType
import com.garmerel.boutir.activity.order.models.OrderModel
import com.garmerel.boutir.activity.order.models.OrderStateType
import com.garmerel.boutir.activity.order.viewModels.OrderDetailsViewModel
import com.garmerel.boutir.activity.people.PeopleMemberDetailsActivity
import com.garmerel.boutir.activity.store.models.ShippingType
import com.garmerel.boutir.app.App
import com.garmerel.boutir.app.EventConstantForOrder
import com.garmerel.boutir.manager.ApiResult
import com.garmerel.boutir.model.CurrencyType
import com.garmerel.boutir.utils.AppUtils
import com.garmerel.boutir.utils.ColorUtils
import com.garmerel.boutir.utils.OpenUrlUtils
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import com.garmerel.boutir.widget.custom.ImagePicker
import com.garmerel.boutir.widget.theme.ThemeButton
import com.garmerel.boutir.widget.theme.ThemeLinearLayout
import com.garmerel.boutir.widget.theme.ThemeTextView
import io.reactivex.rxjava3.kotlin.subscribeBy
import java.io.File
import java.io.IOException
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.internals.AnkoInternals
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf

class OrderDetailsActivity : BasicActivity() {

    companion object {
        const val ORDERID = "ORDERID"
        const val ORDERINFO = "ORDERINFO"
        const val INTENTBOOLEANEXTRA = "com.garmerel.boutir.orderdetail.isAlbum"
        const val ISENTERFORSEARCH = "ISENTERFORSEARCHKEY"
    }

    /**
     * A missing extra gives an empty id rather than null.
     */
    private val orderId: String by lazy { intent?.getStringExtra(ORDERID) ?: "" }
    private val _orderModel: OrderModel? by lazy { intent?.getSerializableExtra(ORDERINFO) as? OrderModel }

    /**
     * Koin passes the id and the intent's order to the view model when it is first used.
     */
    private val viewModel: OrderDetailsViewModel by viewModel { parametersOf(orderId, _orderModel) }

    private lateinit var dataArray: MutableList<OrderCellLayoutModel>
    /**
     * Replaced by every successful load in bindAndSetupData.
     */
    private var orderModel: OrderModel? = _orderModel
    private lateinit var imagePicker: ImagePicker
    private var isEnterForSearch: Boolean = false
    private var isRefreshSearchList = false

    override fun setLayout(): Int = R.layout.activity_order_details

    override fun onBindView(savedInstanceState: Bundle?) {
        needBackButton = true
        findViewById<ThemeTextView>(R.id.rightItem).text = getString(R.string.TXT_ORDER_Order_action_decline)

        findViewById<SwipeRefreshLayout>(R.id.recyclerRefreshLayout).setColorSchemeColors(ContextCompat.getColor(this, R.color.COLOR_Theme_Green))
        dataArray = mutableListOf()


        findViewById<AppCompatTextView>(R.id.trackingTitle).visibility = View.GONE
        findViewById<AppCompatEditText>(R.id.trackingNumber).visibility = View.GONE
        findViewById<ThemeButton>(R.id.orderUploadButton).visibility = View.GONE
        isEnterForSearch = intent.getBooleanExtra(ISENTERFORSEARCH, false)
        findViewById<ConstraintLayout>(R.id.tracking_layout).visibility = View.GONE

        // Before the order loads, the decline item shows only for child-store accounts.
        // setUpBottomViewState later decides it from the state and the account.
        findViewById<ThemeTextView>(R.id.rightItem).visibility = if (App.me.account?.isChildStore == true) View.VISIBLE else View.GONE

        imagePicker = ImagePicker.create(this)
        initEvent()

        // The refresh spinner is cleared only on success, and success rebinds every cell and the
        // bottom bar.
        viewModel.orderModelListData.observe(this) {
            if (it is ApiResult.Loading) {
                hideKB()
                showLoading()
            } else if (it is ApiResult.Error) {
                showLoading()
                it.throwable.message?.let { str -> showMessageDialog(str) }

            } else if (it is ApiResult.Success) {
                hideLoading()
                findViewById<SwipeRefreshLayout>(R.id.recyclerRefreshLayout).isRefreshing = false
                bindAndSetupData(it.result)

            }
        }
        // Shows the spinner for the first load, which pull-to-refresh also triggers.
        findViewById<SwipeRefreshLayout>(R.id.recyclerRefreshLayout).isRefreshing = true
        viewModel.loadOrder()
    }

    /**
     * Registering here and unregistering in onStop means sticky events are received only while the
     * screen is visible.
     */
    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Events are posted only after a status change was sent. They are sticky so the list screen
     * receives them even if it registers after this screen finishes. The search flow gets the
     * updated order; otherwise the whole list is asked to refresh.
     */
    override fun onBackPressed() {
        if (isRefreshSearchList) {
            if (isEnterForSearch) {
                orderModel?.let { EventBus.getDefault().postSticky(EventConstantForOrder.OnUpdateSearchOrderList(it)) }
            } else {
                EventBus.getDefault().postSticky(EventConstantForOrder.OnRefreshOrderList(true))
            }
        }
        finish()
    }

    /**
     * Sticky, so an event posted while another screen was on top is delivered when this screen
     * registers again in onStart. Removing it stops the same refresh from repeating on the next
     * onStart.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onRefreshOrderDetail(event: EventConstantForOrder.onRefreshOrderDetail) {
        EventBus.getDefault().removeStickyEvent(event)
        if (event.isRefresh) {
            showLoading()
            viewModel.loadOrder()
        }
    }

    // region PRIVATE METHOD
    private fun initEvent() {
        findViewById<ThemeTextView>(R.id.rightItem).setOnShakeProofClickListener {
            showDeclineDialog()
        }.addTo()

        findViewById<ThemeButton>(R.id.orderMarkButton).setOnShakeProofClickListener {
            onRemarkAction()
        }.addTo()

        findViewById<ThemeButton>(R.id.orderUploadButton).setOnShakeProofClickListener {
            onUploadBankTransfer()
        }.addTo()

        // swipe refresh layout
        findViewById<SwipeRefreshLayout>(R.id.recyclerRefreshLayout).setOnRefreshListener {
            viewModel.loadOrder()
        }
    }

    /**
     * Runs after every load. Each branch sets only some views, and all others keep what onBindView
     * or an earlier call left. For example, orderMarkButton hidden in the PAID locker case is not
     * made visible again here.
     */
    private fun setUpBottomViewState() {
        findViewById<ThemeTextView>(R.id.rightItem).visibility = View.VISIBLE

        val rightTextId: Int = when (orderModel?.getOrderStates()) {
            OrderStateType.WaitingPickup -> {
                findViewById<AppCompatTextView>(R.id.trackingTitle).visibility = View.VISIBLE
                findViewById<AppCompatEditText>(R.id.trackingNumber).visibility = View.VISIBLE
                R.string.TXT_ORDER_Order_action_confirm_shipment
            }
            OrderStateType.WaitingReceipt, OrderStateType.ToBeVerified -> {
                findViewById<AppCompatTextView>(R.id.trackingTitle).visibility = View.GONE
                findViewById<AppCompatEditText>(R.id.trackingNumber).visibility = View.GONE

                /**
                 * No need to update receipt state if currency is IDR
                 */
                findViewById<ThemeButton>(R.id.orderUploadButton).visibility = View.VISIBLE
                if (orderModel?.currency == CurrencyType.IDR.currencyName) {
                    findViewById<ThemeButton>(R.id.orderUploadButton).visibility = View.GONE
                }

                R.string.TXT_Order_Detail_Confirm_Payment_Received
            }
            OrderStateType.PAID -> {
                findViewById<ThemeButton>(R.id.orderUploadButton).visibility = View.GONE
                findViewById<AppCompatTextView>(R.id.trackingTitle).visibility = View.VISIBLE
                findViewById<AppCompatEditText>(R.id.trackingNumber).visibility = View.VISIBLE

                findViewById<AppCompatEditText>(R.id.trackingNumber).isEnabled = true
                // For a locker shipment that already has a shipment id, the tracking field is
                // locked and the mark button is hidden.
                if (orderModel?.itemShippingOption?.getShippingType() == ShippingType.AlfredLocker &&
                    !orderModel?.alfredDeliveryShipmentId.isNullOrEmpty()
                ) {
                    findViewById<ThemeButton>(R.id.orderMarkButton).visibility = View.GONE
                    findViewById<AppCompatEditText>(R.id.trackingNumber).isEnabled = false
                }

                R.string.TXT_ORDER_Order_action_confirm_shipment
            }
            OrderStateType.Failed -> {
                findViewById<ThemeTextView>(R.id.rightItem).visibility = View.GONE
                R.string.TXT_ORDER_Order_action_confirm_shipment
            }
            OrderStateType.Done -> {
                findViewById<ThemeTextView>(R.id.rightItem).visibility = View.GONE
                findViewById<ThemeButton>(R.id.orderUploadButton).visibility = View.GONE

                // With no seller remark, the mark button becomes a disabled, transparent label
                // that reads as shipped.
                if (orderModel?.sellerremark.isNullOrEmpty()) {//用戶查看以運送，也沒有填返貨單的訂單
                    findViewById<AppCompatTextView>(R.id.trackingTitle).visibility = View.GONE
                    findViewById<AppCompatEditText>(R.id.trackingNumber).visibility = View.GONE
                    findViewById<AppCompatTextView>(R.id.tv_trackingNumber).visibility = View.GONE
                    findViewById<ThemeButton>(R.id.orderMarkButton).isEnabled = false
                    findViewById<ThemeButton>(R.id.orderMarkButton).setBackgroundResource(R.color.transparent)
                    findViewById<ThemeButton>(R.id.orderMarkButton).setTextColor(ContextCompat.getColor(this, R.color.COLOR_Main_Charcoal))

                    R.string.TXT_ORDER_Order_status_shipped
                } else {
                    findViewById<ThemeButton>(R.id.orderMarkButton).visibility = View.GONE
                    findViewById<AppCompatTextView>(R.id.trackingTitle).visibility = View.VISIBLE
                    findViewById<AppCompatEditText>(R.id.trackingNumber).visibility = View.GONE
                    findViewById<AppCompatTextView>(R.id.tv_trackingNumber).visibility = View.VISIBLE

                    setupTrackingNumberAction()

                    findViewById<AppCompatEditText>(R.id.trackingNumber).background = null
                    findViewById<AppCompatEditText>(R.id.trackingNumber).setText(orderModel?.sellerremark)

                    findViewById<AppCompatTextView>(R.id.tv_trackingNumber).text =
                        orderModel?.sellerremark

                    R.string.TXT_ORDER_Order_action_confirm_shipment
                }
            }
            else -> R.string.TXT_ORDER_Order_action_confirm_shipment
        }

        findViewById<ThemeButton>(R.id.orderMarkButton).text = resources.getString(rightTextId)

        // Child-store accounts never see the tracking area or the decline item, whatever the state
        // branch set above.
        if (App.me.account?.isChildStore == true) {
            findViewById<ConstraintLayout>(R.id.tracking_layout).visibility = View.GONE
            findViewById<ThemeTextView>(R.id.rightItem).visibility = View.GONE
        } else {
            // A failed order has nothing to track or confirm, so the tracking area is hidden.
            if (orderModel?.getOrderStates() == OrderStateType.Failed) {
                findViewById<ConstraintLayout>(R.id.tracking_layout).visibility = View.GONE
            } else {
                findViewById<ConstraintLayout>(R.id.tracking_layout).visibility = View.VISIBLE
            }
        }
    }

    private fun setupTrackingNumberAction() {
        findViewById<AppCompatTextView>(R.id.tv_trackingNumber).setOnClickListener {
            hideKB()
            copyToClipboard(findViewById<AppCompatTextView>(R.id.tv_trackingNumber).text.toString().trim())
        }
    }

    /**
     * A null order throws at the non-null assertion. orderModel is assigned first because bindData
     * callbacks and setUpBottomViewState read it.
     */
    private fun bindAndSetupData(order: OrderModel?) {
        orderModel = order

        dataArray.clear()
        dataArray = OrderCellLayoutModel.createLayoutModel(order!!, this).toMutableList()

        bindData()
        setUpBottomViewState()
    }

    /**
     * Rebuilds every cell on each load and replaces the list. Click callbacks read orderModel when
     * tapped, so they see the latest loaded order.
     */
    private fun bindData() {
        val cellArray = mutableListOf<SimpleCell<*, *>>()
        dataArray.forEach {
            when (it.cellType) {
                OrderCellType.Header,
                OrderCellType.OrderDetail,
                OrderCellType.ShippingMethod,
                OrderCellType.ReceiverDetails -> {
                    cellArray.add(
                        OrderDetailDefaultCell(it).apply {
                            setOnCellClickListener { itemModel ->
                                if (itemModel.subContent == null || itemModel.subContent is Int) {//Other type Content Not click
                                    return@setOnCellClickListener
                                }
                                if (itemModel.actionType == OrderCellActionType.Copy) {
                                    // Copy takes subContent as a non-empty String, or else the
                                    // second element of a Pair. For example, Pair(x, "ABC123")
                                    // copies "ABC123", and an empty second element copies nothing.
                                    val str = itemModel.subContent as? String
                                    if (str.isNullOrEmpty()) {
                                        val pair = itemModel.subContent as? Pair<*, *>
                                        val copy = pair?.second as? String ?: ""
                                        if (copy.isNotEmpty()) {
                                            copyToClipboard(copy)
                                        }
                                    } else {
                                        copyToClipboard(itemModel.subContent as String)
                                    }
                                } else if (itemModel.actionType == OrderCellActionType.OpenAndImage) {
                                    // OpenAndImage requires subContent to be a String. Any other
                                    // type throws at this cast.
                                    startActivity(
                                        Intent(this@OrderDetailsActivity, PhotoActivity::class.java)
                                            .putExtra("EXTRA_IMAGE_URL", itemModel.subContent as String)
                                    )
                                } else if (itemModel.actionType == OrderCellActionType.ChangeCallAndChat) {
                                    (itemModel.subContent as? String)?.let { openCallAndChatDialog(it) }
                                }
                            }
                        }
                    )
                }
                OrderCellType.PurchasedItems -> {
                    cellArray.add(OrderDetailProductItemCell(it))
                }
                OrderCellType.Member -> {
                    cellArray.add(
                        OrderDetailMemberCell(it).apply {
                            callBack = {
                                startActivity(
                                    Intent(this@OrderDetailsActivity, PeopleMemberDetailsActivity::class.java).apply {
                                        // Assumes an order has been loaded, since orderModel is
                                        // asserted non-null at tap time.
                                        putExtra("id", orderModel!!.customerId)
                                        putExtra("ISLOADORDERHISTORYKEY", true)
                                    }
                                )
                            }
                        }
                    )
                }
                OrderCellType.State -> {
                    cellArray.add(
                        OrderDetailStateCell(it).apply {
                            callBack = {
                                if (orderModel?.getOrderStates() == OrderStateType.PAID) {
                                    val status = orderModel!!.isDeliveryWithEasyParcel
                                    if (status) {
                                        OpenUrlUtils.shared.openBrowser(orderDetailUrl)
                                    }
                                } else if (orderModel?.getOrderStates() == OrderStateType.ToBeVerified) {
                                    startActivity(
                                        Intent(this@OrderDetailsActivity, PhotoActivity::class.java)
                                            .putExtra("EXTRA_IMAGE_URL", orderModel!!.servingUrl)
                                    )
                                }
                            }
                        }
                    )
                }
                OrderCellType.AmountDetail -> cellArray.add(OrderAmountDetailCell(it))
                OrderCellType.SubInfo -> {
                    cellArray.add(
                        OrderDetailSubInfoCell(it).apply {
                            setOnCellClickListener { itemModel ->
                                if (itemModel.actionType == OrderCellActionType.Copy) {
                                    val pair = itemModel.subContent as? Pair<*, *>
                                    val copy = pair?.second as? String ?: ""
                                    if (copy.isNotEmpty()) {
                                        copyToClipboard(copy)
                                    }
                                }
                            }
                        }
                    )
                }
                OrderCellType.EditReceiverDetail -> {
                    cellArray.add(
                        OrderDetailEditReceiverCell(it).apply {
                            setOnCellClickListener { itemModel ->
                                if (itemModel.actionType == OrderCellActionType.EditCustomerDetail) {
                                    orderModel?.let {
                                        // The extra key differs in case between the two edit
                                        // screens, "EditOrderKey" here and "EDITORDERKEY" below.
                                        // Each is passed as written.
                                        AnkoInternals.internalStartActivity(
                                            this@OrderDetailsActivity,
                                            EditOrderDetailCustomerInfoActivity::class.java,
                                            arrayOf("EditOrderKey" to it)
                                        )
                                    }
                                } else if (itemModel.actionType == OrderCellActionType.EditReceiverDetail) {
                                    orderModel?.let {
                                        AnkoInternals.internalStartActivity(
                                            this@OrderDetailsActivity,
                                            EditReceipientInfoActivity::class.java,
                                            arrayOf("EDITORDERKEY" to it)
                                        )
                                    }
                                }
                            }
                        }
                    )
                }
                else -> {
                    // Do Nothing
                }
            }
        }
        // Clearing before adding keeps a reload from duplicating cells.
        findViewById<SimpleRecyclerView>(R.id.recyclerView).removeAllCells()
        findViewById<SimpleRecyclerView>(R.id.recyclerView).addCells(cellArray)
    }

    private fun copyToClipboard(copyTxt: String) {
        // Only the toast text is shortened. A 45-character text shows its first 30 characters plus
        // " ...", while all 45 are copied.
        val showString = if (copyTxt.length > 30) "${copyTxt.substring(0, 30)} ..." else copyTxt
        AppUtils.shared.copyText(this, copyTxt)
        showToast("\"$showString\" ${App.me.contextWithLocale.getString(R.string.TXT_ORDER_Is_Copied_To_Clipboard)}")
    }

    private fun openCallAndChatDialog(phoneNum: String) {
        val sheetDialog = BottomSheetDialog(this)
        val bottomSheetView = LayoutInflater.from(this).inflate(R.layout.bottom_sheet_order_action, null, false)

        addActionCartView(bottomSheetView, sheetDialog, phoneNum)

        sheetDialog.setContentView(bottomSheetView)
        sheetDialog.show()
    }

    private fun addActionCartView(view: View, sheetDialog: BottomSheetDialog, phoneNum: String) {

        view.findViewById<ThemeTextView>(R.id.titleView).text = phoneNum

        view.findViewById<TextView>(R.id.cancelView).setOnClickListener {
            sheetDialog.dismiss()
        }
        view.findViewById<TextView>(R.id.whatsAppView).setOnClickListener {
            // The number is placed in the link exactly as shown in the sheet title.
            OpenUrlUtils.shared.openBrowser("https://wa.me/${phoneNum}")
            sheetDialog.dismiss()
        }
        view.findViewById<TextView>(R.id.copyNumView).setOnClickListener {
            copyToClipboard(phoneNum)
            sheetDialog.dismiss()
        }
        view.findViewById<TextView>(R.id.callPhoneView).setOnClickListener {
            onCall(phoneNum)
            sheetDialog.dismiss()
        }
    }

    /**
     * ACTION_CALL needs CALL_PHONE at runtime. A denial offers the app's settings page instead.
     */
    private fun onCall(phoneNum: String) {
        rxPermissions.request(Manifest.permission.CALL_PHONE)
                .subscribeBy(
                    onError = {
                        it.message?.let { str -> showMessageDialog(str) }
                    },
                    onNext = { granted ->
                        if (granted) {
                            startActivity(Intent(Intent.ACTION_CALL).setData(Uri.parse("tel:${phoneNum}")))
                        } else {
                            showMessageDialog(
                                R.string.TXT_MEMBER_Setting,
                                R.string.TXT_APP_Cancel,
                                R.string.TXT_APP_Msg_Phone_Permission_Android
                            ) {
                                if (it) {
                                    startActivity(
                                        Intent(
                                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                            Uri.parse("package:$packageName")
                                        )
                                    )
                                }
                            }
                        }
                    }
                ).addTo()
    }

    /**
     * Kept as a field because onRemarkAction falls back to it as the seller remark when the
     * requested state code is not "1".
     */
    private var declineReason = ""
    private fun showDeclineDialog() {

        val builder = AlertDialog.Builder(this)
        builder.apply {
            setTitle(getString(R.string.TXT_ORDER_Order_action_decline))
            setMessage(getString(R.string.TXT_ORDER_Decline_reason))

            val input = EditText(this@OrderDetailsActivity).apply {
                setTextColor(Color.BLACK)
                requestFocus()
                backgroundTintList = ColorStateList.valueOf(ColorUtils.shared.queryThemePrimaryColor(context))
            }
            setView(input)

            setPositiveButton(getString(R.string.TXT_APP_Ok)) { dialog, _ ->
                dialog.dismiss()
                hideKB()
                declineReason = input.text.toString().trim()
                // The flag makes back navigation refresh the order list.
                viewModel.callServer("2", declineReason)
                isRefreshSearchList = true
            }
            // Only the two buttons close the dialog, so the keyboard is always hidden on exit.
            setCancelable(false)
            setNegativeButton(getString(R.string.TXT_APP_Cancel)) { dialog, _ ->
                hideKB()
                dialog.dismiss()
            }

        }.show()
    }

    private var confirmShipmentReason = ""
    private fun onRemarkAction() {
        // From WaitingReceipt or ToBeVerified this requests PAID. From every other state,
        // including a null order, it requests Done.
        val (titleId, requestStatus) = when (orderModel?.getOrderStates()) {
            OrderStateType.WaitingReceipt, OrderStateType.ToBeVerified ->
                Pair(R.string.TXT_ORDER_Order_action_confirm_payment, OrderStateType.PAID)
            else ->
                Pair(R.string.TXT_ORDER_Order_action_transaction_done, OrderStateType.Done)
        }
        val title = getString(titleId)
        val message = getString(R.string.TXT_APP_Are_you_sure)
        showConfirmDialog(title, message, R.string.TXT_APP_Ok, R.string.TXT_APP_Cancel, completion = {
            if (it) {
                confirmShipmentReason = findViewById<AppCompatEditText>(R.id.trackingNumber).text.toString().trim()
                // The recorded field text is sent only when the requested state's code is "1".
                // Otherwise the last decline reason is sent, which is empty unless the decline
                // dialog was confirmed earlier on this screen.
                val sellerRemark = if (requestStatus.state == "1") confirmShipmentReason else declineReason
                viewModel.callServer(requestStatus.state, sellerRemark)
                isRefreshSearchList = true
            }
        })
    }

    /**
     * Straight to the picker while waiting for receipt. From ToBeVerified a receipt already
     * exists, so replacing it is confirmed first.
     */
    private fun onUploadBankTransfer() {
        if (orderModel?.getOrderStates() == OrderStateType.WaitingReceipt) {
            showBankTransferBottomSheet()
        } else {
            showConfirmDialog("", getString(R.string.TXT_Order_Detail_Reupload_Receipt_Confirmation), R.string.TXT_APP_Ok, R.string.TXT_APP_Cancel, completion = {
                if (it) showBankTransferBottomSheet()
            })
        }
    }

    private fun showBankTransferBottomSheet() {
        val sheetDialog = BottomSheetDialog(this)
        val bottomSheetView = LayoutInflater.from(this).inflate(R.layout.bottom_sheet_order_upload_bank_transfer, null, false)

        addUploadTransferView(bottomSheetView, sheetDialog)

        sheetDialog.setContentView(bottomSheetView)
        sheetDialog.show()
    }

    /**
     * Registered as a property initializer so it exists before the activity is started. With
     * EXTRA_OUTPUT the camera may return no data intent, so the photo is read back from
     * mCurrentPhotoPath, which must be set before launch.
     */
    private val activityResultLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        if (result.resultCode != RESULT_OK) return@registerForActivityResult
        imagePicker.setPickSingleImageCallback(PickSingleImageCallback())
        imagePicker.processImage(Uri.parse(mCurrentPhotoPath))
    }

    private var mCurrentPhotoPath: String = ""
    /**
     * Forwards results to imagePicker, which handles the album pick flow. Camera results go
     * through activityResultLauncher.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        imagePicker.onActivityResult(requestCode, resultCode, data)
    }

    private fun addUploadTransferView(view: View, sheetDialog: BottomSheetDialog) {
        view.findViewById<ThemeLinearLayout>(R.id.albumView).setOnClickListener {
            sheetDialog.dismiss()
            getBankTransferImage(true)
        }
        view.findViewById<ThemeLinearLayout>(R.id.cameraView).setOnClickListener {
            sheetDialog.dismiss()
            getBankTransferImage(false)
        }
        view.findViewById<TextView>(R.id.cancelView).setOnClickListener {
            sheetDialog.dismiss()
        }
    }

    /**
     * requestEachCombined emits one combined result, granted only if all three permissions are
     * granted. Any denial shows the settings dialog, even for an album pick.
     */
    private fun getBankTransferImage(isAlbum: Boolean) {
        rxPermissions.requestEachCombined(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
                .subscribe { permission ->
                    if (permission.granted) {
                        if (isAlbum) {
                            imagePicker.pickSingleImage(PickSingleImageCallback()) // pick images from album
                        } else {
                            imageFromCamera() // take photo
                        }
                    } else {
                        showPermissionDialog()
                    }
                }.addTo()
    }

    private fun imageFromCamera() {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        intent.putExtra(INTENTBOOLEANEXTRA, false)

        // Create the File where the photo should go
        val photoFile: File? = try {
            // createImageFile returns the file and its path. The path is stored before the camera
            // starts because the result callback reads only that field.
            val output = viewModel.createImageFile(this)
            mCurrentPhotoPath = output.second
            output.first
        } catch (ex: IOException) {
            Log.e("error", ex.toString())
            // Error occurred while creating the File
            showPermissionDialog()
            null
        }
        // Continue only if the File was successfully created
        photoFile?.also {
            // The authority must match a FileProvider declared for this package, or getUriForFile
            // throws and the camera never starts.
            val photoURI: Uri = FileProvider.getUriForFile(
                this,
                "${applicationContext.packageName}.fileprovider",
                it
            )
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)

            activityResultLauncher.launch(intent)
        }
    }

    /**
     * Inner so it can reach viewModel. The picked or captured image goes straight to upload, and a
     * cancel does nothing.
     */
    private inner class PickSingleImageCallback : ImagePicker.PickSingleImageCallback {

        override fun onImageReady(uri: Uri) {
            viewModel.callUploadImage(uri)
        }

        override fun onCancel() {

        }

    }

    private fun showPermissionDialog() {
        showMessageDialog(
            R.string.TXT_MEMBER_Setting,
            R.string.TXT_APP_Cancel,
            R.string.TXT_APP_Msg_images_permission_android
        ) {
            startActivity(
                Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:$packageName")
                )
            )
        }
    }

    //endregion
    private val orderDetailUrl = "https://bit.ly/EPsignin"
}
