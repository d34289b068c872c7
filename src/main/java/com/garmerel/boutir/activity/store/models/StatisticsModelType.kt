/*
 * Lists the kinds of statistics data that models tag themselves with.
 */
package com.garmerel.boutir.activity.store.models

enum class StatisticsModelType {
    SalesModelType,
    ProductVisitsDataType,
    SocialVisitsDataType,
    MemberDataType,
    FacebookAdDataType,
    GoogleAdDataType
}
