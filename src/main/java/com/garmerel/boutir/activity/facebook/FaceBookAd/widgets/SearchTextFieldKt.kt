package com.garmerel.boutir.activity.facebook.FaceBookAd.widgets
