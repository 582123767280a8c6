package com.galtenor.game.collection.config;

/**
 * The URL ends without a slash or query, so the caller appends "?id=" and the id.
 */
public class ShareUrls {
    /** The page a shared collection opens; "?id=" and the collection id follow. */
    public static final String COLLECTION_SHARE_URL = "https://www.appsite.example/collection/share";
}
