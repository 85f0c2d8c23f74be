package com.lorvirio.alarmmobile.bluetooth.common.validation

sealed class BluetoothRequirement() {
    /**
     * All requirements have been met
     */
    object RequirementsMet : BluetoothRequirement()

    /**
     * Every subtype that is not an error counts as success; here that is RequirementsMet.
     */
    fun isSuccessful() = this !is BluetoothRequirementError
}
