/*
 * Nine plain constants, normal through productHeaderType, with no fields or methods.
 */
package com.garmerel.boutir.activity.facebook.FaceBookAd.models

enum class SettingAdFromCellType { normal, writeAdName, writeAdDesc, editProduct, targetAudience, reTargetAudience, budget, selectedItemTitle, productHeaderType }
