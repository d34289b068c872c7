/*
 * Lets the store owner choose one cover image from banners fetched through DataManager at the
 * screen's pixel width, then saves that choice to the set_store_image endpoint. The choice is held
 * in mImageID and mImageUrl: bindBanner preselects the account's current cover, and a cell tap
 * replaces the choice and redraws the selection marks. Saving writes the choice into the cached
 * account, posts a sticky StoreCoverUpdated event and closes. An empty result hides the grid and
 * the save action and shows the no-data hint.
 */
package com.garmerel.boutir.activity.store;

import android.os.Bundle;
import android.view.View;

import com.jaychang.srv.SimpleCell;
import com.jaychang.srv.SimpleRecyclerView;
import com.garmerel.boutir.R;
import com.garmerel.boutir.activity.ProjectFragmentActivity;
import com.garmerel.boutir.app.App;
import com.garmerel.boutir.app.EventConstant;
import com.garmerel.boutir.data.DataCallback;
import com.garmerel.boutir.data.DataManager;
import com.garmerel.boutir.data.model.ApiResponse;
import com.garmerel.boutir.data.param.GetStoreImageParams;
import com.garmerel.boutir.model.StoreBanner;
import com.garmerel.boutir.util.network.ServerTaskListener;
import com.garmerel.boutir.widget.NToolbar;
import com.garmerel.boutir.widget.theme.ThemeTextView;

import java.util.HashMap;
import java.util.List;

import kotlin.Pair;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;

public class StoreBannerActivity extends ProjectFragmentActivity {
    NToolbar toolbar;
    SimpleRecyclerView recyclerView;
    ThemeTextView noDataHintView;

    /**
     * The current choice, shared by bindBanner, the cell click handler, selectCover and save;
     * mImageID stays null until a cover is preselected or tapped.
     */
    private String mImageID;
    private String mImageUrl;

    public void onCreate(Bundle savedInstanceState) {
        needActionBar = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_store_banner);

        init();
        initEvent();
        loadBanner();
    }

    private void init() {
        toolbar = (NToolbar) findViewById(R.id.toolbar);
        recyclerView = findViewById(R.id.recyclerView);
        noDataHintView = findViewById(R.id.noDataHintView);

        setSupportActionBar(toolbar);
        initRecyclerView();
        // The hint stays hidden while loading, so it appears only after bindBanner finds an empty
        // list.
        noDataHintView.setVisibility(View.GONE);

        if (App.me.isEnterpriseUser()) {
            initForEnterpriseUser();
        }
    }

    private void initForEnterpriseUser() {
        toolbar.setBackgroundColor(getResources().getColor(R.color.COLOR_Theme_Green));
        recyclerView.setBackgroundColor(getResources().getColor(R.color.COLOR_Bg));
    }

    private void initEvent() {
        toolbar.getLeftIconView().setOnClickListener(v -> finish());
        toolbar.getRightTextView().setOnClickListener(v -> save());
    }

    private void initRecyclerView() {
        // A grid with one column gives one full-width banner per row, with 8 spacing around and
        // between cells, edges included.
        recyclerView.useGridMode(1);
        recyclerView.setSpacingIncludeEdge(8);
    }

    private void loadBanner() {
        showLoading();

        GetStoreImageParams params = new GetStoreImageParams();
        // The screen width in pixels is sent with the request and also passed to each cell with
        // its banner.
        params.width = getScreenWidthInPx();

        DataManager.getInstance().getStoreImage(params, new DataCallback<List<StoreBanner>>() {
            @Override
            public void onSuccess(Call call, ApiResponse response, List<StoreBanner> data) {
                hideLoading();
                bindBanner(data);
            }

            @Override
            public void onError(Call call, String msg) {
                hideLoading();
                showMsg(msg);
            }

            @Override
            public void onFailure(Call call) {
                hideLoading();
                showNetworkErrorDialog();
            }
        });
    }

    private void bindBanner(List<StoreBanner> list) {
        for (StoreBanner item : list) {
            // Each cell holds a pair of the banner and the screen width; getFirst on that pair is
            // the banner itself.
            BannerNewCell cell = new BannerNewCell(new Pair<>(item, getScreenWidthInPx()));

            // A match with the account's cover id both marks the cell and seeds the choice, so
            // save works without a tap; if no banner matches, mImageID stays null and save asks
            // for a cover.
            if (item.getImageId().equals(App.me.getAccount().getCoverImageId())) {
                mImageID = item.getImageId();
                mImageUrl = item.getImageUrl();
                cell.setSelected(true);
            }

            // A tap only updates the choice and the marks; nothing is sent until the toolbar save.
            cell.setOnCellClickListener(imageItem -> {
                mImageID = imageItem.getFirst().getImageId();
                mImageUrl = imageItem.getFirst().getImageUrl();
                selectCover();
            });

            recyclerView.addCell(cell);
        }

        // With no banners the save action is hidden as well, so save cannot run on an empty list.
        if (recyclerView.isEmpty()) {
            noDataHintView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            toolbar.getRightTextView().setVisibility(View.GONE);
        } else {
            noDataHintView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            toolbar.getRightTextView().setVisibility(View.VISIBLE);
        }
    }

    /**
     * Marks only the cell whose id equals mImageID and clears every other cell, then refreshes the
     * whole adapter; with three cells and the second tapped, only the second stays selected.
     */
    private void selectCover() {
        for (SimpleCell cell : recyclerView.getAllCells()) {
            BannerNewCell c = (BannerNewCell) cell;
            if (c.getItem().getFirst().getImageId().equals(mImageID)) {
                c.setSelected(true);
            } else {
                c.setSelected(false);
            }
        }
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    private void save() {
        // Null means no cover was preselected and none was tapped.
        if(mImageID == null) {
            showMsg(App.me.getContextWithLocale().getString(R.string.TXT_APP_Msg_input_field)+": "+App.me.getContextWithLocale().getString(R.string.TXT_STORE_Store_Cover));
            return;
        }

        HashMap<String, String> p = App.me.serverParams();
        p.put("cover_imageId", mImageID);

        // stm is not declared in this class and comes from ProjectFragmentActivity.
        stm.startPost(App.Companion.getSERVER() + "/set_store_image", p, new ServerTaskListener() {
            @Override
            public void onStart() {
                showLoading();
            }

            @Override
            public void onSuccess(final String data) {
                hideLoading();
                // The cached account changes only after the server accepts the choice, so after an
                // error the old cover stays in place and the screen stays open.
                App.me.getAccount().setCoverImageId(mImageID);
                App.me.getAccount().setCoverServingUrl(mImageUrl);
                // Posted as sticky so that screens subscribing after this one finishes still
                // receive the update.
                EventBus.getDefault().postSticky(new EventConstant.StoreCoverUpdated());
                finish();
            }

            @Override
            public void onError(String result, String errorcode, String msg) {
                hideLoading();
                showMsg(msg);
            }
        });
    }

    public void showNetworkErrorDialog() {
        showMsg(getString(R.string.TXT_APP_Error_Network));
    }
}
