package com.galtenor.game.collection.detail;

import com.galtenor.game.collection.bean.CollectionInfo;
import com.galtenor.game.collection.bean.CommentInfo;

import java.util.List;

public interface CollectionDetailContract {

    interface CollectionDetailView {
        void onCollectionDetailResult(boolean success, CollectionInfo info);

        /**
         * cancelLike is the flag the request was made with, so the view knows which way it went.
         */
        void onLikeCollectionResult(boolean success, boolean cancelLike);

        void onFavouriteCollectionResult(boolean success, boolean cancelFavourite);

        /**
         * list is null when result is false.
         */
        void onCommentsResult(boolean result, List<CommentInfo> list);

        void onSubmitCommentResult(boolean result);

        /**
         * newIds is the list that was sent, not one read back from the server.
         */
        void onUpdateGamesResult(boolean result, List<Integer> newIds);

        /**
         * The third argument carries the cancel flag given to likeComment.
         */
        void onLikeCommentResult(long commentId, boolean result, boolean needAbort);

        /**
         * commentId is passed back so the view can find the comment's row.
         */
        void onDeleteCommentResult(long commentId, boolean result);
    }
}
