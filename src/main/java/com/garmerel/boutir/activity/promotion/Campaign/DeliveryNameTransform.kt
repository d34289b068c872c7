package com.garmerel.boutir.activity.promotion.Campaign

import com.garmerel.boutir.activity.promotion.Models.FreeShippingDeliveryFromModel

/** Function of creating name of delivery wrapper. */
internal val DeliveryNameTransform: (FreeShippingDeliveryFromModel) -> CharSequence = { it.deliveryName }
