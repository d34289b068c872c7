package com.garmerel.boutir.widget.commonBottomSheet
