/*
 * Presenter for the lock screen: the view calls it for support configs, a pairing code or a lock
 * check, and the repository answers through onSuccess or onError. Results are told apart by type,
 * and the support number and last pairing code are kept between calls.
 */
package com.android.devicecontrol.ui.lockScreen;

import android.util.Log;

import com.android.devicecontrol.repository.IRepositoryResponse;
import com.android.devicecontrol.repository.Repository;
import com.brimevia.services.newapiretrofit.models.BootstrapData;
import com.brimevia.services.newapiretrofit.models.Locked;

public class DeviceLockedPresenter implements DeviceLockedContract.IDeviceLockerPresenter,
        IRepositoryResponse {

    /**
     * phoneNumber stays null until loadCallSupportConfigs finds a bootstrap; pairingCode stays
     * null until a pairing code arrives.
     */
    private String phoneNumber, pairingCode;
    private DeviceLockedContract.IDeviceLockedView view;

    @Override
    public void setView(DeviceLockedContract.IDeviceLockedView view) {
        this.view = view;
    }

    @Override
    public void loadCallSupportConfigs() {
        //Get support phone number from the offline bootstrap
        BootstrapData bootstrap = Repository.getInstance().loadOfflineBootstrap();
        if (bootstrap != null) {
            phoneNumber = bootstrap.getUi().getSupportContactNumber();
        }
    }

    @Override
    public void loadPairingCode() {

        // Without a support number the code is not requested, and the view shows an error toast
        // instead.
        if (phoneNumber != null) {
            Repository.getInstance().getPairingCode(this);
        } else {
            view.showErrorMessage();
        }
    }

    @Override
    public void isLocked() {
        Repository.getInstance().isDeviceLocked(this);
    }


    @Override
    public void onSuccess(Object object) {
        // The same callback serves both repository requests: a String is a pairing code, a Locked
        // is a lock check, and any other type is ignored.
        if (object instanceof String) {//code
            pairingCode = object.toString();
            Log.i("TestLock", "pairingCode received  phoneNumber= " + phoneNumber);

            view.showCallSupportDialog(phoneNumber, pairingCode);
        } else {
            if (object instanceof Locked) {//unlock
                if (!((Locked) object).getIsLocked()) {
                    view.unlockScreen();
                } else {
                    // Still locked: the manual unlock dialog gets the stored number and code,
                    // which may be null if never loaded or fetched.
                    view.showManualUnlockDialog(phoneNumber, pairingCode);
                }
            }
        }
    }

    @Override
    public void onError(com.brimevia.services.newapiretrofit.models.Error error) {
        view.showErrorMessage();
    }


}
