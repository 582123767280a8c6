package com.galtenor.game.collection.complain;

import android.content.Context;

import com.galtenor.game.collection.base.BasePresenter;
import com.galtenor.game.collection.net.CollectionApi;
import com.galtenor.game.collection.util.UserUtils;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

public class ComplainPresenter extends BasePresenter implements ComplainContract.Presenter {
    private final ComplainContract.ComplainView view;

    public ComplainPresenter(Context context, ComplainContract.ComplainView view) {
        super(context);
        this.view = view;
    }

    /** The server's reasons replace the defaults; when none come, the defaults stay. */
    @Override
    public void loadReasons() {
        CollectionApi.get(context, "/complain/reasons", new CollectionApi.Callback() {
            @Override
            public void onResult(boolean ok, int code, Object data) {
                if (!ok || !(data instanceof JSONArray) || ((JSONArray) data).length() == 0) {
                    return;
                }
                JSONArray array = (JSONArray) data;
                List<String> reasons = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    // Entries that are not strings are kept in their string form.
                    reasons.add(array.optString(i));
                }
                view.showReasons(reasons);
            }
        });
    }

    @Override
    public void complain(long collectionId, long commentId, String reason, String extra) {
        // Parameters go as name/value pairs; uid is read when complain is called.
        CollectionApi.post(context, "/complain", new CollectionApi.Callback() {
            @Override
            public void onResult(boolean ok, int code, Object data) {
                // Only ok reaches the view; the code and data are not passed on.
                view.onComplainResult(ok);
            }
        }, "cid", collectionId, "commentId", commentId, "uid", UserUtils.getUserId(context), "reason", reason, "extra", extra);
    }
}
