/*
 * Shows whatever layout resource it is given. newInstance stores the layout id in the fragment's
 * arguments, and onCreateView reads it back from there and inflates it.
 */
package com.calrelor.audvelapp.customs;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * An intro slide showing a layout of the app's own.
 */
public class CustomLayoutIntro extends Fragment {

    /**
     * The id is kept in the arguments because that bundle survives fragment re-creation, unlike a
     * constructor parameter.
     */
    private static final String ARG_LAYOUT_RES_ID = "layoutResId";

    public static CustomLayoutIntro newInstance(int layoutResId) {
        CustomLayoutIntro fragment = new CustomLayoutIntro();
        Bundle args = new Bundle();
        args.putInt(ARG_LAYOUT_RES_ID, layoutResId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fragment must be created through newInstance, since without arguments getArguments()
        // returns null. attachToRoot is false because the fragment manager attaches the returned
        // view itself.
        return inflater.inflate(getArguments().getInt(ARG_LAYOUT_RES_ID), container, false);
    }

}
