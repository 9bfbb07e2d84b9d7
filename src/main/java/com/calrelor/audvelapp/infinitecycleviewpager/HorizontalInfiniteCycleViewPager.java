package com.calrelor.audvelapp.infinitecycleviewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

/**
 * A ViewPager that shows its neighbouring pages at the sides (give it horizontal padding and
 * clipToPadding="false"), scaled down between the centre page's maximum scale and the side pages'
 * minimum scale. It does not really cycle: positions are the adapter's own.
 */
public class HorizontalInfiniteCycleViewPager extends ViewPager {

    private boolean mediumScaled;
    private float maxPageScale = 1f;
    private float minPageScale = 1f;
    private float centerPageScaleOffset;
    private float minPageScaleOffset;

    public HorizontalInfiniteCycleViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPageTransformer(false, new ScalePageTransformer());
    }

    /**
     * Makes page changes scroll for this many milliseconds, by putting a fixed-duration Scroller
     * in place of ViewPager's own. If that field cannot be reached, the default duration stays.
     */
    public void setScrollDuration(int duration) {
        try {
            // The private field "mScroller" is replaced through reflection. If it is found, every
            // later page scroll uses the new Scroller's duration, including scrolls ViewPager
            // starts by itself.
            Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
            scrollerField.setAccessible(true);
            scrollerField.set(this, new FixedDurationScroller(getContext(), duration));
        } catch (NoSuchFieldException | IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * With true, a page moving between the centre and a side takes the scales in between; with
     * false it is either at the maximum (nearer the centre) or at the minimum scale.
     */
    public void setMediumScaled(boolean mediumScaled) {
        this.mediumScaled = mediumScaled;
    }

    /** The centre page's scale. */
    public void setMaxPageScale(float maxPageScale) {
        this.maxPageScale = maxPageScale;
    }

    /** The side pages' scale. */
    public void setMinPageScale(float minPageScale) {
        this.minPageScale = minPageScale;
    }

    /** The gap in pixels between the centre page and its neighbours, once they are scaled. */
    public void setCenterPageScaleOffset(float centerPageScaleOffset) {
        this.centerPageScaleOffset = centerPageScaleOffset;
    }

    /** The gap in pixels between two side pages further out, once they are scaled. */
    public void setMinPageScaleOffset(float minPageScaleOffset) {
        this.minPageScaleOffset = minPageScaleOffset;
    }

    /** The adapter position of the current page. */
    public int getRealItem() {
        return getCurrentItem();
    }

    /**
     * Scales each page by its distance from the centre and moves the side pages in so that only
     * the offsets set above separate them.
     */
    private class ScalePageTransformer implements PageTransformer {
        @Override
        public void transformPage(View page, float position) {
            int clientWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
            // Before the first measure the width is 0. Returning here avoids dividing by it, and
            // the pages keep their last scale and shift.
            if (clientWidth <= 0) {
                return;
            }
            // ViewPager counts positions from the left padding edge; 0 here is the centre slot.
            float offset = position - (float) getPaddingLeft() / clientWidth;
            float distance = Math.min(Math.abs(offset), 1f);

            float scale;
            if (mediumScaled) {
                scale = maxPageScale - (maxPageScale - minPageScale) * distance;
            } else {
                // Without medium scaling a page switches scale halfway between slots.
                scale = distance < 0.5f ? maxPageScale : minPageScale;
            }
            page.setScaleX(scale);
            page.setScaleY(scale);

            // Scaling leaves (1 - scale) * width / 2 empty at each side of a page; the neighbours
            // are pulled in by that room less the wanted gap, and pages beyond them by their
            // own room less the smaller gap.
            int width = page.getWidth();
            // Example: width 1000, max scale 1, min scale 0.8, centre offset 20 gives 0 + 100 - 20
            // = 80 px for a page one slot away.
            float neighbourShift = (1f - maxPageScale) * width / 2f + (1f - minPageScale) * width / 2f
                    - centerPageScaleOffset;
            float shift = neighbourShift * distance;
            if (Math.abs(offset) > 1f) {
                // Each slot past the first adds the side page's full free room, less the smaller
                // gap. With min scale 0.8, width 1000 and min offset 10, that is 190 px per slot.
                shift += ((1f - minPageScale) * width - minPageScaleOffset) * (Math.abs(offset) - 1f);
            }
            // Pages right of centre move left and pages left of it move right, so both close in on
            // the centre.
            page.setTranslationX(offset > 0 ? -shift : shift);
        }
    }

    private static class FixedDurationScroller extends Scroller {
        private final int duration;

        FixedDurationScroller(Context context, int duration) {
            super(context, new DecelerateInterpolator());
            this.duration = duration;
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // The duration ViewPager passes in is always dropped in favour of the fixed one.
            super.startScroll(startX, startY, dx, dy, this.duration);
        }
    }

}
