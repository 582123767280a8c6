package com.galtenor.game.collection.detail;

import android.content.Context;
import android.text.TextUtils;

import com.galtenor.game.collection.base.BasePresenter;
import com.galtenor.game.collection.bean.CollectionInfo;
import com.galtenor.game.collection.bean.CommentInfo;
import com.galtenor.game.collection.net.CollectionApi;
import com.galtenor.game.collection.util.UserUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class CollectionDetailPresenter extends BasePresenter {
    private final CollectionDetailContract.CollectionDetailView view;

    public CollectionDetailPresenter(Context context, CollectionDetailContract.CollectionDetailView view) {
        super(context);
        this.view = view;
    }

    /**
     * Read at each request, so a change of signed-in user takes effect at once.
     */
    private long uid() {
        return UserUtils.getUserId(context);
    }

    public void loadCollectionDetail(long collectionId) {
        CollectionApi.get(context, "/collection/detail", new CollectionApi.Callback() {
            @Override
            public void onResult(boolean ok, int code, Object data) {
                // info is null whenever success is false.
                boolean success = ok && data instanceof JSONObject;
                view.onCollectionDetailResult(success, success ? CollectionInfo.fromJson((JSONObject) data) : null);
            }
        }, "cid", collectionId, "uid", uid());
    }

    public void loadComments(long collectionId, int page, int size) {
        CollectionApi.get(context, "/collection/comments", new CollectionApi.Callback() {
            @Override
            public void onResult(boolean ok, int code, Object data) {
                // null means failure; an empty array is a success with no comments.
                List<CommentInfo> list = null;
                if (ok && data instanceof JSONArray) {
                    JSONArray array = (JSONArray) data;
                    list = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        list.add(CommentInfo.fromJson(array.optJSONObject(i)));
                    }
                }
                view.onCommentsResult(list != null, list);
            }
        }, "cid", collectionId, "page", page, "size", size, "uid", uid());
    }

    public void likeCollection(long collectionId, final boolean cancel) {
        // cancel goes to the server as 1 or 0, and the same flag comes back to the view.
        CollectionApi.post(context, "/collection/like", new CollectionApi.Callback() {
            @Override
            public void onResult(boolean ok, int code, Object data) {
                view.onLikeCollectionResult(ok, cancel);
            }
        }, "cid", collectionId, "uid", uid(), "cancel", cancel ? 1 : 0);
    }

    public void favouriteCollection(long collectionId, final boolean cancel) {
        // The view gets the cancel flag it asked with, whatever the outcome.
        CollectionApi.post(context, "/collection/favourite", new CollectionApi.Callback() {
            @Override
            public void onResult(boolean ok, int code, Object data) {
                view.onFavouriteCollectionResult(ok, cancel);
            }
        }, "cid", collectionId, "uid", uid(), "cancel", cancel ? 1 : 0);
    }

    public void submitComment(long collectionId, String content, long replyId) {
        // Only success is reported; the new comment is not returned and has to be loaded again.
        CollectionApi.post(context, "/collection/comment", new CollectionApi.Callback() {
            @Override
            public void onResult(boolean ok, int code, Object data) {
                view.onSubmitCommentResult(ok);
            }
        }, "cid", collectionId, "uid", uid(), "content", content, "replyId", replyId);
    }

    /** Sends the collection's whole game list, in order. */
    public void updateGames(long collectionId, final List<Integer> gameIds) {
        // The ids go as one comma-joined string: [3, 7, 12] is sent as "3,7,12".
        CollectionApi.post(context, "/collection/games", new CollectionApi.Callback() {
            @Override
            public void onResult(boolean ok, int code, Object data) {
                // The view gets back the same list it sent, on success and on failure.
                view.onUpdateGamesResult(ok, gameIds);
            }
        }, "cid", collectionId, "uid", uid(), "ids", TextUtils.join(",", gameIds));
    }

    public void deleteComment(final long commentId) {
        // The comment's id comes back with the result, since several deletes may be in flight.
        CollectionApi.post(context, "/comment/delete", new CollectionApi.Callback() {
            @Override
            public void onResult(boolean ok, int code, Object data) {
                view.onDeleteCommentResult(commentId, ok);
            }
        }, "commentId", commentId, "uid", uid());
    }

    public void likeComment(final long commentId, final boolean cancel) {
        // The id and the cancel flag are echoed, so the view can match the answer to its comment.
        CollectionApi.post(context, "/comment/like", new CollectionApi.Callback() {
            @Override
            public void onResult(boolean ok, int code, Object data) {
                view.onLikeCommentResult(commentId, ok, cancel);
            }
        }, "commentId", commentId, "uid", uid(), "cancel", cancel ? 1 : 0);
    }
}
