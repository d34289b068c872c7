/*
 * One fragment class serves two tabs, chosen by a position argument: tab 0 shows the ad-creation
 * buttons and tab 1 lists saved Facebook ad drafts. Draft loading and deletion results arrive as
 * ApiResult values on two streams of a Koin-provided view model, and a successful deletion
 * triggers a reload. Opening a draft, and the easy-setting path, first prepare the shared
 * createFacebookAdRepository and then start the next activity. onResume resets that repository and
 * reloads drafts when its isRefreshDraftList flag is set.
 */
package com.garmerel.boutir.activity.facebook.FaceBookAd

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.core.view.isVisible
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.jaychang.srv.SimpleRecyclerView
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicFragment
import com.garmerel.boutir.activity.facebook.FaceBookAd.cells.FacebookAdDraftCell
import com.garmerel.boutir.activity.facebook.FaceBookAd.models.FacebookDraftModel
import com.garmerel.boutir.activity.facebook.FaceBookAd.tools.CreateAdType
import com.garmerel.boutir.activity.facebook.FaceBookAd.viewModels.creation.CreateFBAdTypeMenuViewModel
import com.garmerel.boutir.manager.ApiResult
import com.garmerel.boutir.widget.dialog.CommonTipAlertView
import com.garmerel.boutir.widget.dialog.CustomerActionButton
import com.garmerel.boutir.widget.theme.ThemeTextView
import org.jetbrains.anko.startActivity
import org.koin.androidx.viewmodel.ext.android.getViewModel

class CreateFBAdTypeMenuTabFragment : BasicFragment() {

    /**
     * Set from the arguments in initCommon; until the view is created it stays 0, which onResume
     * treats as not being the draft tab.
     */
    private var position = 0

    companion object {

        const val ARG_POSITION = "position"

        /**
         * Stores the tab index in the arguments, so it is restored when the fragment is recreated;
         * getInstance(1) builds the draft-list tab.
         */
        fun getInstance(position: Int): CreateFBAdTypeMenuTabFragment = CreateFBAdTypeMenuTabFragment().apply {
            this.arguments = Bundle().apply {
                putInt(ARG_POSITION, position)
            }
        }
    }

    private val createFBAdTypeMenuViewModel by lazy(LazyThreadSafetyMode.NONE) { getViewModel<CreateFBAdTypeMenuViewModel>() }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater.inflate(R.layout.fragment_create_fb_type_menu_tab, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initCommon()
    }

    private fun initCommon() {
        // requireArguments throws if the fragment was built without arguments. Any value other
        // than 0 or 1 matches no branch, so no listeners or observers are set up.
        position = requireArguments().getInt(ARG_POSITION)
        when (position) {
            0 -> {
                requireView().findViewById<LinearLayout>(R.id.adContainer).isVisible = true
                requireView().findViewById<SimpleRecyclerView>(R.id.draftContainer).isVisible = false

                //創建廣告
                requireView().findViewById<LinearLayout>(R.id.easySettingButton).setOnClickListener {
                    openEasySettingInfoDialog()
                }
                requireView().findViewById<LinearLayout>(R.id.advanceSettingButton).setOnClickListener {
                    activity?.startActivity<CreateFacebookAdActivity>()
                }
            }
            1 -> {
                requireView().findViewById<LinearLayout>(R.id.adContainer).isVisible = false
                requireView().findViewById<SimpleRecyclerView>(R.id.draftContainer).isVisible = true

                // The activity is the lifecycle owner here, so these observers follow the
                // activity's lifecycle rather than the fragment view's.
                createFBAdTypeMenuViewModel.facebookDraftModelSubject.observe(requireActivity()) { result ->
                    when (result) {
                        is ApiResult.Loading -> showLoading()
                        is ApiResult.Error -> {
                            hideLoading()
                            // An error with a null message still hides the loading indicator but
                            // shows no dialog.
                            result.throwable.message?.let { showMessageDialog(it) }
                        }
                        is ApiResult.Success -> {
                            hideLoading()

                            bindDrafts(result.result)
                        }
                        else -> {}
                    }
                }

                createFBAdTypeMenuViewModel.deleteFacebookDraftModelSubject.observe(requireActivity()) { result ->
                    when (result) {
                        is ApiResult.Loading -> showLoading()
                        is ApiResult.Error -> {
                            hideLoading()
                            result.throwable.message?.let { showMessageDialog(it) }
                        }
                        is ApiResult.Success -> {
                            hideLoading()

                            // The list is not edited locally after a deletion; it is fetched
                            // again, and that Success reaches bindDrafts through the observer
                            // above.
                            createFBAdTypeMenuViewModel.onLoadFacebookDrafts()
                        }
                        else -> {}
                    }
                }
            }
        }
    }

    private fun bindDrafts(drafts: List<FacebookDraftModel>) {
        // With an empty list the hint shows and the recycler is left with no cells, because the
        // clear below still runs.
        requireView().findViewById<ThemeTextView>(R.id.noDataHintView).isVisible = drafts.isEmpty()

        val cells = mutableListOf<FacebookAdDraftCell>()
        // Old cells are removed first so that each reload replaces the list instead of adding to
        // it.
        requireView().findViewById<SimpleRecyclerView>(R.id.draftContainer).removeAllCells()
        drafts.forEach { draft ->
            cells += FacebookAdDraftCell(draft).apply {
                // The repository is seeded with this draft before the detail activity starts, so
                // that screen opens on the draft's data.
                onDraftCallback = {
                    createFBAdTypeMenuViewModel.createFacebookAdRepository.initCreateAdFormModel(it)

                    activity?.startActivity<CreateFacebookAdDetailActivity>()
                }

                onMenuCallback = {
                    openEditDraftDialog(it)
                }
            }
        }

        requireView().findViewById<SimpleRecyclerView>(R.id.draftContainer).addCells(cells)
    }

    /**
     * Delete closes the sheet and then requests deletion by draft.key; the outcome comes back
     * through deleteFacebookDraftModelSubject.
     */
    private fun openEditDraftDialog(draft: FacebookDraftModel) {
        val dialog = BottomSheetDialog(requireContext())

        val view = LayoutInflater.from(requireContext()).inflate(R.layout.bottom_sheet_facebook_action, null, false)
        view.findViewById<ThemeTextView>(R.id.deleteView).isVisible = true

        view.findViewById<ThemeTextView>(R.id.deleteView).setOnClickListener {
            dialog.dismiss()
            createFBAdTypeMenuViewModel.onDeleteFacebookDraft(draft.key)
        }
        view.findViewById<ThemeTextView>(R.id.cancelView).setOnClickListener {
            dialog.dismiss()
        }

        dialog.apply {
            setContentView(view)
            show()
        }
    }

    override fun onResume() {
        super.onResume()

        // This runs on every resume for both tabs, before the refresh check.
        createFBAdTypeMenuViewModel.createFacebookAdRepository.reSetData()

        // Only the draft tab reloads, and only when the flag is set; clearing the flag right away
        // stops later resumes from fetching again.
        if (position == 1 && createFBAdTypeMenuViewModel.createFacebookAdRepository.isRefreshDraftList) {
            createFBAdTypeMenuViewModel.onLoadFacebookDrafts()
            createFBAdTypeMenuViewModel.createFacebookAdRepository.isRefreshDraftList = false
        }
    }

    /**
     * Only confirming this dialog sets isEditAdName to false, calls confirmChangeAllProduct(true)
     * and sets the dynamicEasySetting type; the advanced button starts its activity without these
     * calls.
     */
    private fun openEasySettingInfoDialog() {
        val context = requireContext()
        val dialog = CommonTipAlertView(context).apply {
            titleView.text = context.resources.getString(R.string.TXT_Facebook_Ads_Create_Ad_Easy_Setting_Dialog_Desc)
        }
        val actionView = CustomerActionButton(context).apply {
            setOnClickListener {
                createFBAdTypeMenuViewModel.createFacebookAdRepository.isEditAdName = false
                createFBAdTypeMenuViewModel.createFacebookAdRepository.confirmChangeAllProduct(true)
                createFBAdTypeMenuViewModel.createFacebookAdRepository.setCreateType(CreateAdType.dynamicEasySetting)

                activity?.startActivity<CreateFacebookAdDetailActivity>()

                // The dialog is dismissed only after the activity has been started.
                dialog.dismiss()
            }
            titleView.text = context.resources.getString(R.string.TXT_APP_Ok)
            actionType = CustomerActionButton.CustomerActionType.normal
        }

        dialog.addActionButtons(actionView)
        dialog.show()
    }
}
