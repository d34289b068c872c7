/*
 * Holds scope, code and state strings, all null until assigned.
 */
package com.garmerel.boutir.data.param;

public class StripeParams {
    public String scope;
    public String code;
    public String state;
}
