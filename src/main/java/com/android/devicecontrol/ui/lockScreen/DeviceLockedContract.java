/*
 * Ties the lock screen to its presenter. After setView, the screen asks for support contact data,
 * the pairing code or the lock state, and the presenter answers with a dialog, an error message or
 * an unlock.
 */
package com.android.devicecontrol.ui.lockScreen;

/**
 * The lock screen and the presenter behind its support, refresh and unlock actions.
 */
public interface DeviceLockedContract {

    interface IDeviceLockedView {
        void showErrorMessage();

        void showCallSupportDialog(String phoneNumber, String pairingCode);

        void unlockScreen();

        void showManualUnlockDialog(String phoneNumber, String pairingCode);
    }

    interface IDeviceLockerPresenter {
        void setView(IDeviceLockedView view);

        void loadCallSupportConfigs();

        void loadPairingCode();

        /** Asks whether the box is still locked; the answer unlocks the screen or opens the PIN dialog. */
        void isLocked();
    }
}
