package com.galtenor.game.collection.event;

/** A game was added to a collection. */
public class AddGameEvent {
    public final long collectionId;
    public final String title;
    public final long gameId;

    /**
     * Every field is final, so an event is only read after it is built.
     */
    public AddGameEvent(long collectionId, String title, long gameId) {
        this.collectionId = collectionId;
        this.title = title;
        this.gameId = gameId;
    }
}
