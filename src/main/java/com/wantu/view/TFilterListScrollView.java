/*
 * Builds a scrollable row of filter items inside this view and tracks which one is highlighted.
 * addFilterItem appends each item as a vertical box with a thumbnail over a label, tagged with its
 * name, and its tap calls setItemSelected with notification on. Items are addressed by their
 * position in the row, and that position is captured when the item is appended. setItemSelected
 * and cancelSelected both store the choice in selectedIndex and then let updateItems repaint every
 * background.
 */
package com.wantu.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The editor's filter strip: one thumbnail with its name per filter. A tap selects the item and
 * reports it to the callback, also when it is already selected.
 */
public class TFilterListScrollView extends HorizontalScrollView {

    public interface Callback {
        void onFilterSelected(int index, String name);
    }

    private static final int COLOR_NORMAL = 0xFF3C3C3C;
    private static final int COLOR_SELECTED = 0xFFFFC107;

    private LinearLayout container;
    private Callback callback;
    /**
     * -1 means no item is highlighted; it is the starting state and the value cancelSelected
     * restores.
     */
    private int selectedIndex = -1;

    public TFilterListScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setHorizontalScrollBarEnabled(false);
        container = new LinearLayout(getContext());
        container.setOrientation(LinearLayout.HORIZONTAL);
        // The row wraps its width, so it can grow past the screen and scroll sideways inside this
        // view.
        addView(container, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void addFilterItem(Bitmap thumb, String name) {
        float density = getResources().getDisplayMetrics().density;
        // The new item's position equals the current child count, so the third item added gets 2;
        // the click listener keeps this value.
        final int index = container.getChildCount();

        LinearLayout item = new LinearLayout(getContext());
        item.setOrientation(LinearLayout.VERTICAL);
        item.setGravity(Gravity.CENTER_HORIZONTAL);
        // 3 dp in pixels, so a density of 2 gives 6 px; it is used for the padding and for the
        // side margins.
        int pad = (int) (3 * density);
        item.setPadding(pad, pad, pad, pad);
        item.setBackgroundColor(COLOR_NORMAL);

        ImageView image = new ImageView(getContext());
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setImageBitmap(thumb);
        // The thumbnail is a 50 dp square, and the label gets the same width so its text stays
        // under the image.
        int size = (int) (50 * density);
        item.addView(image, new LinearLayout.LayoutParams(size, size));

        TextView label = new TextView(getContext());
        label.setText(name);
        label.setTextSize(11);
        label.setTextColor(0xFFFFFFFF);
        label.setGravity(Gravity.CENTER);
        item.addView(label, new LinearLayout.LayoutParams(size, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The tag holds the name that setItemSelected passes to the callback.
        item.setTag(name);
        item.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setItemSelected(index, true);
            }
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_VERTICAL;
        lp.setMargins(pad, 0, pad, 0);
        container.addView(item, lp);
    }

    /** Replaces the thumbnail of item index; indexes outside the strip are ignored. */
    public void placeFilterItem(Bitmap thumb, int index) {
        if (index >= 0 && index < container.getChildCount()) {
            // Child 0 is the ImageView that addFilterItem adds first, so the cast holds for items
            // built there.
            ViewGroup item = (ViewGroup) container.getChildAt(index);
            ((ImageView) item.getChildAt(0)).setImageBitmap(thumb);
        }
    }

    public void setItemSelected(int index, boolean notify) {
        if (index < 0 || index >= container.getChildCount()) {
            return;
        }
        // An out-of-range index has already returned, so the previous selection and its highlight
        // stay.
        selectedIndex = index;
        updateItems();
        // With notify false the item is only highlighted; taps always pass true.
        if (notify && callback != null) {
            callback.onFilterSelected(index, (String) container.getChildAt(index).getTag());
        }
    }

    /** Leaves no item highlighted. */
    public void cancelSelected() {
        selectedIndex = -1;
        updateItems();
    }

    private void updateItems() {
        for (int i = 0; i < container.getChildCount(); i++) {
            // Every item is repainted, which clears the old highlight; with -1, no item matches.
            container.getChildAt(i).setBackgroundColor(i == selectedIndex ? COLOR_SELECTED : COLOR_NORMAL);
        }
    }
}
