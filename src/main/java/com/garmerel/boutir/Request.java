/*
 * Holds five distinct integer request codes; three are plain static fields and two are
 * compile-time constants.
 */
package com.garmerel.boutir;

public class Request {

    public static int REQUEST_SELECT_PARENT_PRODUCT = 1000;
    public static int REQUEST_DELETED_ALL_PRODUCT = 2000;

    public static final int REQUEST_IMAGE_PICK = 400;
    public static final int REQUEST_CAMERA = 500;

    public static int REQUEST_SEARCH_PARENT_PRODUCT = 4000;
}
