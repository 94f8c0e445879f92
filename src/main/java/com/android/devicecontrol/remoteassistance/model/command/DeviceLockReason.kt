package com.android.devicecontrol.remoteassistance.model.command

/**
 * Why the box is locked, by the value sent with the lock status.
 */
enum class DeviceLockReason(val value: Int) {
    DEFAULT(0),
    GRACE_PERIOD(1),
    DEVELOPER_MODE_ENABLED(2),
    USB_DEBUG_ENABLED(3),
    BOOTLOADER_UNLOCKED(4),
    ROOTED(5),
    BULK_ACTION(6)
}
