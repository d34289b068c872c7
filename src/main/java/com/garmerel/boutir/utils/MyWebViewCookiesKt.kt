package com.garmerel.boutir.utils
