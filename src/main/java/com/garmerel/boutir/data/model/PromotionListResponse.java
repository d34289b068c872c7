/*
 * Describes the JSON of a promotion response for Gson: a top-level object holding one promotion
 * under promolist, a url and a meta block, with the promotion's items and each item's options
 * nested inside. from parses a whole body, while the static helpers on PromoList and Meta parse
 * either a single object or a JSON array of them from a string. Each call builds a new Gson
 * instance, so these helpers keep no state between calls.
 */
package com.garmerel.boutir.data.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class PromotionListResponse {
    @SerializedName("promolist")
    public PromoList promoList;
    @SerializedName("url")
    public String url;
    /**
     * Resolves to the nested Meta class below, which shadows the package-level Meta, so only code
     * is read here and error_message is not kept.
     */
    @SerializedName("meta")
    public Meta meta;

    public static PromotionListResponse from(String json) {
        return new Gson().fromJson(json, PromotionListResponse.class);
    }

    public static class PromoList {
        @SerializedName("promoid")
        public String promoid;
        @SerializedName("userid")
        public String userid;
        @SerializedName("name")
        public String name;
        @SerializedName("publishtime")
        public String publishtime;
        @SerializedName("published")
        public String published;
        /**
         * items carries full item objects while itemids holds only IDs; either is null when its
         * key is absent.
         */
        @SerializedName("items")
        public List<Items> items;
        @SerializedName("itemids")
        public List<String> itemids;
        public static PromoList getPromolist(String data) {
            return new Gson().fromJson(data, PromoList.class);
        }

        public static List<PromoList> getPromolists(String data) {
            // The anonymous TypeToken subclass keeps the ArrayList<PromoList> element type that a
            // class literal loses to erasure; without it Gson would build generic maps instead of
            // PromoList objects.
            Type listType = new TypeToken<ArrayList<PromoList>>() {
            }.getType();
            return new Gson().fromJson(data, listType);
        }
        public static class Items {
            @SerializedName("userid")
            public String userid;
            @SerializedName("item_id")
            public String itemId;
            @SerializedName("item_title")
            public String itemTitle;
            @SerializedName("item_description")
            public String itemDescription;
            /**
             * A separate key from item_description: one is a single text, this one a list.
             */
            @SerializedName("item_descriptions")
            public List<String> itemDescriptions;
            @SerializedName("item_photos")
            public List<String> itemPhotos;
            @SerializedName("item_options")
            public List<ItemOptions> itemOptions;
            @SerializedName("item_currency")
            public String itemCurrency;
            @SerializedName("item_url")
            public String itemUrl;
            /**
             * Prices and counters are strings; Gson's string adapter accepts a JSON string or a
             * number, so 12.5 arrives as "12.5".
             */
            @SerializedName("price")
            public String price;

            @SerializedName("numRecommended")
            public String numRecommended;
            @SerializedName("totalRating")
            public String totalRating;
            @SerializedName("numReviews")
            public String numReviews;
            @SerializedName("numSold")
            public String numSold;
            @SerializedName("numComment")
            public String numComment;        @SerializedName("isSupportBoutirApplePay")
            public String isSupportBoutirApplePay;
            @SerializedName("item_share_text")
            public String itemShareText;
            @SerializedName("item_tags")
            public List<String> itemTags;
            @SerializedName("url")
            public String url;
            @SerializedName("status")
            public String status;
            @SerializedName("pricestr")
            public String pricestr;
            @SerializedName("orderno")
            public String orderno;
            @SerializedName("publishtime")
            public String publishtime;
            @SerializedName("createtime")
            public String createtime;
            @SerializedName("instagram_raw")
            public String instagramRaw;
            @SerializedName("youtubeIdx")
            public String youtubeIdx;
            @SerializedName("featurelevel")
            public String featurelevel;

            @SerializedName("store_url")
            public String storeUrl;

            @SerializedName("store_username")
            public String storeUsername;

            /**
             * One variant of an item with its own price and quantity, all kept as strings.
             */
            public static class ItemOptions {
                @SerializedName("item_option")
                public String itemOption;
                @SerializedName("option_price")
                public String optionPrice;
                @SerializedName("option_quantity")
                public String optionQuantity;

            }
        }
    }

    public static class Meta {
        /**
         * Primitive int, so a response without code leaves 0 rather than null.
         */
        @SerializedName("code")
        public int code;

        public static Meta getMeta(String data) {
            return new Gson().fromJson(data, Meta.class);
        }

        public static List<Meta> getMetas(String data) {
            // Same TypeToken technique as getPromolists, here for an array of Meta objects.
            Type listType = new TypeToken<ArrayList<Meta>>() {
            }.getType();
            return new Gson().fromJson(data, listType);
        }
    }

}
