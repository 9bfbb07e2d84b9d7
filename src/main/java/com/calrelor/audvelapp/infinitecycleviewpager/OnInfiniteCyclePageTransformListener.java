/*
 * Callback pair that receives a page view and its float position, one method before the transform
 * and one after.
 */
package com.calrelor.audvelapp.infinitecycleviewpager;

import android.view.View;

public interface OnInfiniteCyclePageTransformListener {

    void onPreTransform(View view, float position);

    void onPostTransform(View view, float position);

}
