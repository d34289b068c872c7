/*
 * Paging and grouping values, defaulting to 100 items from offset 0 with empty keys.
 */
package com.garmerel.boutir.data.param;

public class GetParentCategoryProductsParams {
    public int limit = 100;
    public int offset = 0;
    public String groupName = "";
    public String categoryKey = "";
}
