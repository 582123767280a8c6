package com.galtenor.game.collection.complain;

import java.util.List;

public interface ComplainContract {

    interface ComplainView {
        void showReasons(List<String> reasons);

        void onComplainResult(boolean success);
    }

    interface Presenter {
        void loadReasons();

        /**
         * Both ids are sent together with the signed-in user's id.
         */
        void complain(long collectionId, long commentId, String reason, String extra);
    }
}
