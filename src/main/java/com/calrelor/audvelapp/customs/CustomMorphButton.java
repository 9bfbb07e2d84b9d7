/*
 * MorphButton subclass with no added behaviour; its three constructors pass context, attributes
 * and default style straight to the superclass.
 */
package com.calrelor.audvelapp.customs;

import android.content.Context;
import android.util.AttributeSet;

import com.wnafee.vector.MorphButton;

public class CustomMorphButton extends MorphButton {

    public CustomMorphButton(Context context) {
        super(context);
    }

    public CustomMorphButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomMorphButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

}
