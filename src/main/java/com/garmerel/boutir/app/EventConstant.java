/*
 * Groups small static nested classes whose only role in the shown code is to carry values, or,
 * when empty, to be told apart by type alone. Nothing here creates, sends or receives them, or
 * sets any order among them. Every class with fields takes its values through the constructor and
 * hands them back unchanged, with no checks and no copying.
 */
package com.garmerel.boutir.app;

import com.garmerel.boutir.activity.product.models.ProductModel;
import com.garmerel.boutir.model.ProductOption;

import java.util.ArrayList;
import java.util.List;

public class EventConstant {

    /**
     * Holds one ProductOption reference set once at construction; a null argument is stored and
     * returned as is.
     */
    public static class OnUpdateItemOptionDiscount {
        ProductOption productOption;

        public ProductOption getProductOption() {
            return productOption;
        }

        public OnUpdateItemOptionDiscount(ProductOption productOption) {
            this.productOption = productOption;
        }
    }

    // 添加多ig
    public static class AddednewProductImageForIG {
        private ArrayList<String> imageIdArray;   // 商品图片id
        private ArrayList<String> imageUrlArray;  // 商品图片url

        public ArrayList<String> getImageIdArray() {
            return imageIdArray;
        }

        public ArrayList<String> getImageUrlArray() {
            return imageUrlArray;
        }

        /**
         * Both lists are kept by reference, not copied, so later edits by the caller show through
         * the getters; the two lists are not compared in size.
         */
        public AddednewProductImageForIG(ArrayList<String> imageIdArray, ArrayList<String> imageUrlArray) {
            this.imageIdArray = imageIdArray;
            this.imageUrlArray = imageUrlArray;
        }
    }

    /**
     * 刷新产品列表item
     */
    public static class RefreshProductListItem {
        ProductModel editProduct;

        public ProductModel getEditProduct() {
            return editProduct;
        }

        /**
         * Stores the given ProductModel reference, null included, and getEditProduct returns that
         * same object.
         */
        public RefreshProductListItem(ProductModel editProduct) {
            this.editProduct = editProduct;
        }
    }

    /**
     * Has no fields, so an instance can differ from the other empty classes here only by its type.
     */
    public static class ParentProductImported {
    }

    public static class OnAccountUpdated {
        //account was updated
    }

    public static class PasswordReset {
        //password has been reset
    }

    public static class ProductPhotoCannotBeDeleted {
    }

    public static class ProductVideoDeleted {
        //this is for "when Video is deleted"
    }

    public static class InstagramPhotoUploaded {

        int photoNumber;

        public int getPhotoNumber() {
            return photoNumber;
        }

        /**
         * The number is stored as given, with no range check, so zero or negative values pass
         * through.
         */
        public InstagramPhotoUploaded(int photoNumber) {
            this.photoNumber = photoNumber;
        }
    }

    public static class ProductUpdated {

        /**
         * Public and non-final with no getter, unlike the other payload fields, so any holder of
         * an instance can read or replace the name directly.
         */
        public String name;

        public ProductUpdated(String name) {
            this.name = name;
        }
    }

    public static class ProductPhotosUpdated {

        List<String> photoUrls;

        /**
         * The list is stored by reference, so the caller and every reader share one mutable list.
         */
        public ProductPhotosUpdated(List<String> photoUrls) {
            this.photoUrls = photoUrls;
        }

        public List<String> getPhotoUrls() {
            return photoUrls;
        }
    }

    public static class PeopleTabUpdate {
    }

    public static class ProductsUpdated {
    }

    public static class StoreCoverUpdated {
        //意味着StoreCover已发生改变
    }

    public static class StoreHeaderUpdated {
        //意味着StoreHeader已发生改变
    }

    public static class StoreHotRefresh {
    }

    public static class StoreDeliveryPaymentRequireLabelUpdated {
        //意味着StoreDeliveryPaymentRequireLabel已发生改变
    }

    //直聊插件
    public static class StoreChatWidgetUpdated {
        //意味着StoreChatWidget已发生改变
    }

    //谷歌分析
    public static class StoreGoogleAnalyticsUpdated {
        //意味着StoreGA已发生改变
    }

    public static class StoreFbPixelUpdated {
        //意味着StoreFbPixel已发生改变
    }

    public static class StoreCouponUpdated {
        //意味着StoreCoupon已发生改变
    }

    /**
     * Another field-free class; its type is the only information it carries.
     */
    public static class HomePageDelayShowDialog {
    }

}
