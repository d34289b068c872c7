package com.garmerel.boutir.activity.order.cells
