/*
 * Names the actions a host may receive from EasyParcel setup.
 */
package com.garmerel.boutir.activity.store.deliveryPayment.dialog

enum class SettingEasyParcelActionType {
    Done,
    Cancel,
    EditProductWeight,
    SettingAccountInfo,
    Register
}
