package com.garmerel.boutir.activity.viewmodels
