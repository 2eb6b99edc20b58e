/*
 * Builds one TextView tile per filter item, labelled with the item's name. Its colours come from
 * state lists, so a caller only calls setSelected on a tile to switch it between dark grey with
 * white text and amber with black text. Item ids are the filters' own ids.
 */
package com.miridor.analogretro.camera.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import unnamed.FilterItem;

/**
 * Tiles for FilterListView: one named tile per filter item, drawn light when selected and dark
 * otherwise.
 */
public class FilterAdapter extends BaseAdapter {

    private static final int COLOR_NORMAL = 0xFF3C3C3C;
    private static final int COLOR_SELECTED = 0xFFFFC107;

    private final Context context;
    private final List<FilterItem> items;

    public FilterAdapter(Context context, List<FilterItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public FilterItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Returns the filter's own id rather than the position.
        return items.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled view only when it is a TextView and otherwise builds a new tile. Only
        // the text is rebound, because the colours follow the selected state.
        TextView tile = convertView instanceof TextView ? (TextView) convertView : createTile();
        tile.setText(items.get(position).name);
        return tile;
    }

    private TextView createTile() {
        // Sizes are given in dp and multiplied by the screen density: at density 2 the minimum is
        // 128 by 96 px with 8 px padding.
        float density = context.getResources().getDisplayMetrics().density;
        TextView tile = new TextView(context);
        tile.setGravity(Gravity.CENTER);
        tile.setTextSize(13);
        tile.setMinWidth((int) (64 * density));
        tile.setMinHeight((int) (48 * density));
        int pad = (int) (4 * density);
        tile.setPadding(pad, pad, pad, pad);

        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_selected}, new ColorDrawable(COLOR_SELECTED));
        // The empty state set matches every state. StateListDrawable picks the first matching
        // entry, so this fallback must come after the selected entry.
        background.addState(new int[0], new ColorDrawable(COLOR_NORMAL));
        tile.setBackground(background);
        // The same order rule applies here: the selected set comes first and the empty set last as
        // the fallback.
        tile.setTextColor(new ColorStateList(
                new int[][]{{android.R.attr.state_selected}, {}},
                new int[]{0xFF000000, 0xFFFFFFFF}));
        return tile;
    }
}
