/*
 * Shows the lock screen: a logo, a live online or offline label, and buttons that ask the
 * presenter for a pairing code or a fresh lock check, or open Wi-Fi settings or device info.
 * onResume marks the screen as showing, hands it to the controller (which finishes the activity if
 * the device is no longer locked) and starts listening for network changes. onPause undoes each
 * step, and the controller may schedule the lock screen to come back. Presenter results return
 * through the view methods at the end: a toast, a help dialog built from a Card, or an unlock
 * broadcast.
 */
package com.android.devicecontrol.ui.lockScreen;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.devicecontrol.DeviceControl;
import com.android.devicecontrol.R;
import com.android.devicecontrol.ui.dialog.DialogHelpFragment;
import com.android.devicecontrol.ui.models.Card;
import com.android.devicecontrol.ui.settings.DeviceInfoSettingsActivity;
import com.android.devicecontrol.utils.Preferences;
import com.android.devicecontrol.utils.Utils;
import com.bumptech.glide.Glide;

/**
 * Fragment to Lock the device and prevent the user from using system cosmetic and functionality. We
 * display a logo and the network status to inform the user of the situation. We also display
 * buttons to call support, navigate Wi-Fi settings, check the lock state again and show the device
 * info.
 */
public class DeviceLockedFragment extends Fragment implements DeviceLockedContract.IDeviceLockedView {

    private static final String TAG = "DeviceLocked";
    /**
     * One controller per fragment instance; it keeps a reference to this fragment only between
     * onAttach and onDetach.
     */
    private final DeviceLockedController mController = new DeviceLockedController();
    private TextView txNetworkStatus;
    /**
     * Static so the controller's delayed restart can ask whether any lock screen is visible
     * without holding a fragment instance.
     */
    private static boolean sIsShowing = false;
    ConnectivityManager connectivityManager;
    private DeviceLockedContract.IDeviceLockerPresenter mPresenter;
    private ImageView imLogo;



    public static DeviceLockedFragment newInstance() {
        return new DeviceLockedFragment();
    }

    @Override
    public View onCreateView(
        LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.lock_screen, container, false);

        // A new presenter is made on every view creation; onResume relies on it existing, which
        // the lifecycle guarantees because onCreateView runs first.
        mPresenter = new DeviceLockedPresenter();
        mPresenter.setView(this);

        txNetworkStatus = view.findViewById(R.id.network_status);

        // set the button to call support
        final Button btnCallSupport = view.findViewById(R.id.btContactSupport);
        btnCallSupport.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The presenter shows an error instead if no support number was loaded in
                // onResume.
                mPresenter.loadPairingCode();
            }
        });

        // set the button to navigate Wi-Fi settings
        final Button btnOpenNetworkSettings = view.findViewById(R.id.btNetworkSettings);
        btnOpenNetworkSettings.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Set before the settings screen opens, so the lock screen waits for it to be left;
                // the controller clears it when the lock screen shows again.
                Preferences.saveBooleanPreference("PREF_IS_NETWORK_SHOWING", true);
                Intent settingsIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                startActivity(settingsIntent);
            }
        });

        // set the button to check if the system has been unlocked
        final Button btnRefresh = view.findViewById(R.id.btRefresh);
        btnRefresh.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The answer arrives asynchronously in the presenter and ends in unlockScreen or
                // the manual unlock dialog.
                mPresenter.isLocked();
            }
        });

        final Button btnInfo = view.findViewById(R.id.btInfo);
        btnInfo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showDeviceInfo();
            }
        });

        imLogo=view.findViewById(R.id.logo);

        Glide.with(getActivity())
            .load(R.drawable.logo2)
            .into(imLogo);

        return view;
    }

    private void showDeviceInfo() {
        Intent i = new Intent(getActivity(), DeviceInfoSettingsActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        // As for Wi-Fi settings, the lock screen comes back once this screen is left.
        Preferences.saveBooleanPreference("PREF_IS_NETWORK_SHOWING", true);
        startActivity(i);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set before onAttach so that a restart already pending from an earlier onPause sees the
        // screen as showing and does nothing.
        sIsShowing = true;
        mController.onAttach(this);

        connectivityManager =
                (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkRequest networkRequest = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build();

        // Each onResume registers and each onPause unregisters the same callback object, keeping
        // the two calls paired.
        connectivityManager.registerNetworkCallback(networkRequest, networkCallback);

        // Loads the support number from the offline bootstrap so the call-support button has a
        // number to use.
        mPresenter.loadCallSupportConfigs();
    }

    @Override
    public void onPause() {
        // Cleared before onDetach, whose scheduled restart checks this flag.
        sIsShowing = false;
        mController.onDetach();
        connectivityManager.unregisterNetworkCallback(networkCallback);
        super.onPause();

    }

    /**
     * Callbacks arrive off the main thread, so every update goes through setNetworkViewStatus,
     * which posts to the UI thread.
     */
    ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {

        @Override
        public void onAvailable(Network network) {
            setNetworkViewStatus(true);
        }

        @Override
        public void onLost(Network network) {
            // Another network may still be connected, e.g. after a switch of networks.
            Network active = connectivityManager.getActiveNetwork();
            // Online only if some other network is still active. With no active network, or when
            // the active network is the one just lost, the label shows offline.
            setNetworkViewStatus(active != null && !active.equals(network));

        }
    };

    /**
     * Change the textView color and text based on Internet connectivity
     *
     * @param isAvailable the network availability
     */

    private void setNetworkViewStatus(final boolean isAvailable) {
        // The label change must run on the UI thread because the network callback calls this from
        // another thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int string = R.string.status_offline;
                int drawable = R.drawable.network_status;
                if (isAvailable) {
                    string = R.string.status_online;
                    drawable = R.drawable.network_status_online;
                }

                String statusText = getResources().getString(string);
                StringBuilder text = new StringBuilder(
                        getResources().getString(R.string.network_status_label, statusText));
                SpannableStringBuilder statusString = new SpannableStringBuilder(
                        text.toString());  // does not allow to set the StyleSpan directly

                // The text after the first colon is bolded. For a label that formats as "Status:
                // Online", the colon is at index 6, so indices 7 to 14 (" Online") become bold. If
                // there is no colon, start is -1 and the whole text is bold.
                int start = text.toString().indexOf(":");
                statusString.setSpan(new StyleSpan(Typeface.BOLD), start + 1,
                        text.toString().length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                txNetworkStatus.setText(statusString);
                txNetworkStatus.setBackgroundResource(drawable);
            }
        });
    }

    public static boolean isShowing() {
        return sIsShowing;
    }

    @Override
    public void showErrorMessage() {
        Toast.makeText(DeviceControl.getInstance(), R.string.error_lock_info, Toast.LENGTH_SHORT)
                .show();
    }

    @Override
    public void showCallSupportDialog(String phoneNumber, String pairingCode) {
        // The call-support card carries the support number in qrCodeValue and the code in
        // pairedCode for the help dialog to show.
        Card card = new Card(Card.CARD_TYPE_DEFAULT, getString(R.string.card_item_call), "ic_call",
                Card.CATEGORY_CONTACTS, Card.CARD_CONTACTS_CALL);
        card.pairedCode = pairingCode;
        card.qrCodeValue = phoneNumber;
        DialogHelpFragment dialogHelpFragment = DialogHelpFragment.newInstance(card);
        dialogHelpFragment.show(getActivity().getSupportFragmentManager(), "TAG");
    }

    @Override
    public void unlockScreen() {
        Intent intent = new Intent("com.android.devicecontrol.action.UNLOCK_DEVICE");

        // Sends the unlock broadcast; the lock screen itself is not finished here.
        Utils.sendBroadCast(getActivity(), intent);
    }

    @Override
    public void showManualUnlockDialog(String phoneNumber, String pairingCode) {
        // Same as the call-support dialog, but cardInfo is CARD_UNLOCK, so the dialog gets the
        // unlock variant of the card.
        Card card = new Card(Card.CARD_TYPE_DEFAULT, getString(R.string.card_item_call), "ic_call",
                Card.CATEGORY_CONTACTS, Card.CARD_UNLOCK);
        card.pairedCode = pairingCode;
        card.qrCodeValue = phoneNumber;
        DialogHelpFragment dialogHelpFragment = DialogHelpFragment.newInstance(card);
        dialogHelpFragment.show(getActivity().getSupportFragmentManager(), "TAG");
    }
}
