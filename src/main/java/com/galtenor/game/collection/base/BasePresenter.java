package com.galtenor.game.collection.base;

import android.content.Context;

/**
 * A screen's presenter: it talks to the server for the screen and hands the answers to its view.
 */
public abstract class BasePresenter {
    protected final Context context;

    /**
     * Subclasses use this context for their server calls and user lookups.
     */
    protected BasePresenter(Context context) {
        this.context = context;
    }
}
