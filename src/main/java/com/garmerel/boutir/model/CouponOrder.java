/*
 * Holds an order's currency, id, status, time and total as public strings, plus a nested
 * Receipient with email and names.
 */
package com.garmerel.boutir.model;

public class CouponOrder {

    public String currency;
    public String id;
    public Receipient receipient;
    public String status;
    public String time;
    public String total;

    public static class Receipient {
        public String email;
        public String first_name;
        public String last_name;
    }
}
