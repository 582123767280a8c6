package com.galtenor.game.collection.event;

import com.galtenor.game.collection.bean.GameItem;

import java.util.List;

/** The games that a search for keyword found (success false: the search failed). */
public class SearchResultEvent {
    /**
     * Receivers compare this with their own latest keyword and drop events for any other.
     */
    public final String keyword;
    public final boolean success;
    /**
     * The presenter never sends null here, only an empty list when the search failed or found
     * nothing.
     */
    public final List<GameItem> games;

    public SearchResultEvent(String keyword, boolean success, List<GameItem> games) {
        this.keyword = keyword;
        this.success = success;
        this.games = games;
    }
}
