package com.galtenor.game.collection.event;

import java.util.List;

/** A collection's games changed; gameIds are those that remain, in order. */
public class GamesDeletedEvent {
    public final long collectionId;
    /**
     * The ids that remain, not those removed. An empty list means no game remains.
     */
    public final List<Integer> gameIds;

    public GamesDeletedEvent(long collectionId, List<Integer> gameIds) {
        this.collectionId = collectionId;
        this.gameIds = gameIds;
    }
}
