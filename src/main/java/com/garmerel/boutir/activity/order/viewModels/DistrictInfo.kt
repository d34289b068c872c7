package com.garmerel.boutir.activity.order.viewModels

/** A district name, as the Anteraja locations call lists it. */
typealias DistrictInfo = String
