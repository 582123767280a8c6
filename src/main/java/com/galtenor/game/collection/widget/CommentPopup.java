package com.galtenor.game.collection.widget;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * Holds the comment box at the bottom of the screen.
 */
public class CommentPopup extends PopupWindow {

    public CommentPopup(Activity activity, View contentView) {
        // Spans the full width and is only as tall as its content.
        super(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setOutsideTouchable(true);
        // Older platform versions only dismiss on an outside touch when a background drawable is
        // set.
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
    }

    public void show(View parent) {
        // Sits on the bottom edge of the window that parent belongs to.
        showAtLocation(parent, Gravity.BOTTOM, 0, 0);
    }
}
