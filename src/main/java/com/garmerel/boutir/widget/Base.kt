package com.garmerel.boutir.widget
