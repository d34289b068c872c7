/*
 * Holds one review's text, rating, time, buyer and item details, all as public strings.
 */
package com.garmerel.boutir.model;

public class Review {
    public String comment;
    public String publishtime;
    public String buyerEmail;
    public String servingUrl;
    public String itemid;
    public String itemname;
    public String itemservingUrl;
    public String rating;
}
