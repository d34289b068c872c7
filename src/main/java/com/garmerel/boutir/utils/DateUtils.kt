package com.garmerel.boutir.utils

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar

/**
 * init date by accurate timer
 * */
fun initDateByDay(
    date: Date, hour: Int = 0, minute: Int = 0, second: Int = 0, milliSecond: Int = 0
): Date {
    // Uses the default time zone, so "start of day" means local midnight.
    val calendar = GregorianCalendar()
    calendar.time = date
    calendar[Calendar.HOUR_OF_DAY] = hour
    calendar[Calendar.MINUTE] = minute
    calendar[Calendar.SECOND] = second
    calendar[Calendar.MILLISECOND] = milliSecond
    return calendar.time
}

/**
 * return current date
 * */
fun getToday(): Date {
    return Date()
}

/**
 * return  00:00:00 Date Object
 * */
val Date.dateZero: Date
    get() {
        return initDateByDay(this)
    }

/**
 * return  00:00:00 millisecond
 * */
val Date.dateZeroTime: Long
    get() {
        return this.dateZero.time
    }

/**
 * return  23:59:59 Date Object
 * */
val Date.dateEnd: Date
    get() {
        return initDateByDay(this, 23, 59, 59, 59)
    }

/**
 * return  23:59:59 millisecond
 * */
val Date.dateEndTime: Long
    get() {
        return this.dateEnd.time
    }

/**
 * return tomorrow Date
 * */
fun queryTomorrow(hour: Int = 0, minute: Int = 0, second: Int = 0, milliSecond: Int = 0): Date {
    val calendar = GregorianCalendar()
    calendar.time = Date()
    // add rolls over month and year ends. The time fields are then overwritten, so the result is
    // tomorrow at the given time.
    calendar.add(Calendar.DAY_OF_MONTH, 1)  //把日期往后增加一天.整数往后推,负数往前移动
    calendar[Calendar.HOUR_OF_DAY] = hour
    calendar[Calendar.MINUTE] = minute
    calendar[Calendar.SECOND] = second
    calendar[Calendar.MILLISECOND] = milliSecond
    return calendar.time
}

/**
 * plus days to Date Object
 * */
infix fun Date.onPlus(day: Int): Date {
    val curr = Calendar.getInstance()
    curr.time = this
    curr.add(Calendar.DAY_OF_MONTH, day)
    // The result always lands on local midnight of the shifted day, whatever the time of this.
    curr[Calendar.HOUR_OF_DAY] = 0
    curr[Calendar.MINUTE] = 0
    curr[Calendar.SECOND] = 0
    curr[Calendar.MILLISECOND] = 0
    return curr.time
}

/**
 * shift Date Object by days (negative to go back), keeping the time of day
 * */
fun Date.onLess(day: Int): Date {
    val curr = Calendar.getInstance()
    curr.time = this
    curr.add(Calendar.DAY_OF_MONTH, day)
    return curr.time
}

/**
 * Compare with dates
 * @return Boolean true -> this date is later than toDate
 * */
fun Date.isDateBigger(toDate: Date): Boolean {
    // Strict comparison, so equal instants return false.
    return this.time > toDate.time
}

/**
 * default formatted dates
 * @return {String} yyyy年 MM月 d日 || MMM dd, yyyy
 * */
val Date.formatterDate: String
    get() {
        // Each call builds its own SimpleDateFormat, so no formatter instance is shared between
        // threads. MMM follows LanguageUtil.locale for month names.
        return if (LanguageUtil.isChinese()) {
            SimpleDateFormat("yyyy年MM月dd日", LanguageUtil.locale).format(this)
        } else {
            SimpleDateFormat("MMM dd, yyyy", LanguageUtil.locale).format(this)
        }
    }

/**
 * return formatted date string (24 hours format)
 * @return {String} yyyy年 MM月 d日 HH:mm:ss || MMM dd, yyyy HH:mm:ss
 * */
val Date.formattedDate24String: String
    get() = if (LanguageUtil.isChinese()) {
        SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss", LanguageUtil.locale).format(this)
    } else {
        SimpleDateFormat("MMM dd, yyyy HH:mm:ss", LanguageUtil.locale).format(this)
    }

/**
 * return formatted date string (24 hours format)
 * @return {String} yyyy年 MM月 d日 HH:mm || MMM dd, yyyy HH:mm
 * */
val Date.formattedDate24YMDHm: String
    get() = if (LanguageUtil.isChinese()) {
        SimpleDateFormat("yyyy年MM月dd日 HH:mm", LanguageUtil.locale).format(this)
    } else {
        SimpleDateFormat("MMM dd, yyyy HH:mm", LanguageUtil.locale).format(this)
    }

/**
 * get Monday Integer
 * @return weekend offset ->  Sunday: -6, Monday: 0, Tuesday: -1 ...Saturday: -5
 * */
fun Date.getMondayPlus(): Int {
    val cd = Calendar.getInstance()
    cd.time = this
    // Sunday is the last day of a Monday-based week, hence -6. Wednesday (4) gives 2 - 4 = -2,
    // which steps back to Monday.
    val weekDay = cd[Calendar.DAY_OF_WEEK] // 获得星期几(注意(1-7),西方周日是第一天)
    return if (Calendar.SUNDAY == weekDay) {
        -6
    } else {
        2 - weekDay
    }
}

/**
 * param {Int} day  1-7 as enum
 * return  End of the WeekDay
 * */
fun Date.endOfThisWeek(day: Int): Date {
    val mondayPlus = this.getMondayPlus()
    val currentDate = GregorianCalendar()
    currentDate.add(Calendar.DATE, mondayPlus + day)
    return currentDate.time
}


/**
 * start Of Current Month
 * */
fun startOfCurrentMonth(): Date {
    val calendar = Calendar.getInstance()
    calendar.add(Calendar.MONTH, 0)
    // Only the day field changes. The time of day stays at the current time.
    calendar[Calendar.DAY_OF_MONTH] = 1 //设置为1号,当前日期既为本月第一天
    return calendar.time
}

/**
 * end Of Current Month
 * */
fun endOfCurrentMonth(): Date {
    val calendar = Calendar.getInstance()
    // The actual maximum depends on the month and leap year, from 28 to 31. The time of day is
    // kept from now.
    calendar[Calendar.DAY_OF_MONTH] = calendar.getActualMaximum(Calendar.DAY_OF_MONTH)
    return calendar.time
}
