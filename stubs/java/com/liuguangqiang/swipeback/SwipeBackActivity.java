// Stand-in for com.liuguangqiang.swipeback.SwipeBackActivity: an AppCompatActivity that finishes
// when the user drags from its drag edge (TOP unless set; null turns it off) across more than a
// third of the window. A drag counts only when it starts within the fifth of the window next to
// that edge. Touches are still delivered to the views as usual.
package com.liuguangqiang.swipeback;

import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;

public class SwipeBackActivity extends AppCompatActivity {

    private SwipeBackLayout.DragEdge dragEdge = SwipeBackLayout.DragEdge.TOP;
    private boolean tracking;
    private float downFromEdge;

    public void setDragEdge(SwipeBackLayout.DragEdge dragEdge) {
        this.dragEdge = dragEdge;
        if (dragEdge == null) {
            tracking = false;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (dragEdge == null) {
            return super.dispatchTouchEvent(ev);
        }
        View window = getWindow().getDecorView();
        boolean horizontal = dragEdge == SwipeBackLayout.DragEdge.LEFT || dragEdge == SwipeBackLayout.DragEdge.RIGHT;
        float size = horizontal ? window.getWidth() : window.getHeight();
        float fromEdge = distanceFromEdge(ev.getX(), ev.getY(), window);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downFromEdge = fromEdge;
                tracking = fromEdge < size / 5;
                break;
            case MotionEvent.ACTION_MOVE:
                if (tracking && fromEdge - downFromEdge > size / 3) {
                    tracking = false;
                    finish();
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                tracking = false;
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    private float distanceFromEdge(float x, float y, View window) {
        switch (dragEdge) {
            case LEFT:
                return x;
            case RIGHT:
                return window.getWidth() - x;
            case BOTTOM:
                return window.getHeight() - y;
            default:
                return y;
        }
    }
}
