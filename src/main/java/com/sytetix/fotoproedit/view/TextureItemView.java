/*
 * A texture tile built in code: a dark column holding a 50 dp square icon over a name label, with
 * a translucent amber mask above it covering the whole tile. setInfo binds a texture and loads its
 * icon from the app's assets, and setItemIcon can replace that icon later. A tap always shows the
 * mask before reporting the texture. Nothing here hides the mask again; that is left to the owner
 * through showMask(false).
 */
package com.sytetix.fotoproedit.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

import unnamed.TextureInfo;

/**
 * One tile of the editor's texture strip: an icon (the texture itself until a rendered thumbnail
 * is set, grey for the original) over the texture's name, with a mask over it while selected. A tap
 * shows the mask and reports the texture to the listener.
 */
public class TextureItemView extends FrameLayout {

    public interface Listener {
        void onTextureSelected(TextureInfo info);
    }

    private final ImageView icon;
    private final TextView nameText;
    private final View mask;
    private TextureInfo info;
    private Listener listener;

    public TextureItemView(Context context) {
        super(context);
        float density = getResources().getDisplayMetrics().density;
        // At density 3 this gives a 150 px icon and 9 px padding.
        int size = (int) (50 * density);
        int pad = (int) (3 * density);
        setPadding(pad, pad, pad, pad);

        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setBackgroundColor(0xFF3C3C3C);
        icon = new ImageView(context);
        icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The grey background shows through while no bitmap is set.
        icon.setBackgroundColor(0xFF9E9E9E);
        column.addView(icon, new LinearLayout.LayoutParams(size, size));
        nameText = new TextView(context);
        nameText.setTextSize(11);
        nameText.setTextColor(0xFFFFFFFF);
        nameText.setGravity(Gravity.CENTER);
        column.addView(nameText, new LinearLayout.LayoutParams(size, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(column, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        // Added after the column so it is drawn on top of it. It stays GONE until the tile is
        // selected.
        mask = new View(context);
        mask.setBackgroundColor(0x80FFC107);
        mask.setVisibility(View.GONE);
        addView(mask, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showMask(true);
                // A tap before setInfo only shows the mask and reports nothing.
                if (listener != null && info != null) {
                    listener.onTextureSelected(info);
                }
            }
        });
    }

    public void setInfo(TextureInfo info) {
        this.info = info;
        nameText.setText(info.getName());
        // A null path leaves the icon as it was, which is grey if no bitmap was ever set.
        String path = info.getTexturePath(1f);
        if (path != null) {
            try {
                InputStream in = getContext().getAssets().open(path);
                // The image is decoded at full size. If decoding returns null the icon is cleared,
                // and a failed open only logs the stack trace and keeps the previous icon.
                icon.setImageBitmap(BitmapFactory.decodeStream(in));
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public TextureInfo getInfo() {
        return info;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void showMask(boolean show) {
        mask.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Replaces the icon set by setInfo. A later setInfo call with a path overwrites it again.
     */
    public void setItemIcon(Bitmap bitmap) {
        icon.setImageBitmap(bitmap);
    }
}
