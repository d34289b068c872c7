/*
 * Holds one private itemID string for a product option request.
 */
package com.garmerel.boutir.data.param;

public class GetProductOptionParams {
    private String itemID;

}
