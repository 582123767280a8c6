package com.galtenor.game.collection.bean;

import org.json.JSONObject;

public class GameItem {
    public int id;
    public String packageName;
    public String name;
    public String icon;
    /** Shown as installed; set by install broadcasts. */
    public boolean installed;

    /**
     * installed is not read from JSON, so every parsed game starts as not installed.
     */
    public static GameItem fromJson(JSONObject json) {
        GameItem game = new GameItem();
        game.id = json.optInt("id");
        game.packageName = json.optString("packageName");
        game.name = json.optString("name");
        game.icon = json.optString("icon");
        return game;
    }
}
