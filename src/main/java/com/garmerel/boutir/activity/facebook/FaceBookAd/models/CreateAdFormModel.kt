/*
 * Holds the full state of an ad being created or edited, from name and products to budget,
 * audience, types, category and key. It offers two copy paths: clone() gives a shallow copy, and
 * deepClone() gives an independent object graph through Java serialization.
 */
package com.garmerel.boutir.activity.facebook.FaceBookAd.models

import com.garmerel.boutir.activity.facebook.FaceBookAd.tools.CreateAdType
import com.garmerel.boutir.activity.facebook.FaceBookAd.tools.EditSettingAdType
import com.garmerel.boutir.activity.product.category.models.CategoryTreeModel

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable

data class CreateAdFormModel(
    var adName: String = "",
    var adDesc: String = "",
    var adProductList: MutableList<CreateAdProductModel> = arrayListOf(),
    var budget: BudgetModel? = null,
    var targetAudiences: SavedAudiencesModel? = null,
    var createAdType: CreateAdType = CreateAdType.carousel,
    var settingAdType: EditSettingAdType = EditSettingAdType.creation,
    var selectedCategory: CategoryTreeModel? = null,
    var adKey: String? = null,
    var productAudienceDays: Int = -1
) : Serializable, Cloneable{

    /**
     * This is a shallow copy: the copy shares adProductList and the nested models, so changing
     * them through one object also changes the other.
     */
    @Throws(CloneNotSupportedException::class)
    override fun clone(): Any {
        return super.clone()
    }

    /**
     * Every object reachable from the fields must be Serializable, or writeObject throws
     * NotSerializableException.
     */
    fun deepClone(): CreateAdFormModel {
        // Serialize the object
        val byteArrayOutputStream = ByteArrayOutputStream()
        val objectOutputStream = ObjectOutputStream(byteArrayOutputStream)
        objectOutputStream.writeObject(this)
        // Closing before toByteArray flushes the buffered data, so the byte array holds the
        // complete stream.
        objectOutputStream.close()

        // Deserialize the object to create a deep copy
        val byteArrayInputStream = ByteArrayInputStream(byteArrayOutputStream.toByteArray())
        val objectInputStream = ObjectInputStream(byteArrayInputStream)
        // The cast matches because the stream contains only the object written from this.
        val clonedObject = objectInputStream.readObject() as CreateAdFormModel
        objectInputStream.close()

        return clonedObject
    }
}
