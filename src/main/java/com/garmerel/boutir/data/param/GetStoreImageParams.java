/*
 * Carries a single width value, which is zero until assigned.
 */
package com.garmerel.boutir.data.param;

public class GetStoreImageParams {
    public int width;
}
