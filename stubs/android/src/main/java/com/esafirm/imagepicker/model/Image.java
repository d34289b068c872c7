// Stand-in for ImagePicker (com.esafirm.imagepicker.model): one picked picture, as a local file.
package com.esafirm.imagepicker.model;

public class Image {

    private final String path;

    public Image(String path) {
        this.path = path;
    }

    /** The picture's file path on this device. */
    public String getPath() {
        return path;
    }

    @Override
    public String toString() {
        return "Image{" + path + "}";
    }
}
