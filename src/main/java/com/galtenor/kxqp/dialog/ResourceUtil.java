package com.galtenor.kxqp.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

/**
 * Looks resources up by name in the context's own package; a missing name gives 0 or null.
 */
public class ResourceUtil {

    private static int getIdentifier(Context context, String name, String type) {
        // Only the context's own package is searched, and a missing name gives 0.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static View getLayoutView(Context context, String name) {
        int layoutId = getIdentifier(context, name, "layout");
        // Inflated without a parent, so the layout params on the layout's root are not applied.
        return layoutId == 0 ? null : LayoutInflater.from(context).inflate(layoutId, null);
    }

    public static int getStyleId(Context context, String name) {
        return getIdentifier(context, name, "style");
    }

    public static int getId(Context context, String name) {
        return getIdentifier(context, name, "id");
    }

    public static int getColor(Context context, String name) {
        return context.getResources().getColor(getIdentifier(context, name, "color"));
    }
}
