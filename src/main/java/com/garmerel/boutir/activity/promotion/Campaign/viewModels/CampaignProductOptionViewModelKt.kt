package com.garmerel.boutir.activity.promotion.Campaign.viewModels
