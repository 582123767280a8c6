package com.galtenor.game.collection.edit;

import android.content.Context;
import android.text.TextUtils;

import com.galtenor.game.collection.base.BasePresenter;
import com.galtenor.game.collection.bean.CollectionInfo;
import com.galtenor.game.collection.net.CollectionApi;
import com.galtenor.game.collection.util.UserUtils;

import org.json.JSONObject;

import java.util.List;

/**
 * Loads a collection for editing and saves its name and introduction, or its games' order.
 */
public class CollectionEditPresenter extends BasePresenter {

    /**
     * Both callbacks run on the main thread, from CollectionApi's answers.
     */
    public interface EditView {
        void onCollectionLoaded(boolean success, CollectionInfo info);

        void onSaveResult(boolean success);
    }

    private final EditView view;

    public CollectionEditPresenter(Context context, EditView view) {
        super(context);
        this.view = view;
    }

    public void loadCollection(long collectionId) {
        CollectionApi.get(context, "/collection/detail", new CollectionApi.Callback() {
            @Override
            public void onResult(boolean ok, int code, Object data) {
                // Success needs code 0 and an object as data. Otherwise info is null, so views
                // read it only when success is true.
                boolean success = ok && data instanceof JSONObject;
                view.onCollectionLoaded(success, success ? CollectionInfo.fromJson((JSONObject) data) : null);
            }
        }, "cid", collectionId, "uid", UserUtils.getUserId(context));
    }

    public void save(long collectionId, String name, String introduction) {
        // Only ok is passed on. The server's code and data are dropped, so the view cannot tell
        // failures apart.
        CollectionApi.post(context, "/collection/edit", new CollectionApi.Callback() {
            @Override
            public void onResult(boolean ok, int code, Object data) {
                view.onSaveResult(ok);
            }
        }, "cid", collectionId, "uid", UserUtils.getUserId(context), "name", name, "introduction", introduction);
    }

    /** The collection's whole game list in its new order: the update that the detail screen's delete sends. */
    public void saveGames(long collectionId, List<Integer> gameIds) {
        // The ids go as one comma list: [3, 7, 12] is sent as ids=3,7,12. An empty list sends an
        // empty "ids" value.
        CollectionApi.post(context, "/collection/games", new CollectionApi.Callback() {
            @Override
            public void onResult(boolean ok, int code, Object data) {
                view.onSaveResult(ok);
            }
        }, "cid", collectionId, "uid", UserUtils.getUserId(context), "ids", TextUtils.join(",", gameIds));
    }
}
