/*
 * A vertical, centred tile built in code: a 32 dp square icon above a small dark-grey label.
 * setData fills both from resource ids, and getText reads back the label's current text.
 */
package com.sytetix.fotoproedit.activity.adjust;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One adjust tool tile of the editor: its icon over its name.
 */
public class AdjustButtomItemView extends LinearLayout {

    private final ImageView iconView;
    private final TextView textView;

    public AdjustButtomItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        // Being clickable, the whole tile receives taps and gets the pressed state.
        setClickable(true);

        int iconSize = (int) (32 * getResources().getDisplayMetrics().density);
        iconView = new ImageView(context);
        addView(iconView, new LayoutParams(iconSize, iconSize));

        textView = new TextView(context);
        textView.setTextSize(11);
        textView.setTextColor(0xFF333333);
        textView.setGravity(Gravity.CENTER);
        addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Both arguments are resource ids, a drawable and a string, and neither is checked here.
     */
    public void setData(int drawableRes, int stringRes) {
        iconView.setImageResource(drawableRes);
        textView.setText(stringRes);
    }

    public CharSequence getText() {
        return textView.getText();
    }
}
