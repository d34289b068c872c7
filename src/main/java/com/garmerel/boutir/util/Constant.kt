/*
 * Gathers string codes for order payment methods, order statuses, payment options and groups in
 * one object. Every value is a string, so comparisons are on text, not on numbers.
 */
package com.garmerel.boutir.util

object Constant {
    /**
     * Stands for all methods; -1 sits outside the positive numbering, so it cannot collide with a
     * method code.
     */
    const val ORDER_PAYMENT_ALL = "-1"
    const val ORDER_PAYMENT_PAYPAL = "1"
    const val ORDER_PAYMENT_BANK_TRANSFER = "2"
    const val ORDER_PAYMENT_CASH = "3"
    const val ORDER_PAYMENT_APPLYPAY = "4"
    const val ORDER_PAYMENT_STRIPE = "5"
    const val ORDER_PAYMENT_ANDROID_PAY = "6"
    const val ORDER_PAYMENT_ECPAY = "7"
    const val ORDER_PAYMENT_GOOGLEPAY = "8"
    const val ORDER_PAYMENT_PAYME = "9"
    const val ORDER_PAYMENT_PAYMEBUSINESS = "10"
    const val ORDER_PAYMENT_ALIPAY = "11"
    const val ORDER_PAYMENT_ALIPAYHK = "12"
    const val ORDER_PAYMENT_FPS = "13"
    /**
     * No payment method is numbered 14, so the sequence steps from 13 to 15.
     */
    const val ORDER_PAYMENT_GLOBALPAYMENTS = "15"
    const val ORDER_PAYMENT_PAY_DOLLAR = "16"
    const val ORDER_PAYMENT_CITY_LINE = "17"
    const val ORDER_PAYMENT_OCTOPUS = "18"
    const val ORDER_PAYMENT_ATOME = "19"
    const val ORDER_PAYMENT_IPAY88 = "20"
    const val ORDER_PAYMENT_YED_ALIPAY = "21"
    const val ORDER_PAYMENT_YED_ALIPAY_HK = "22"
    const val ORDER_PAYMENT_YED_WECHATPAY = "23"
    const val ORDER_PAYMENT_YED_UNIONPAY = "24"
    /**
     * Codes 25 to 35 form the Xendit block, one per bank or channel.
     */
    const val ORDER_PAYMENT_XENDIT_BCA = "25"
    const val ORDER_PAYMENT_XENDIT_BRI = "26"
    const val ORDER_PAYMENT_XENDIT_BNI = "27"
    const val ORDER_PAYMENT_XENDIT_MANDIRI = "28"
    const val ORDER_PAYMENT_XENDIT_PERMATA = "29"
    const val ORDER_PAYMENT_XENDIT_OVO = "30"
    const val ORDER_PAYMENT_XENDIT_DANA = "31"
    const val ORDER_PAYMENT_XENDIT_LINK = "32"
    const val ORDER_PAYMENT_XENDIT_SHOPEE = "33"
    const val ORDER_PAYMENT_XENDIT_ALFAMART = "34"
    const val ORDER_PAYMENT_XENDIT_INDOMARET = "35"

    const val ORDER_PAYMENT_TAPANDGO = "36"


    /**
     * Status codes start at 0 for paid, and 5 has no entry between 4 and 6.
     */
    const val ORDER_STATUS_PAID = "0"
    const val ORDER_STATUS_DONE = "1"
    const val ORDER_STATUS_FAILED = "2"
    const val ORDER_STATUS_WAITING_RECEIPT = "3"
    const val ORDER_STATUS_TO_BE_VARIFIED = "4"
    const val ORDER_STATUS_WAITING_PICKUP = "6"
    /**
     * Like ORDER_PAYMENT_ALL, -1 stands for all statuses.
     */
    const val ORDER_STATUS_ALL = "-1"

    /**
     * Option codes differ from order payment codes for the same method: PayPal is 2 here but 1
     * there, and Alipay is 9 here but 11 there.
     */
    const val PAYMENT_OPTION_NONE = "0"
    const val PAYMENT_OPTION_CASH_BANK = "1"
    const val PAYMENT_OPTION_PAYPAL = "2"
    const val PAYMENT_OPTION_APPLE_PAY = "3"
    const val PAYMENT_OPTION_STRIPE = "4"
    const val PAYMENT_OPTION_ANDROID_PAY = "5"
    const val PAYMENT_OPTION_GOOGLE_PAY = "6"
    const val PAYMENT_OPTION_PAYME = "7"
    const val PAYMENT_OPTION_PAYME_BUSINESS = "8"
    const val PAYMENT_OPTION_ALIPAY = "9"
    const val PAYMENT_OPTION_ALIPAYHK = "10"
    const val PAYMENT_OPTION_HSBC_FPS = "11"
    const val PAYMENT_OPTION_GLOBALPAYMENTS = "12"
    /**
     * Options jump from 12 to 18, and from 18 to 24 each option code equals the matching order
     * payment code.
     */
    const val PAYMENT_OPTION_OCTOPUS = "18"
    const val PAYMENT_OPTION_ATOME = "19"
    const val PAYMENT_OPTION_IPAY88 = "20"
    const val PAYMENT_OPTION_YEDPAY_ALIPAY = "21"
    const val PAYMENT_OPTION_YEDPAY_ALIPAY_HK = "22"
    const val PAYMENT_OPTION_WECHAT_PAY = "23"
    const val PAYMENT_OPTION_UNIONPAY = "24"

    /**
     * Group identifiers are lowercase text keys rather than numeric codes.
     */
    const val GROUP_CNC = "cncmyr"
    const val GROUP_MADIA = "madia"
    const val GROUP_MABELLE = "mabelle"
    const val GROUP_MABELLE_HK_JC = "mabellehkjc"
    const val GROUP_OTO_HK = "otohk"
    const val GROUP_WHOLESALES = "wholesales"
}
