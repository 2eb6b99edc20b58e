/*
 * The constructor builds a row of plain buttons in TARGETS order, each labelled with its word and
 * tagged with its action. A tap passes the action and a null second argument to the callback. Each
 * button reads the callback field when tapped, so the callback can be set or replaced at any time
 * after construction.
 */
package com.wantu.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import unnamed.ShareCallback;

/**
 * The editor's share strip: one button per share target. A tap reports the target's action
 * (SHARE_FB, SHARE_LINE, ...) to the callback; each button carries its action as its tag.
 */
public class ShareScrollView extends HorizontalScrollView {

    /** Action and button word of each target, in strip order. */
    private static final String[][] TARGETS = {
            {"SHARE_FB", "Facebook"},
            {"SHARE_FB_MESSAGE", "Messenger"},
            {"SHARE_INSTAGRAM", "Instagram"},
            {"SHARE_TWITTER", "Twitter"},
            {"SHARE_LINE", "LINE"},
            {"SHARE_TALK", "KakaoTalk"},
            {"SHARE_TUMBLR", "Tumblr"},
            {"SHARE_WECHAT", "WeChat"},
            {"SHARE_TIMELINE", "Moments"},
            {"SHARE_QQ", "QQ"},
            {"SHARE_SINA", "Weibo"},
    };

    private ShareCallback callback;

    public ShareScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        // Each listener captures its own target, so a tap on the fifth button reports
        // TARGETS[4][0].
        for (final String[] target : TARGETS) {
            Button button = new Button(context);
            button.setText(target[1]);
            // Turns off the button's all-caps text so the words show exactly as written in
            // TARGETS.
            button.setAllCaps(false);
            button.setTag(target[0]);
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps before setCallback are ignored.
                    if (callback != null) {
                        callback.onShareAction(target[0], null);
                    }
                }
            });
            row.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // The row's wrap-content width lets it grow past the screen, so the strip can scroll.
        addView(row, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setCallback(ShareCallback callback) {
        this.callback = callback;
    }
}
