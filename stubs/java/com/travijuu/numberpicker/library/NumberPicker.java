// Stands in for com.travijuu:numberpicker's NumberPicker (not served): minus button, value, plus button.
package com.travijuu.numberpicker.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Fixed minimum of 1, with no maximum or listener, unlike the library, which reads its limits and
 * value from attributes.
 */
public class NumberPicker extends LinearLayout {

    private static final int MIN_VALUE = 1;

    private final TextView mValueView;
    private int mValue = MIN_VALUE;

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        Button minus = new Button(context);
        minus.setText("-");
        minus.setOnClickListener(v -> setValue(mValue - 1));

        mValueView = new TextView(context);
        mValueView.setGravity(Gravity.CENTER);
        mValueView.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        Button plus = new Button(context);
        plus.setText("+");
        plus.setOnClickListener(v -> setValue(mValue + 1));

        addView(minus);
        addView(mValueView);
        addView(plus);
        setValue(MIN_VALUE);
    }

    private void setValue(int value) {
        mValue = Math.max(MIN_VALUE, value);
        mValueView.setText(String.valueOf(mValue));
    }

    public int getValue() {
        return mValue;
    }
}
