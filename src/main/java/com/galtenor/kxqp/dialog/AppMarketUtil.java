package com.galtenor.kxqp.dialog;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens an app's store page, falling back to the website.
 */
public class AppMarketUtil {


    /**
     * Opens the market page of the given package; on failure opens the website.
     */
    public static void openMarket(Context context, String pkg) {
        // Any failure, such as no app handling market URIs, falls back to the website.
        try {
            startMarketIntent(context, pkg);
        } catch (Exception e) {
            openWebsite(context, pkg);
            e.printStackTrace();
        }
    }

    private static void startMarketIntent(Context context, String pkg) {
        Uri uri = Uri.parse("market://details?id=" + pkg);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // NEW_TASK lets this start from a non-Activity Context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }


    private static void openWebsite(Context context, String pkg) {
        // The package name is not used here; this always opens the same fixed page.
        Uri uri = Uri.parse("https://www.appsite.example/");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
