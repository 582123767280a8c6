package com.galtenor.game.collection.router.api;

import android.content.Context;

import com.galtenor.kxqp.dialog.AppMarketUtil;

/**
 * Where the module leaves for pages outside it.
 */
public class RouterApi {

    public static class CollectionRouter {

        /** A game's page belongs to the base app; its store page is opened in its place. */
        public static void startGameDetail(Context context, String packageName) {
            // packageName goes to the base app's market helper unchanged.
            AppMarketUtil.openMarket(context, packageName);
        }
    }
}
