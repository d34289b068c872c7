package com.garmerel.boutir.activity.promotion.Dialog
