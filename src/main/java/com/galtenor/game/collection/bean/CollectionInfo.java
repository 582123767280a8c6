package com.galtenor.game.collection.bean;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class CollectionInfo {
    public long id;
    /** The owner. */
    public long userId;
    public String name;
    public String cover;
    public String introduction;
    public Author author;
    public List<GameItem> games = new ArrayList<>();
    public int commentCount;
    public int favouriteCount;
    public int likeCount;
    /** 1: the signed-in user likes it. */
    public int likeState;
    /** 1: the signed-in user has it among the favourites. */
    public int favouriteState;

    public static class Author {
        public String nickname;
        public String avatar;
    }

    /**
     * Missing numbers read as 0 and missing strings as "". author stays null when absent, and
     * games is empty, never null.
     */
    public static CollectionInfo fromJson(JSONObject json) {
        CollectionInfo info = new CollectionInfo();
        info.id = json.optLong("id");
        info.userId = json.optLong("userId");
        info.name = json.optString("name");
        info.cover = json.optString("cover");
        info.introduction = json.optString("introduction");
        info.commentCount = json.optInt("commentCount");
        info.favouriteCount = json.optInt("favouriteCount");
        info.likeCount = json.optInt("likeCount");
        info.likeState = json.optInt("likeState");
        info.favouriteState = json.optInt("favouriteState");
        JSONObject author = json.optJSONObject("author");
        if (author != null) {
            info.author = new Author();
            info.author.nickname = author.optString("nickname");
            info.author.avatar = author.optString("avatar");
        }
        JSONArray games = json.optJSONArray("games");
        // Without a "games" array the loop never runs and the list stays empty.
        for (int i = 0; games != null && i < games.length(); i++) {
            JSONObject game = games.optJSONObject(i);
            // Entries that are not objects are skipped, so games may be shorter than the array.
            if (game != null) {
                info.games.add(GameItem.fromJson(game));
            }
        }
        return info;
    }
}
