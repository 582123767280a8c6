package com.galtenor.game.collection.util;

import android.content.Context;

/**
 * The signed-in user, as the base app's sign-in leaves it: SharedPreferences "collection_user",
 * long "user_id" (absent or not positive: signed out).
 */
public class UserUtils {

    /**
     * Returns -1 when nothing is stored; a stored zero or negative id also counts as signed out.
     */
    public static long getUserId(Context context) {
        return context.getSharedPreferences("collection_user", Context.MODE_PRIVATE).getLong("user_id", -1L);
    }

    public static boolean isLogin(Context context) {
        return getUserId(context) > 0;
    }
}
