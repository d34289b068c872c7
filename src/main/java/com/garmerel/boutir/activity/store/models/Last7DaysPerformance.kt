/*
 * Holds a store's seven-day performance report as Gson maps it from JSON, and turns the nullable
 * sections into display strings with fallback values. onSortPerformanceData must be called after
 * parsing. It copies the report's date range into each section and fills statisticalDataArray with
 * the present sections, ordered by their index. Until it runs, the array stays empty.
 */
package com.garmerel.boutir.activity.store.models

import com.google.gson.annotations.SerializedName
import com.garmerel.boutir.utils.formattedDateStringDateOnly
import com.garmerel.boutir.utils.getFormattedPrice
import com.garmerel.boutir.utils.toDate
import java.io.Serializable

data class Last7DaysPerformance(
    @SerializedName("summary")
    var dateRange: DateRange? = null,
    @SerializedName("sales")
    var sales: Sales? = null,
    @SerializedName("members")
    var members: Members? = null,
    @SerializedName("visitors")
    var visitors: Visitors? = null,
    @SerializedName("sources")
    var sources: Sources? = null,
    @SerializedName("message_to_seller")
    var headerMessage: HeaderMessage? = null,
    @SerializedName("facebook_ads")
    var facebookAds: FacebookAds? = null,
    @SerializedName("google_ads")
    var googleAds: GoogleAds? = null,
) :
    Serializable {
    /**
     * Replaced only by onSortPerformanceData, and only when at least one section is present.
     */
    var statisticalDataArray: List<Any> = emptyList()
        private set

    val startDate: Long
        get() {
            // A missing range gives 0, and the date-string getters below format that 0 as it is.
            return dateRange?.start ?: 0
        }

    val endDate: Long
        get() {
            return dateRange?.end ?: 0
        }

    val startDateString: String
        get() {
            return startDate.toDate.formattedDateStringDateOnly
        }

    val endDateString: String
        get() {
            return endDate.toDate.formattedDateStringDateOnly
        }

    val totalSales: String
        get() {
            // Gives the fixed text "0.00" when the sales section or its total is missing.
            return sales?.totalSales?.getFormattedPrice() ?: "0.00"
        }

    val pendingCarts: String
        get() {
            return "${sales?.pendingCarts ?: 0}"
        }

    val totalVisitors: String
        get() {
            return "${visitors?.totalVisitors ?: 0}"
        }

    val totalMembers: String
        get() {
            return "${members?.totalMembers ?: 0}"
        }

    val newMembers: String
        get() {
            return "${members?.newMembers ?: 0}"
        }

    val message: String
        get() {
            return headerMessage?.message ?: ""
        }

    val textColor: String
        get() {
            return headerMessage?.textColor ?: ""
        }

    val topProductPhotoUrl: String
        get() {
            return visitors?.topProduct?.itemPhotoUrl ?: ""
        }

    val totalViews: String
        get() {
            return "${visitors?.topProduct?.totalViews ?: 0}"
        }

    /**
     * True only when sources and its list both exist and the list has at least one entry.
     */
    val hasSource: Boolean get() = sources?.list?.isNotEmpty() == true

    val numOngoingFBAds: Int get() = facebookAds?.numOngoingAds ?: 0

    /**
     * Reads the same value as googleNumOngoingAds.
     */
    val numOnGoingGAds: Int get() = googleAds?.numOngoingAds ?: 0
    val googleNumOngoingAds: Int get() = googleAds?.numOngoingAds ?: 0

    fun onSortPerformanceData() {
        // Keyed by each section's index, so sections that share an index overwrite each other. If
        // sales and visitors both have index 1, only visitors is kept.
        val map: HashMap<Int, Any> = HashMap()

        // Gives each section the report-wide range.
        sales?.dateRange = dateRange
        visitors?.dateRange = dateRange
        sources?.dateRange = dateRange
        facebookAds?.dateRange = dateRange
        members?.dateRange = dateRange
        googleAds?.dateRange = dateRange

        sales?.let {
            map[it.index] = it
        }

        visitors?.let {
            map[it.index] = it
        }

        sources?.let {
            map[it.index] = it
        }

        facebookAds?.let {
            map[it.index] = it
        }

        members?.let {
            map[it.index] = it
        }

        googleAds?.let {
            map[it.index] = it
        }

        // With no sections, the previous array is kept.
        if (map.isEmpty()) return

        // Order the sections by their display index
        val sortedMap = map.toList()
            .sortedBy { it.first }
            .toMap()

        // For example, indices 3, 1 and 2 give a list in the order 1, 2, 3.
        statisticalDataArray =
            ArrayList<Any>(sortedMap.size).also { list ->
                sortedMap.values.mapTo(list) {
                    it
                }
            }
    }
}
