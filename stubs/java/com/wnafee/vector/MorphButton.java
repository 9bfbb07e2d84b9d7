// Stand-in for com.wnafee.vector.MorphButton (a toggle button morphing between two vector
// drawables). Here a CompoundButton that draws its own two icons with a Paint, toggled on click.
// As in the original, checked means state END and unchecked means START.
//
// How the app uses the states: PlayerActivity unchecks (START) while playing and checks (END) while
// paused; MiniPlayerFragment sets START while playing and END while paused. A tap on the button
// pauses during playback and plays otherwise, so START (playing) draws the two pause bars and END
// (paused) draws the play triangle.
package com.wnafee.vector;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;
import android.widget.CompoundButton;

public class MorphButton extends CompoundButton {

    public enum MorphState {
        START, END
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public MorphButton(Context context) {
        this(context, null);
    }

    public MorphButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MorphButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        int minSize = Math.round(48 * getResources().getDisplayMetrics().density);
        setMinimumWidth(minSize);
        setMinimumHeight(minSize);
    }

    public MorphState getState() {
        return isChecked() ? MorphState.END : MorphState.START;
    }

    /** Shows the given state at once; there is no morph animation, so animate changes nothing. */
    public void setState(MorphState state, boolean animate) {
        setChecked(state == MorphState.END);
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        invalidate();
    }

    /** Tints both icons, e.g. (0xFFFFFFFF, SRC_ATOP) draws them white. */
    public void setForegroundColorFilter(int color, PorterDuff.Mode mode) {
        paint.setColorFilter(new PorterDuffColorFilter(color, mode));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        // The icon fills 60% of the smaller side, centred.
        float size = Math.min(width, height) * 0.6f;
        float left = getPaddingLeft() + (width - size) / 2;
        float top = getPaddingTop() + (height - size) / 2;
        paint.setColor(getCurrentTextColor());
        if (isChecked()) {
            // END: play triangle pointing right.
            path.reset();
            path.moveTo(left + size * 0.15f, top);
            path.lineTo(left + size * 0.15f, top + size);
            path.lineTo(left + size * 0.95f, top + size / 2);
            path.close();
            canvas.drawPath(path, paint);
        } else {
            // START: two pause bars.
            float bar = size * 0.3f;
            canvas.drawRect(left + size * 0.1f, top, left + size * 0.1f + bar, top + size, paint);
            canvas.drawRect(left + size * 0.9f - bar, top, left + size * 0.9f, top + size, paint);
        }
    }
}
