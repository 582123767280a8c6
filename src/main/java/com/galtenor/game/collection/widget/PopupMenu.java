package com.galtenor.game.collection.widget;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galtenor.game.collection.R;
import com.galtenor.game.collection.utils.DisplayUtils;

import java.util.List;

/**
 * A menu that slides up from the bottom of the screen, one row per item, with a cancel row last.
 */
public class PopupMenu extends PopupWindow {
    private final Activity activity;

    public static class PopupMenuItem {
        public final String text;
        public final int textColor;
        public final int textSizeSp;
        public final Runnable action;
        public final boolean showDivider;

        public PopupMenuItem(String text, int textColor, int textSizeSp, Runnable action, boolean showDivider) {
            this.text = text;
            this.textColor = textColor;
            this.textSizeSp = textSizeSp;
            this.action = action;
            this.showDivider = showDivider;
        }
    }

    public PopupMenu(Activity activity) {
        super(activity);
        this.activity = activity;
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable, so the back key and touches outside close the menu instead of reaching the
        // activity.
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
    }

    public void showItems(List<PopupMenuItem> items) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        for (final PopupMenuItem item : items) {
            // Dividers only go between rows: an item asking for one gets none if it comes first.
            if (item.showDivider && layout.getChildCount() > 0) {
                View divider = new View(activity);
                divider.setBackgroundColor(Color.LTGRAY);
                // One pixel high, not one dp.
                layout.addView(divider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
            }
            TextView row = createRow(item.text, item.textColor, item.textSizeSp);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The menu stays open here; an action that should close it must dismiss it
                    // itself.
                    item.action.run();
                }
            });
            layout.addView(row);
        }
        // The cancel row always comes last, never has a divider above it, and only dismisses.
        TextView cancel = createRow(activity.getString(R.string.collection_cancel), Color.GRAY, 16);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        layout.addView(cancel);
        // The content is built afresh on each call, so these items replace any shown before.
        setContentView(layout);
        // Anchored to the decor view, so the menu sits at the bottom of the whole window.
        showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
    }

    /**
     * Every row is full width and 50dp high, for example 75px at density 1.5.
     */
    private TextView createRow(String text, int color, int sizeSp) {
        TextView row = new TextView(activity);
        row.setText(text);
        row.setTextColor(color);
        row.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        row.setGravity(Gravity.CENTER);
        row.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                DisplayUtils.dp2px(activity, 50)));
        return row;
    }
}
