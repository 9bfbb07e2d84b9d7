/*
 * Dialog fragment that lets the user pick a duration on two or three side-by-side number wheels
 * and reports it to a listener. Callers set the starting time, total time and listener before the
 * dialog is created, since onCreateDialog reads all three when it builds the wheels. The starting
 * time is split into hours, minutes and seconds to preset the wheels. Pressing Set sends the
 * chosen duration in seconds; the other exits send 0.
 */
package com.calrelor.audvelapp.customs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.ArrayList;

public class NumberPickerDialog extends DialogFragment {

    private OnClickListener onClickListener;

    /**
     * Read in onCreateDialog as milliseconds, while the value passed to the listener is in
     * seconds.
     */
    private int initialTime;
    /**
     * Only decides whether the hours wheel is shown, by comparison with TheHelper.ONE_HOUR.
     */
    private int totalTime;
    /**
     * Shared labels for all three wheels, appended to in onCreateDialog.
     */
    private ArrayList<String> values = new ArrayList<>();

    public interface OnClickListener {
        void onClick(int time);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Builds 61 two-digit labels, "00" to "60"; a single-digit number such as 7 becomes "07".
        for (int i=0;i<=60;i++) {
            if (String.valueOf(i).length() == 1) {
                values.add("0"+String.valueOf(i));
            } else {
                values.add(String.valueOf(i));
            }
        }
        final NumberPicker hoursPicker =  new NumberPicker(getContext());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The hours and minutes wheels get a 10dp right margin to space them from the next wheel;
        // the seconds wheel, last in the row, gets none.
        lp.setMargins(0,0,convertToPx(10),0);
        hoursPicker.setLayoutParams(lp);
        // Wheel index equals the number on its label, so getValue() is used directly as hours,
        // minutes or seconds; index 60 is selectable on every wheel.
        hoursPicker.setMaxValue(values.size()-1);
        hoursPicker.setMinValue(0);
        hoursPicker.setDisplayedValues(values.toArray(new String[values.size()]));

        final NumberPicker minutesPicker =  new NumberPicker(getContext());
        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp1.setMargins(0,0,convertToPx(10),0);
        minutesPicker.setLayoutParams(lp1);
        minutesPicker.setMaxValue(values.size()-1);
        minutesPicker.setMinValue(0);
        minutesPicker.setDisplayedValues(values.toArray(new String[values.size()]));

        final NumberPicker secondsPicker =  new NumberPicker(getContext());
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        secondsPicker.setLayoutParams(lp2);
        secondsPicker.setMaxValue(values.size()-1);
        secondsPicker.setMinValue(0);
        secondsPicker.setDisplayedValues(values.toArray(new String[values.size()]));

        LinearLayout ll = new LinearLayout(this.getContext());
        LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ll.setLayoutParams(lp3);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        ll.setGravity(Gravity.CENTER_HORIZONTAL);
        ll.setPadding(convertToPx(56), 0, convertToPx(56), 0);
        // The hours column appears only when the total exceeds one hour.
        // When it is hidden, hoursPicker stays at h_ and is still counted in the result.
        if (totalTime > TheHelper.ONE_HOUR) ll.addView(hoursPicker);
        ll.addView(minutesPicker);
        ll.addView(secondsPicker);

        // Example: 3,723,000 ms gives 3723 seconds, so s_ = 3723 % 60 = 3, m_ = 62 % 60 = 2 and h_
        // = 1. Hours wrap at 24, so 25 hours presets the hours wheel to 1.
        long millis = initialTime;
        long s_ = millis / 1000 % 60;
        long m_ = millis / 1000 / 60 % 60;
        long h_ = millis / 1000 / 3600 % 24;

        hoursPicker.setValue((int)h_);
        minutesPicker.setValue((int)m_);
        secondsPicker.setValue((int)s_);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Set time to");
        builder.setPositiveButton("Set", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (onClickListener != null) {
                    // Sum in seconds: hours 1, minutes 2, seconds 3 give 3600 + 120 + 3 = 3723.
                    int h_a = hoursPicker.getValue()*60*60;
                    int m_a = minutesPicker.getValue()*60;
                    int s_a = secondsPicker.getValue();
                    onClickListener.onClick(h_a+m_a+s_a);
                }
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel, back or outside-touch cancel, and any dismissal all report 0. Like
                // "Set", they report nothing once the listener is gone (a recreated fragment).
                if (onClickListener != null)
                    onClickListener.onClick(0);
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (onClickListener != null)
                    onClickListener.onClick(0);
            }
        });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (onClickListener != null)
                    onClickListener.onClick(0);
            }
        });
        builder.setView(ll);
        AlertDialog dialog = builder.create();
        // Touching outside the dialog cancels it, which goes through the cancel listener above.
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    /**
     * Takes effect only if called before onCreateDialog, which reads it once to preset the wheels.
     */
    public void setInitialTime(int initialTime) {
        this.initialTime = initialTime;
    }

    public void setTotalTime(int totalTime) {
        this.totalTime = totalTime;
    }

    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    /**
     * Truncates toward zero: 10dp at density 1.5 gives 15px, and 56dp at density 2.75 gives 154px.
     */
    private int convertToPx(int dp) {
        Resources r = getContext().getResources();
        DisplayMetrics metrics = r.getDisplayMetrics();
        return (int) (dp * metrics.density);
    }
}
