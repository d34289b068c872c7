/*
 * Wraps a product with per-row selected and added flags plus published and unpublished counts. It
 * parcels these field by field, with the product written as Serializable.
 */
package com.garmerel.boutir.activity.product.category.models

import android.os.Parcel
import android.os.Parcelable
import com.garmerel.boutir.activity.product.models.ProductModel

data class SubCateProductModel(
  var productItem: ProductModel,
  var isSelected: Boolean = false,
  var isAdded: Boolean = false,
  var publishedCount: Int = 0,
  var unpublishedCount: Int = 0,
) : Parcelable {

  override fun writeToParcel(dest: Parcel, flags: Int) {
    dest.writeSerializable(productItem)
    // Booleans are stored as ints, 1 for true and 0 for false. createFromParcel treats any nonzero
    // int as true.
    dest.writeInt(if (isSelected) 1 else 0)
    dest.writeInt(if (isAdded) 1 else 0)
    dest.writeInt(publishedCount)
    dest.writeInt(unpublishedCount)
  }

  override fun describeContents(): Int = 0

  companion object CREATOR : Parcelable.Creator<SubCateProductModel> {

    override fun createFromParcel(src: Parcel): SubCateProductModel {
      // Reads values in the exact order writeToParcel wrote them, so changing either side alone
      // misassigns every later field.
      return SubCateProductModel(
        src.readSerializable() as ProductModel,
        src.readInt() != 0,
        src.readInt() != 0,
        src.readInt(),
        src.readInt(),
      )
    }
    override fun newArray(size: Int): Array<SubCateProductModel?> {
      return arrayOfNulls(size)
    }
  }
}
