/*
 * A checkbox preference whose title can wrap to several lines; each constructor only passes
 * through to the superclass.
 */
package com.ixlerel.dev7295.app665274;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference
        extends
            CheckBoxPreference {

    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    public CustomCheckboxPreference(Context context,
            AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context,
            AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomCheckboxPreference(Context context,
            AttributeSet attrs, int defStyleAttr,
            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Runs after the superclass binds the row, so it overrides any single-line setting from the
     * layout on every bind.
     */
    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        TextView titleView = (TextView) holder
                .findViewById(android.R.id.title);
        // Layouts without a view of that id are left unchanged.
        if (titleView != null) {
            titleView.setSingleLine(false);
        }
    }

}
