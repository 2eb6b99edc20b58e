package com.miridor.analogretro.commonview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.miridor.analogretro.camera.adapter.FilterAdapter;

import unnamed.FilterItem;

/**
 * A horizontal strip of a FilterAdapter's tiles with one selected item (index 0, the original,
 * until another is chosen). A new selection, by tap or by the set/next methods, is reported with
 * false; a tap on the selected item is reported with true. Stepping stops at both ends.
 */
public class FilterListView extends HorizontalScrollView {

    public interface OnFilterClickListener {
        void onFilterClicked(int position, FilterItem item, boolean clickAgain);
    }

    private LinearLayout container;
    private FilterAdapter adapter;
    private int currentIndex = 0;
    private OnFilterClickListener clickListener;

    public FilterListView(Context context) {
        super(context);
        init();
    }

    public FilterListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setHorizontalScrollBarEnabled(false);
        container = new LinearLayout(getContext());
        container.setOrientation(LinearLayout.HORIZONTAL);
        addView(container, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setAdapter(FilterAdapter adapter) {
        this.adapter = adapter;
        container.removeAllViews();
        int gap = (int) (2 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < adapter.getCount(); i++) {
            final int index = i;
            View tile = adapter.getView(i, null, container);
            tile.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemTapped(index);
                }
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            lp.setMargins(gap, 0, gap, 0);
            container.addView(tile, lp);
        }
        currentIndex = Math.min(currentIndex, Math.max(0, adapter.getCount() - 1));
        updateTiles();
    }

    public void setCommonListener(OnFilterClickListener listener) {
        this.clickListener = listener;
    }

    public void setSelectedByIndex(int index) {
        if (adapter != null && index >= 0 && index < adapter.getCount()) {
            select(index);
        }
    }

    /** Selects the item with this filter id; unknown ids are ignored. */
    public void setItemSelectedById(int id) {
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i).id == id) {
                select(i);
                return;
            }
        }
    }

    /** Selects the next (forward) or previous item; nothing happens past either end. */
    public void nextOneSelected(boolean forward) {
        setSelectedByIndex(currentIndex + (forward ? 1 : -1));
    }

    /** Scrolls so the selected tile sits in the middle of the strip, as far as the strip allows. */
    public void scrolltoCurrentItem() {
        final View tile = container.getChildAt(currentIndex);
        if (tile == null) {
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                smoothScrollTo(tile.getLeft() - (getWidth() - tile.getWidth()) / 2, 0);
            }
        });
    }

    private void onItemTapped(int index) {
        if (index == currentIndex) {
            report(index, true);
        } else {
            select(index);
        }
    }

    private void select(int index) {
        currentIndex = index;
        updateTiles();
        scrolltoCurrentItem();
        report(index, false);
    }

    private void updateTiles() {
        for (int i = 0; i < container.getChildCount(); i++) {
            container.getChildAt(i).setSelected(i == currentIndex);
        }
    }

    private void report(int index, boolean again) {
        FilterItem item = adapter.getItem(index);
        if (clickListener != null) {
            clickListener.onFilterClicked(index, item, again);
        }
    }
}
