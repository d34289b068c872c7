/*
 * Order search query with paging, 100 from offset 0, and draft set to "1".
 */
package com.garmerel.boutir.data.param;

public class SearchOrderParams {
    public int limit = 100;
    public int offset = 0;
    public String draft = "1";
    public String query;
}
