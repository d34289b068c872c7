/*
 * Account ID plus paging values, defaulting to 24 items from offset 0.
 */
package com.garmerel.boutir.data.param;

public class GetProductsParams {
    public String accountId;
    public int limit = 24;
    public int offset = 0;
}
