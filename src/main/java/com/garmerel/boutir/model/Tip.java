/*
 * Maps a tip's title, url, summary and category from JSON, and builds a list of tips from a
 * wrapper object.
 */
package com.garmerel.boutir.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

public class Tip {

    @SerializedName("title")
    public String title;
    @SerializedName("url")
    public String url;
    @SerializedName("summary")
    public String summary;
    @SerializedName("category")
    public String category;

    /**
     * Parses the whole input into a map, writes the tips value back to JSON, then reads it as
     * ArrayList<Tip>; a missing key yields null, and null or empty input makes map.get throw.
     */
    public static ArrayList<Tip> toTips(String json) {
        Type tipType = new TypeToken<HashMap<String, Object>>() {
        }.getType();
        HashMap map = new Gson().fromJson(json, tipType);

        Type tipListType = new TypeToken<ArrayList<Tip>>() {
        }.getType();
        String tips = new Gson().toJson(map.get("tips"));
        return new Gson().fromJson(tips, tipListType);
    }
}
