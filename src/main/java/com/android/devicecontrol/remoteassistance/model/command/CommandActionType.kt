package com.android.devicecontrol.remoteassistance.model.command

/**
 * The operations a remote command or a bulk action can ask for, by the value the backend and push messages carry.
 */
enum class CommandActionType(val value: Int) {
    OpenSocket(1),
    CloseSocket(2),
    InstallApk(3),
    KeyPress(4),
    LaunchApp(5),
    LockUnlock(6),
    Log(7),
    Screencast(8),
    Screenshot(9),
    TapScreen(10),
    InputText(11),
    ClearInputText(12),
    ExecuteCommand(13),
    ExecuteAdbCommand(14),
    SetVolume(15),
    VolumeInfo(16),
    DisplayOnOff(17),
    DisplayStatus(18),
    ConnectToWifi(19),
    AddWifiConfiguration(20),
    DeleteAppData(21),
    FactoryReset(22),
    Reboot(23),
    GoHome(24),
    TriggerUpdate(25),
    SpeedTest(26),
    InstallOrUpdate(27),
    Uninstall(28),
    CheckLockStatus(29),
    ControlHdmiCec(30),
    HdmiCecStatus(31),
    HdmiCablePlugged(32),
    CurrentResolution(33),
    SetResolution(34);

    companion object {
        /** The constant carrying this value, or null. */
        @JvmStatic
        fun fromValue(value: Int): CommandActionType? = values().firstOrNull { it.value == value }
    }
}
