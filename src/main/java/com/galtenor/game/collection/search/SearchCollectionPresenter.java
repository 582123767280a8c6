package com.galtenor.game.collection.search;

import android.content.Context;

import com.galtenor.game.collection.base.BasePresenter;
import com.galtenor.game.collection.bean.GameItem;
import com.galtenor.game.collection.bus.EventBusHelper;
import com.galtenor.game.collection.event.SearchResultEvent;
import com.galtenor.game.collection.net.CollectionApi;
import com.galtenor.game.collection.util.UserUtils;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Searches the games that can go into a collection (the results go out as a SearchResultEvent)
 * and adds one to it.
 */
public class SearchCollectionPresenter extends BasePresenter {
    /** The server's code for a game that the collection already holds. */
    public static final int CODE_ALREADY_ADDED = 2;
    private final SearchContract.SearchView view;

    public SearchCollectionPresenter(Context context, SearchContract.SearchView view) {
        super(context);
        this.view = view;
    }

    /**
     * Results go out as an event carrying only the keyword, so receivers cannot tell pages or
     * collections apart.
     */
    public void search(long collectionId, final String keyword, int page) {
        CollectionApi.get(context, "/games/search", new CollectionApi.Callback() {
            @Override
            public void onResult(boolean ok, int code, Object data) {
                // hideLoading runs for every answer, whether it succeeded or failed.
                view.hideLoading();
                List<GameItem> games = new ArrayList<>();
                if (ok && data instanceof JSONArray) {
                    JSONArray array = (JSONArray) data;
                    for (int i = 0; i < array.length(); i++) {
                        games.add(GameItem.fromJson(array.optJSONObject(i)));
                    }
                }
                // success is ok alone. A code-0 answer whose data is not an array gives success
                // true with no games.
                EventBusHelper.getInstance().post(new SearchResultEvent(keyword, ok, games));
            }
        }, "cid", collectionId, "kw", keyword, "page", page);
    }

    public void addGame(long collectionId, final GameItem game) {
        view.showLoading();
        // game.id goes to the server as "gid".
        CollectionApi.post(context, "/collection/addGame", new CollectionApi.Callback() {
            @Override
            public void onResult(boolean ok, int code, Object data) {
                // This code is not 0, so ok is false. It is checked first so that the view hears
                // "already added" instead of a failure.
                if (code == CODE_ALREADY_ADDED) {
                    view.onGameAlreadyAdded(game.id);
                } else {
                    view.onAddGameResult(ok, game.name, game.id);
                }
            }
        }, "cid", collectionId, "uid", UserUtils.getUserId(context), "gid", game.id);
    }
}
