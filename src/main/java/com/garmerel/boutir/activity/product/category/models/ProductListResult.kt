/*
 * One page of products plus published and unpublished totals, filled by Gson through the
 * serialized names. It is written to a Parcel with each product as Serializable and read back by
 * the secondary constructor.
 */
package com.garmerel.boutir.activity.product.category.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import com.garmerel.boutir.activity.product.models.ProductModel

data class ProductListResult(
  @SerializedName("items")
  var productItems: List<ProductModel> = listOf(),

  @SerializedName("more")
  var more: String = "0",

  @SerializedName("publishedCount")
  var publishedCount: Int = 0,

  @SerializedName("unpublishedCount")
  var unpublishedCount: Int = 0,

  ): Parcelable {
  /**
   * Any value of more other than the exact string "0" means another page, so "1" or an empty
   * string both count as true.
   */
  val hasNextPage: Boolean
    get() = more != "0"

  /**
   * Returns only "1" or an empty string; the raw value of more is not passed on.
   */
  val cursor: String
    get() = if (hasNextPage) "1" else ""

  constructor(parcel: Parcel) : this(
    ArrayList<ProductModel>().apply {
      // Reads the count written first by writeToParcel, then that many serialized products. For
      // example, a stored 3 loops three times, and 0 leaves the list empty.
      var size = parcel.readInt()
      while (size != 0) {
        add(parcel.readSerializable() as ProductModel)
        size--
      }
    },
    parcel.readString()!!,
    parcel.readInt(),
    parcel.readInt(),
    ) {
  }

  /**
   * Field order here must match the parcel constructor exactly: size, products, more, published
   * count, unpublished count. Changing one side alone shifts every later read.
   */
  override fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.writeInt(productItems.size)
    productItems.forEach { parcel.writeSerializable(it) }
    parcel.writeString(more)
    parcel.writeInt(publishedCount)
    parcel.writeInt(unpublishedCount)
  }

  override fun describeContents(): Int {
    return 0
  }

  companion object CREATOR : Parcelable.Creator<ProductListResult> {
    override fun createFromParcel(parcel: Parcel): ProductListResult {
      return ProductListResult(parcel)
    }

    override fun newArray(size: Int): Array<ProductListResult?> {
      return arrayOfNulls(size)
    }
  }
}
