/*
 * Holds a currency string and an exchange rate, which stays null until set.
 */
package com.garmerel.boutir.data.param;

public class ChangeCurrencyParams {
    public String currency;
    public Double exchangeRate;
}
