/*
 * Shows a product's FAB strings as a list, up to five, and lets the user pick, add, edit or
 * reorder them. The strings come in through intent extras and are kept in fabs. initDataSource
 * turns them into adapter rows, and initListView rebuilds the rows whenever fabs changes. The
 * toolbar's right button switches the list into drag mode; pressing it again saves the new order
 * to the server. The back button returns the list to the caller, except in select mode.
 */
package com.garmerel.boutir.activity.product

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.product.adapter.ProductFABListAdapter
import com.garmerel.boutir.app.App
import com.garmerel.boutir.app.EventConstant
import com.garmerel.boutir.manager.rx.RxServiceFactory
import com.garmerel.boutir.manager.rx.onSaveFab
import com.garmerel.boutir.model.CellTypeModel
import com.garmerel.boutir.utils.AppUtils
import com.garmerel.boutir.utils.ColorUtils
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import com.woxthebox.draglistview.DragListView
import kotlinx.android.synthetic.main.activity_product_fab_list.*
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.startActivityForResult

class ProductFABListNewActivity : BasicActivity() {
    companion object {
        val EXTRA_PRODUCT_ID = "EXTRA_PRODUCT_ID"
        val EXTRA_PRODUCT_FAB_LIST = "EXTRA_PRODUCT_FAB_LIST"
        val EXTRA_IS_SELECT_FAB = "EXTRA_IS_SELECT_FAB"
        val EXTRA_SELECTED_PRODUCT_FAB = "EXTRA_SELECTED_PRODUCT_FAB"
    }

    /**
     * Adapter callbacks for rows. They read fabs, itemId and isMaster, so they only work once
     * onBindView has filled those fields.
     */
    private val fabAdapterCallback = object: ProductFABListAdapter.Callback {
        override fun deleteFab(position: Int) {
            // This removes the row from the adapter's list only; fabs is left as it is.
            adapter.removeItem(position)
            adapter.notifyDataSetChanged()
        }

        override fun addNewFab() {
            // Allows at most five FABs. The editor gets the next slot key, so with two FABs it
            // receives "fab3".
            if (fabs.size < 5) {
                startActivityForResult<EditProductFABActivity>(
                    RESULT_ADD_PRODUCT_FAB,
                    EXTRA_PRODUCT_ID to itemId,
                    "EXTRA_PRODUCT_FAB_KEY" to "fab${fabs.size + 1}"
                )
            } else {
                showMessageDialog(R.string.TXT_PRODUCT_Product_FAB_alert)
            }
        }

        override fun didSelectItem(position: Int) {
            // Taps are ignored while rows are draggable, so dragging never opens the editor or
            // picks a FAB.
            if (adapter.isReorder) return
            // In select mode the tapped FAB goes back to the caller and the screen closes. A
            // non-master who is not selecting gets no action.
            if (isSelectingFAB || !isMaster) {
                if (isSelectingFAB) {
                    val intent = Intent()
                    intent.putExtra(EXTRA_SELECTED_PRODUCT_FAB, fabs[position])
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                }
            } else {
                // is master
                resultNo = position
                startActivityForResult<EditProductFABActivity>(
                    RESULT_ADD_PRODUCT_FAB,
                    EXTRA_PRODUCT_ID to itemId,
                    "EXTRA_PRODUCT_FAB" to fabs[position],
                    "EXTRA_PRODUCT_FAB_KEY" to "fab${fabs.size + 1}"
                )
            }
        }
    }

    private lateinit var adapter: ProductFABListAdapter
    /**
     * Defaults to false, but initCommon sets it to true when no account is signed in.
     */
    private var isMaster = false
    private var isSelectingFAB = false
    private var resultNo = 0

    private val RESULT_ADD_PRODUCT_FAB = 1000
    private val RESULT_EDIT_PRODUCT_FAB = 1001

    private var fabs: ArrayList<String> = arrayListOf()
    private var itemId: String = ""

    override fun setLayout(): Int? {
        return R.layout.activity_product_fab_list
    }

    override fun onBindView(savedInstanceState: Bundle?) {
        initCommon()


        initEvent()
    }

    /**
     * Each branch changes fabs and then calls initListView, so the adapter rows always reflect the
     * string list.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                RESULT_ADD_PRODUCT_FAB -> {
                    // An OK result for the add request adds the returned string to the end of the
                    // list. Requests started from didSelectItem come back on this branch too.
                    data?.getStringExtra("EXTRA_PRODUCT_FAB")?.let {
                        fabs.add(it)
                        initListView()
                    }
                }
            }
        } else {
            // A non-OK result for RESULT_EDIT_PRODUCT_FAB overwrites fabs[resultNo] with the
            // returned string.
            if (requestCode == RESULT_EDIT_PRODUCT_FAB) {
                data?.getStringExtra("EXTRA_PRODUCT_FAB")?.let {
                    fabs[resultNo] = it
                    initListView()
                }
            }
        }
    }

    private fun initCommon() {
// init data
        (intent.getSerializableExtra(EXTRA_PRODUCT_FAB_LIST) as? ArrayList<*>)?.let {
            it.forEach {
                fabs.add(it as String)
            }
        }
        intent.getStringExtra(EXTRA_PRODUCT_ID)?.let {
            itemId = it
        }
        isSelectingFAB = intent.getBooleanExtra(EXTRA_IS_SELECT_FAB, false)


        // bind data
        fabRootView.setBackgroundColor(ColorUtils.shared.queryThemeLightColor(this))

        // With no account, the user is treated as master and can edit.
        App.me.account?.let {
            isMaster = it.isMaster
        } ?: run {
            isMaster = true
        }

        // Drag starts switched off. The adapter's reorder flag is kept in step with
        // recyclerView.isDragEnabled at every switch.
        recyclerView.isDragEnabled = false
        recyclerView.setCanDragHorizontally(false)
        adapter = ProductFABListAdapter(
            initDataSource(),
            Pair(R.layout.cell_reorder_fab ,R.layout.list_button),
            R.id.dragHandleImageView, fabAdapterCallback)
        adapter.setReorderState(recyclerView.isDragEnabled)
        recyclerView.setLayoutManager(LinearLayoutManager(this))
        recyclerView.setAdapter(adapter, false)
        initListView()

        bindToolbarInfo()
    }

    private fun initEvent() {
        toolbar.leftIconView.setOnShakeProofClickListener {
            if (!isSelectingFAB) {
                val intent = Intent()
                // Outside select mode, leaving the screen always returns the current fabs,
                // including any reorder already saved.
                intent.putExtra(EXTRA_PRODUCT_FAB_LIST, fabs)
                setResult(Activity.RESULT_OK, intent)
                finish()
            } else {
                finish()
            }
        }.addTo()

        toolbar.rightTextView.setOnShakeProofClickListener {
            if (!adapter.isReorder) {
                // Go to reorder state
                recyclerView.isDragEnabled = true
                adapter.setReorderState(recyclerView.isDragEnabled)

                val mutableList = adapter.itemList
                // Rows with cell type 1 are removed, which is the add-button row, so only FAB rows
                // can be dragged.
                val items = mutableList.filter {
                    it.cellTypeIndex != 1
                }
                adapter.itemList.clear()
                adapter.itemList.addAll(items)
                adapter.notifyDataSetChanged()

                bindToolbarInfo()
            } else {
                // Ready to finish reorder, need to update to server
                callServerToReorderFAB()
            }
        }.addTo()

        recyclerView.setDragListListener(object : DragListView.DragListListenerAdapter() {
            override fun onItemDragStarted(position: Int) {
            }

            override fun onItemDragEnded(fromPosition: Int, toPosition: Int) {
            }
        })

    }

    /**
     * Each FAB becomes a type 0 row. Masters also get one type 1 add-button row at the end.
     */
    private fun initDataSource(): MutableList<CellTypeModel> {
        // convert fab to model
        val models = fabs.map {
            CellTypeModel(0, data = it)
        }.toMutableList()

        if (isMaster) {
            models.add(CellTypeModel(1, data = "AddNewFab"))
        }

        return models
    }

    private fun initListView() {
        adapter.itemList.clear()
        adapter.itemList.addAll(initDataSource())
        adapter.notifyDataSetChanged()
    }

    /**
     * Outside select mode and for masters, the right button reads Edit, or Save while reordering.
     * Otherwise it is blanked and the new-FAB button is hidden.
     */
    private fun bindToolbarInfo() {
        if (!isSelectingFAB && isMaster) {
            if (adapter.isReorder) {
                toolbar.rightTextView.text = getString(R.string.TXT_APP_Save)
            } else {
                toolbar.rightTextView.text = getString(R.string.TXT_APP_Edit)
            }
        } else {
            toolbar.rightTextView.text = ""
            newFabBtnView.visibility = View.GONE
        }
    }

    private fun callServerToReorderFAB() {
        // The order is read from the adapter's rows, which dragging has rearranged, and copied
        // back into fabs before the request is sent.
        val mutableList = adapter.itemList
        val items = mutableList.filter {
            it.cellTypeIndex != 1
        }.map {
            it.data as String
        }.toMutableList()

        fabs.clear()
        fabs.addAll(items)

        // pad with empty entries so that all five fab slots are sent
        val needFilNumber = (5 - items.size) - 1

        for (i in 0..needFilNumber) {
            items.add("")
        }

        val params = App.me.serverParams()
        params["item_id"] = itemId
        params["fab1"] = items[0]
        params["fab2"] = items[1]
        params["fab3"] = items[2]
        params["fab4"] = items[3]
        params["fab5"] = items[4]

        showLoading()

        val disposable = RxServiceFactory.shared.onSaveFab(params)
            .subscribe({ result ->
                hideLoading()
                // A non-null second element of the result means the server reported an error. The
                // error is logged only in debug builds and the user sees a generic dialog.
                if (result.second != null) {
                    val error = "存儲Fab排序異常 -> ${result.second ?: ""}"

                    if (AppUtils.shared.isDebug()) {
                        Log.i(ProductFABListNewActivity::class.java.simpleName, error)
                    }
                    showMessageDialog(R.string.TXT_APP_Msg_Load_Error)

                } else {
                    // On success, drag mode is switched off and the rows are rebuilt, which brings
                    // back the add-button row for masters.
                    recyclerView.isDragEnabled = false
                    adapter.setReorderState(false)

                    initListView()

                    // update product list
                    EventBus.getDefault().postSticky(EventConstant.ProductsUpdated())
                }

            }, { err ->
                hideLoading()
                // Stream errors are handled like server errors: the loading indicator is hidden,
                // the error is logged in debug, and a dialog is shown.
                val error = "存儲Fab排序異常 -> ${err}"

                //Error handler
                if (AppUtils.shared.isDebug()) {
                    Log.i(ProductFABListNewActivity::class.java.simpleName, error)
                }
                showMessageDialog(R.string.TXT_APP_Msg_Load_Error)

            })

        disposable.addTo()
    }

}
