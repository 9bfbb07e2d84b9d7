// Stand-in for com.liuguangqiang.swipeback.SwipeBackLayout: here only the holder of DragEdge, the
// edge a SwipeBackActivity is dragged from to close it (the drag itself is in SwipeBackActivity).
package com.liuguangqiang.swipeback;

public class SwipeBackLayout {

    public enum DragEdge {
        LEFT, TOP, RIGHT, BOTTOM
    }
}
