/*
 * Maps a response meta block: a numeric code and the error_message text.
 */
package com.garmerel.boutir.data.model;

import com.google.gson.annotations.SerializedName;

public class Meta {
    @SerializedName("code")
    public int code;
    @SerializedName("error_message")
    public String message;
}
