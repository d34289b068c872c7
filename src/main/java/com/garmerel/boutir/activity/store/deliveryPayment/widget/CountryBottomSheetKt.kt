package com.garmerel.boutir.activity.store.deliveryPayment.widget
