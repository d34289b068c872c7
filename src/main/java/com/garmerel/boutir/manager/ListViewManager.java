/*
 * Drives a paged, pull-to-refresh vertical list, acting both as the RecyclerView adapter and as
 * the loader that fetches pages from apiUrl. Callers register RecyclerCell types in cellClassList,
 * set apiUrl and an EventListener, then call reload; the listener supplies request params,
 * receives each parsed response in onLoadSuccess, and rows are appended with addCell. allCells is
 * the shared row model read by every adapter callback, and each row names its cell type by simple
 * class name. The isLoading, isLoadedAll and cursor fields tie reload, nextPage and the scroll
 * listener together so that reload and scroll paging are skipped while a fetch is pending.
 */
package com.garmerel.boutir.manager;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.garmerel.boutir.R;
import com.garmerel.boutir.app.App;
import com.garmerel.boutir.util.RSServerTaskListener;
import com.garmerel.boutir.util.network.ServerTaskManager;
import com.garmerel.boutir.utils.ColorUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ListViewManager extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public RecyclerView recyclerView;
    public View listContainerLayout;
    public ProgressBar listProgressView;
    public SwipeRefreshLayout listSwipeLayout;
    public TextView noResultView;
    public LinearLayoutManager layoutManager;
    public ServerTaskManager serverTaskManager = new ServerTaskManager();
    public ArrayList<CellHolder> allCells = new ArrayList<>();
    public ArrayList<RecyclerCell> cellClassList = new ArrayList<>();
    public boolean isLoading = false;
    public boolean isLoadedAll = false;
    public boolean supportPullToRefresh = true;
    public boolean supportPagination = true;
    public boolean shouldShowNoResultWhenEmpty = true;//Determine if you can show NoResult text
    public String apiUrl;
    public int currentPage = 0;
    public String cursor = "";
    public int currentTaskId = 0;
    public int preferredBackgroundColor = R.color.COLOR_White;
    public int preferredBackgroundColorWhenEmpty = R.color.COLOR_White;
    private Activity currencyActivity;


    /**
     * Views are looked up from the root of the given view, so that layout must contain
     * listRecyclerView, which is used at once, as well as the progress, swipe and no-result views
     * used later.
     */
    public ListViewManager(View layoutRootView) {
        this.listContainerLayout = layoutRootView;
        View rootView = layoutRootView.getRootView();
        // Captured once here; when it is null every background color update in reload, clean and
        // onSuccess is skipped.
        currencyActivity = FinishActivityManager.Companion.getShared().currentActivity();

        recyclerView = rootView.findViewById(R.id.listRecyclerView);
        layoutManager = new LinearLayoutManager(recyclerView.getContext(), RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(this);
        noResultView = rootView.findViewById(R.id.no_result_view);

        listProgressView = rootView.findViewById(R.id.listProgressView);
        if (listProgressView != null)
            listProgressView.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

        listSwipeLayout = rootView.findViewById(R.id.listSwipeLayout);
        if (listSwipeLayout != null) {
            listSwipeLayout.setOnRefreshListener(() -> {
                // The spinner is cleared at once; reload's showLoading turns it back on for the
                // fetch, and with pull-to-refresh off the gesture does nothing.
                listSwipeLayout.setRefreshing(false);
                if (supportPullToRefresh) {
                    reload();
                }

            });
        }


        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                // Without a listener neither the position callback nor pagination runs.
                if (eventListener == null) return;

                eventListener.onScrollToItemPosition(firstVisibleItem);

                // Paging starts only when the last fully visible position equals exactly the row
                // count minus 5: with 30 rows that is position 25.
                if (layoutManager.findLastCompletelyVisibleItemPosition() == allCells.size() - 5) {
                    // Loading further
                    if (!isLoadedAll && !isLoading && supportPagination) nextPage();
                }
            }
        });

    }

    /**
     * When null, loadDataFromServer requests nothing and cells are bound with a null listener.
     */
    public EventListener eventListener;

    public void setEventListener(EventListener eventListener) {
        this.eventListener = eventListener;
    }

    //---- Event Listener
    public static abstract class EventListener {
        public void onHandleIntent(Intent intent) {
        }

        public void onLoadStart() {
        }

        public void onReload() {
        }

        /**
         * The returned map is mutated by loadDataFromServer, which adds hits and, when present,
         * cursor.
         */
        public HashMap<String, String> onPrepareParams() {
            HashMap<String, String> urlParams = App.me.serverParams();
            return urlParams;
        }

        /**
         * Receives the whole body and its meta block as raw Gson maps; it runs before the empty
         * check, so rows added here decide whether the no-result view appears.
         */
        public void onLoadSuccess(Map json, Map meta) {
        }

        public void onCellEvent(View v, Object object, String action, Bundle extras) {
        }

        public void onScrollToItemPosition(int position) {
        }
    }

    //---- Recycler Cell
    public static abstract class RecyclerCell {
        /**
         * This simple name links CellHolder rows to their cell type, so each registered subclass
         * needs a distinct simple name.
         */
        public String getClassName() {
            return this.getClass().getSimpleName();
        }

        public abstract RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent);

        public abstract void bindViewHolderData(Object objectAtIndex, RecyclerView.ViewHolder holder, EventListener eventListener);
    }

    /**
     * A linear scan that returns null for an unregistered name; onBindViewHolder calls through the
     * result directly, so every class passed to addCell must have an entry in cellClassList.
     */
    protected RecyclerCell getCellClassByName(String className) {
        for (RecyclerCell rc : cellClassList) {
            if (rc.getClassName().equals(className)) return rc;
        }
        return null;
    }

    //----- Cell holder
    public class CellHolder {
        public Object object;
        public String cellClassName;

        public CellHolder(Object object, String cellClassName) {
            this.object = object;
            this.cellClassName = cellClassName;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // viewType is the index into cellClassList that getItemViewType produced.
        return cellClassList.get(viewType).onCreateViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        CellHolder cellHolder = allCells.get(position);
        getCellClassByName(cellHolder.cellClassName).bindViewHolderData(cellHolder.object, holder, eventListener == null ? null : eventListener);
    }

    @Override
    public int getItemCount() {
        return allCells.size();
    }

    @Override
    public int getItemViewType(int position) {
        // With cellClassList [HeaderCell, ItemCell], an "ItemCell" row gives type 1; an unmatched
        // name falls back to 0, the first registered cell.
        CellHolder cellHolder = allCells.get(position);
        for (int i = 0; i < cellClassList.size(); i++) {
            if (cellClassList.get(i).getClassName().equals(cellHolder.cellClassName)) return i;
        }
        return 0;
    }


    /**
     * Only c's simple name is stored, so c must be the registered RecyclerCell subclass for this
     * object; the adapter is not notified here.
     */
    public CellHolder addCell(Object object, Class c) {
        CellHolder cellHolder = new CellHolder(object, c.getSimpleName());
        allCells.add(cellHolder);
        return cellHolder;
    }


    //---- DataSource

    public void showLoading() {
        // Both views are used without null checks, so both must exist in the layout; hiding the
        // no-result text keeps an old empty state off screen during a new load.
        listProgressView.setVisibility(View.VISIBLE);
        noResultView.setVisibility(View.GONE);
        if (listSwipeLayout != null)
            listSwipeLayout.setRefreshing(true);
    }

    public void hideLoading() {
        listProgressView.setVisibility(View.GONE);
        if (listSwipeLayout != null)
            listSwipeLayout.setRefreshing(false);
    }


    public void reload() {
        // Ignored while a fetch is pending; rows are not cleared, so the background reflects the
        // rows from before the reload.
        if (isLoading) return;
        if (allCells.size() == 0) {
            // Empty list background

            if (currencyActivity != null) {
                recyclerView.setBackgroundColor(ColorUtils.Companion.getShared().getColor(currencyActivity, preferredBackgroundColorWhenEmpty));

            }
        } else {
            if (currencyActivity != null) {
                recyclerView.setBackgroundColor(ColorUtils.Companion.getShared().getColor(currencyActivity, preferredBackgroundColor));
            }
        }
        // Resetting page, cursor and isLoadedAll makes the request start from the first page with
        // no cursor parameter.
        isLoading = true;
        isLoadedAll = false;
        currentPage = 0;
        cursor = "";

        loadDataFromServer();


    }

    public void nextPage() {
        // isLoading is set first so the scroll listener skips further pages; currentPage is not
        // sent in the request below, which pages by cursor.
        isLoading = true;
        currentPage++;
        loadDataFromServer();
    }

    public void cancel() {
        // Stops the task started last and clears isLoading so reload and paging can run again.
        serverTaskManager.killTask(currentTaskId);
        isLoading = false;
    }

    public void loadDataFromServer() {
        // Needs both a listener and apiUrl; otherwise nothing is requested and no loading UI
        // appears.
        if (eventListener == null || apiUrl == null) return;
        showLoading();
        eventListener.onLoadStart();


        HashMap<String, String> urlParams = eventListener.onPrepareParams();
        // hits always comes from the app's page size, while cursor is only added once a response
        // has supplied one.
        urlParams.put("hits", App.me.getKPageSize());
        if (cursor.isEmpty() == false) urlParams.put("cursor", cursor);

        // The returned ID is kept so cancel can stop this request.
        currentTaskId = serverTaskManager.startTask(apiUrl, urlParams, new RSServerTaskListener() {
            @Override
            public void onStart() {
                showLoading();
                eventListener.onLoadStart();
            }

            @Override
            public void onSuccess(String resp) {
                hideLoading();
                // Assumes the last page unless the body carries a non-empty cursor:
                // {"cursor":"abc"} keeps paging on with cursor abc, while a missing or empty
                // cursor stops it.
                isLoadedAll = true;

                // Gson builds untyped maps here, so JSON numbers in json and meta arrive as
                // Double.
                Map json = new Gson().fromJson(resp, HashMap.class);

                Map meta = (Map) json.get("meta");
                String refreshResponseCursor = (String) json.get("cursor");
                if ((refreshResponseCursor != null && refreshResponseCursor.length() > 0)) {
                    cursor = refreshResponseCursor;
                    isLoadedAll = false;
                }

                eventListener.onLoadSuccess(json, meta);
                // Checked after the listener so the rows it added count: zero rows paints the
                // empty background and, if allowed, shows the no-result text.
                if (allCells.size() == 0) {
                    // Show No Result
                    if (currencyActivity != null) {
                        recyclerView.setBackgroundColor(ColorUtils.Companion.getShared().getColor(currencyActivity, preferredBackgroundColorWhenEmpty));
                    }
                    if (shouldShowNoResultWhenEmpty) {
                        noResultView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (currencyActivity != null) {
                        recyclerView.setBackgroundColor(ColorUtils.Companion.getShared().getColor(currencyActivity, preferredBackgroundColor));
                    }
                }

                // Cleared only after the listener and background updates have run.
                isLoading = false;

            }

            @Override
            public void onError(String resp, String errCode, String errMsg) {
                hideLoading();
                // Errors leave rows, cursor and isLoadedAll unchanged, so a later scroll near the
                // end can try the same page again.
                isLoading = false;
            }
        });
    }

    public void clean() {
        // After clear the list is always empty, so the empty-state background is the branch that
        // applies.
        allCells.clear();
        notifyDataSetChanged();
        if (allCells.size() == 0) {
            // Empty list background
            if (currencyActivity != null) {
                recyclerView.setBackgroundColor(ColorUtils.Companion.getShared().getColor(currencyActivity, preferredBackgroundColorWhenEmpty));
            }

        } else {
            if (currencyActivity != null) {
                recyclerView.setBackgroundColor(ColorUtils.Companion.getShared().getColor(currencyActivity, preferredBackgroundColor));
            }
        }

    }
}
