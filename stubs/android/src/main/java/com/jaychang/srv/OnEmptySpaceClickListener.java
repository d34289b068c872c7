// Stand-in for SimpleRecyclerView (com.jaychang.srv): told of a tap on no row of a list.
package com.jaychang.srv;

public interface OnEmptySpaceClickListener {
    void onEmptySpaceClicked();
}
