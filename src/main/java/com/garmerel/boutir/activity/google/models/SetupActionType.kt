/*
 * Action kinds that StoreSettingCheckingModel.getActionType builds from its action text.
 */
package com.garmerel.boutir.activity.google.models

enum class SetupActionType {
    normal,
    goSetupShipping,
    goSetupPayment,
    goSetupPolicy,
    goSetupContact,
    goSetupVerification
}
