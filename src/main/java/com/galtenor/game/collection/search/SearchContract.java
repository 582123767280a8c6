package com.galtenor.game.collection.search;

public interface SearchContract {

    /**
     * The add results arrive on the main thread, from CollectionApi's callbacks.
     */
    interface SearchView {
        void showLoading();

        void hideLoading();

        void onAddGameResult(boolean ok, String title, long gid);

        void onGameAlreadyAdded(long gid);
    }
}
