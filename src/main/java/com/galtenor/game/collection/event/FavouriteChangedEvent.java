package com.galtenor.game.collection.event;

/** A collection was favourited, or its favourite taken back (cancel). */
public class FavouriteChangedEvent {
    /**
     * cancel true means the favourite was taken back; false means it was added.
     */
    public final boolean cancel;
    public final long collectionId;

    public FavouriteChangedEvent(boolean cancel, long collectionId) {
        this.cancel = cancel;
        this.collectionId = collectionId;
    }
}
