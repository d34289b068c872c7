package com.garmerel.boutir.activity.promotion
