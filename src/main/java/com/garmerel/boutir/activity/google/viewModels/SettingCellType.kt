package com.garmerel.boutir.activity.google.viewModels

/**
 * Row kinds in the ad settings list.
 */
enum class SettingCellType {
    budget, // 預算
    strategy, // 推廣策略
    adName, // 廣告名稱
    productGroup, // 產品廣告系列
}
