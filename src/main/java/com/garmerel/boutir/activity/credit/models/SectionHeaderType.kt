/*
 * Kinds of credit section header; excuteTime is CreditSectionHeader's default.
 */
package com.garmerel.boutir.activity.credit.models

enum class SectionHeaderType {
    excuteTime,
    filter
}
