// Stand-in for SimpleRecyclerView (com.jaychang.srv): asked for more cells when the list's end
// comes into view.
package com.jaychang.srv;

public interface OnLoadMoreListener {
    boolean shouldLoadMore();

    void onLoadMore();
}
