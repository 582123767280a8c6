/*
 * Opens the collection screens for a caller: one method shows the add-to-collection dialog for a
 * game id, and the other starts the collection detail activity for a collection id.
 */
package com.galtenor.game.collection.router.impl;

import android.content.Context;

import com.galtenor.game.collection.detail.ActivityCollectionDetail;
import com.galtenor.game.collection.dialog.Add2CollectionDialog;

public class ICollectionRouterImpl {

    public void invokeAdd2CollectionDialog(Context context, long gameId) {
        Add2CollectionDialog.show(context, gameId);
    }

    public void invokeCollectionDetail(Context context, int id) {
        ActivityCollectionDetail.start(context, id);
    }
}
