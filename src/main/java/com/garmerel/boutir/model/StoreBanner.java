/*
 * Describes a store banner image by id, URL and order number, read with Gson from wrapper JSON
 * objects. Both factory methods parse the input into a generic map, write one entry back to JSON
 * and read that text again as the target type. Equality and hashing use imageId alone, so sets and
 * maps treat banners with the same image id as one.
 */
package com.garmerel.boutir.model;

import com.google.android.gms.common.internal.Objects;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;

public class StoreBanner implements Serializable {

    private String imageId;
    private String imageUrl;
    private String orderno;

    public String getImageId() {
        return imageId;
    }

    public void setImageId(String imageId) {
        this.imageId = imageId;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getOrderno() {
        return orderno;
    }

    public void setOrderno(String orderno) {
        this.orderno = orderno;
    }

    /**
     * Reads the list under the options key; if that key is missing, toJson gives the text null and
     * the result is null, while a null or empty input leaves map null so map.get throws.
     */
    public static List<StoreBanner> toBanners(String json) {
        Type bannerType = new TypeToken<HashMap<String, Object>>() {
        }.getType();
        HashMap map = new Gson().fromJson(json, bannerType);

        Type bannerListType = new TypeToken<List<StoreBanner>>() {
        }.getType();
        String options = new Gson().toJson(map.get("options"));
        return new Gson().fromJson(options, bannerListType);
    }

    /**
     * Same two-pass parse as toBanners, reading a single banner from the image key.
     */
    public static StoreBanner toBanner(String json) {
        Type bannerType = new TypeToken<HashMap<String, Object>>() {
        }.getType();
        HashMap map = new Gson().fromJson(json, bannerType);

        String merchant = new Gson().toJson(map.get("image"));
        return new Gson().fromJson(merchant, StoreBanner.class);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        StoreBanner that = (StoreBanner) obj;

        // Objects.equal counts two null imageIds as equal, which matches hashCode below.
        return Objects.equal(this.imageId, that.imageId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(imageId);
    }
}
