/*
 * Carries one purchasable option of a product, with its prices, stock, weight, discount and member
 * pricing flags, and tier prices. The @SerializedName keys show it is filled from JSON with Gson.
 * Unless a constructor or setter replaces them, numeric fields keep their -1 initial values and
 * flags keep false or true. dimension_values holds the option's dimension values as a list of
 * string lists. onTransFormItemOption copies most of these fields into an ItemOption.
 */
package com.garmerel.boutir.model;

import com.google.gson.annotations.SerializedName;
import com.garmerel.boutir.activity.product.models.ItemOptionTierPriceModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ProductOption implements Serializable {
    /**
     * The initializers run before either constructor, so every field but memberTierPrices and
     * dimension_values has a value even when the one-argument constructor is used.
     */
    private String id = "";
    private double original_price = -1;
    private double price = -1;
    private int quantity = -1;
    private boolean isEnable = true;
    private boolean has_member_price = false;
    private double member_price = -1.0d;
    private double weight = -1.0d;
    private boolean isDiscount = false;
    @SerializedName("has_member_tier_prices")
    private Boolean hasTierPrice = false;
    /**
     * One inner list per dimension, each holding string values; the no-arg constructor sets it
     * empty and the other constructor stores the given reference.
     */
    private ArrayList<ArrayList<String>> dimension_values;

    @SerializedName("member_tier_prices")
    private List<ItemOptionTierPriceModel> memberTierPrices;

    /**
     * Gson calls a no-arg constructor when one exists, so keys missing from the JSON keep these
     * values; this is the only place memberTierPrices is given a list.
     */
    public ProductOption(){
        this.id = "";
        this.original_price = -1.0d;
        this.price = -1.0d;
        this.quantity = -1;
        this.dimension_values = new ArrayList<>();
        this.isEnable = true;
        this.has_member_price = false;
        this.member_price = -1.0d;
        this.hasTierPrice = false;
        this.memberTierPrices = new ArrayList<>();
    }

    /**
     * Sets only dimension_values; memberTierPrices has no initializer and stays null, while the
     * other fields keep their declared initial values.
     */
    public ProductOption(ArrayList<ArrayList<String>> dimension_values) {
        this.dimension_values = dimension_values;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public double getOriginal_price() {
        return original_price;
    }

    public void setOriginal_price(double original_price) {
        this.original_price = original_price;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public ArrayList<ArrayList<String>> getDimension_values() {
        return dimension_values;
    }

    public void setDimension_values(ArrayList<ArrayList<String>> dimension_values) {
        this.dimension_values = dimension_values;
    }

    public boolean isEnable() {
        return isEnable;
    }

    public void setEnable(boolean enable) {
        isEnable = enable;
    }

    public boolean isHas_member_price() {
        return has_member_price;
    }

    public void setHas_member_price(boolean has_member_price) {
        this.has_member_price = has_member_price;
    }

    public double getMember_price() {
        return member_price;
    }

    public void setMember_price(double member_price) {
        this.member_price = member_price;
    }

    public boolean isDiscount() {
        return isDiscount;
    }

    public void setDiscount(boolean discount) {
        isDiscount = discount;
    }

    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public Boolean getHasTierPrice() {
        return hasTierPrice;
    }

    public void setHasTierPrice(Boolean hasTierPrice) {
        this.hasTierPrice = hasTierPrice;
    }

    public List<ItemOptionTierPriceModel> getMemberTierPrices() {
        return memberTierPrices;
    }

    public void setMemberTierPrices(List<ItemOptionTierPriceModel> memberTierPrices) {
        this.memberTierPrices = memberTierPrices;
    }

    /**
     * Copies id, prices, quantity, member price, discount, weight and tier data into a new
     * ItemOption; dimension_values and isEnable are not carried over, and the tier list is passed
     * as the same reference.
     */
    public ItemOption onTransFormItemOption() {
        ItemOption itemOption = new ItemOption();
        itemOption.setId(this.getId());
        itemOption.setOption_original_price(this.getOriginal_price());
        itemOption.setOption_price(this.getPrice());
        itemOption.setOption_quantity((int) this.getQuantity());
        itemOption.setHas_member_price(this.isHas_member_price());
        itemOption.setMember_price(this.getMember_price());
        itemOption.setDiscount(this.isDiscount);
        itemOption.setWeight(this.getWeight());
        itemOption.setHasTierPrice(this.hasTierPrice);
        itemOption.setMemberTierPrices(this.memberTierPrices);
        return itemOption;
    }
}
