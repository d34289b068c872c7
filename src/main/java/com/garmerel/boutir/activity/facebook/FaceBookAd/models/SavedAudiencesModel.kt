package com.garmerel.boutir.activity.facebook.FaceBookAd.models

/* min age */
const val targetAgeMin = 18

/* max age */
const val targetAgeMax = 65
