package com.valbelio.paperbark.store

import com.valbelio.paperbark.lan.DeviceIdentity

/**
 * This adds nothing beyond updateDeviceLocked; all behaviour lives there.
 */
suspend fun StoreCore.updateDevice(transform: (DeviceIdentity) -> DeviceIdentity) = updateDeviceLocked(transform)
