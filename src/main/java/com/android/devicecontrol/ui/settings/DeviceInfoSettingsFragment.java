/*
 * Shows device info and connection status built from the bootstrap data, connection info and
 * status code that the factory packs into its arguments. onCreateView fills rows for serial
 * number, MAC address, build, app version and release cycle, colours three connection icons and
 * sets a status title. Two single-item lists call back to the host: refresh shows the progress bar
 * and asks it to reload, and more info asks it to show extra details. A new instance, as the host
 * builds in showDeviceInfo, starts with the progress bar hidden and a fresh refresh time.
 */
package com.android.devicecontrol.ui.settings;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import com.android.devicecontrol.DeviceControl;
import com.android.devicecontrol.R;
import com.android.devicecontrol.model.ConnectionInfo;
import com.android.devicecontrol.ui.models.Card;
import com.android.devicecontrol.ui.presenters.SettingsInfoPresenter;
import com.brimevia.services.newapiretrofit.models.BootstrapData;
import com.brimevia.services.utils.NetworkUtils;
import com.brimevia.services.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link DeviceInfoSettingsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class DeviceInfoSettingsFragment extends Fragment {
    /**
     * Argument keys written by newInstance and read back in onCreate.
     */
    private static final String ARG_BOOTSTRAP = "EXTRA_BOOTSTRAP";
    private static final String ARG_SUCCESS = "EXTRA_ARG_SUCCESS";
    private static final String ARG_STATUS = "EXTRA_ARG_STATUS";

    /**
     * Implemented by the host so the refresh item can ask it to load configurations again.
     */
    public interface IConfigsLoader {
        void onConfigsLoad();
    }

    /**
     * Set in onAttach and cleared in onDetach; the click handler checks it for null, so clicks
     * after detach do nothing.
     */
    public IConfigsLoader mlistener;

    public static final String EXTRA_CARD_ITEM = "EXTRA_CARD_ITEM";

    BootstrapData bootstrapData;
    /**
     * Row containers, each holding a tx_info_title and a tx_info text view filled in onCreateView.
     */
    View view, infoPreference, infoMacPreference, infoBuildPreference, releaseBuildPreference, deviceControlInfo;
    ListView lvItems, lvExtra;
    IInfoCallback mInfoCallback;
    NestedScrollView nestedScrollView;
    ProgressBar progressBar;
    TextView txStatusTitle;
    /**
     * Connection status code compared against the presenter's constants; stays 0 when arguments
     * are missing.
     */
    int status;
    ImageView imBackEnd, imSocket, imPush;
    ConnectionInfo connectionInfo;

    public DeviceInfoSettingsFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment DeviceInfoSettingsFragment.
     */
    public static DeviceInfoSettingsFragment newInstance(BootstrapData bootstrapData, ConnectionInfo info, int status) {
        DeviceInfoSettingsFragment fragment = new DeviceInfoSettingsFragment();
        Bundle args = new Bundle();

        args.putParcelable(ARG_BOOTSTRAP, bootstrapData);
        args.putParcelable(ARG_SUCCESS, info);
        args.putInt(ARG_STATUS, status);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The first cast requires the host to be DeviceInfoSettingsActivity, which also satisfies
        // the second.
        mlistener = (DeviceInfoSettingsActivity) context;
        mInfoCallback = (IInfoCallback) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mlistener = null;
        mInfoCallback = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments all three fields keep their defaults: null data, null connection info
        // and status 0.
        if (getArguments() != null) {
            bootstrapData = getArguments().getParcelable(ARG_BOOTSTRAP);
            connectionInfo = getArguments().getParcelable(ARG_SUCCESS);
            status = getArguments().getInt(ARG_STATUS);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.device_info_settings, container, false);
        infoPreference = view.findViewById(R.id.serial_info);
        infoMacPreference = view.findViewById(R.id.mac_info);
        infoBuildPreference = view.findViewById(R.id.build_info);
        releaseBuildPreference = view.findViewById(R.id.release_info);
        deviceControlInfo = view.findViewById(R.id.dev_control_info);
        txStatusTitle = view.findViewById(R.id.status_title);

        lvItems = view.findViewById(R.id.lv_options);
        lvExtra = view.findViewById(R.id.lv_extraInfo);
        nestedScrollView = view.findViewById(R.id.nestedScroll);

        List<String> listOptions = new ArrayList<>();
        listOptions.add(getString(R.string.refresh));
        // The layout resource passed here is not used by OptionAdapter, which inflates its own row
        // layout.
        OptionAdapter optionAdapter = new OptionAdapter(getActivity(), R.layout.custom_preference_item_info, listOptions);
        lvItems.setAdapter(optionAdapter);
        progressBar = view.findViewById(R.id.progress);
        // Progress starts hidden; only a refresh click shows it.
        showProgress(false);
        lvItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (mlistener != null) {
                    // The progress bar stays visible until this fragment's view is rebuilt.
                    showProgress(true);
                    mlistener.onConfigsLoad();
                }
            }
        });

        List<String> listExtOptions = new ArrayList<>();
        listExtOptions.add(getString(R.string.more_info));
        OptionAdapter optionExtAdapter = new OptionAdapter(getActivity(), R.layout.custom_preference_item_info, listExtOptions);
        lvExtra.setAdapter(optionExtAdapter);
        lvExtra.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Extra details are shown by the host, which stacks a fragment over this one.
                if (mInfoCallback != null) {
                    mInfoCallback.onShowMoreInfo();
                }
            }
        });

        TextView subtitle_1 = view.findViewById(R.id.subtitle_1);
        // Uses the device's current time in 24-hour form, for example 14:05:09, marking when this
        // view was built.
        String refreshTime = new SimpleDateFormat("HH:mm:ss").format(new Date());

        subtitle_1.setText(getString(R.string.refreshed_at, refreshTime));

        TextView title = view.findViewById(R.id.title);
        title.setText(getString(R.string.card_item_info_title).toUpperCase());
        // The card comes from the host activity's intent, not from arguments; without one the
        // subtitle falls back to the release-not-available text.
        Card card = getActivity().getIntent().getParcelableExtra(EXTRA_CARD_ITEM);

        TextView subtitle = view.findViewById(R.id.subtitle);
        if (card != null) {
            subtitle.setText(card.subTitle);
        } else {
            subtitle.setText(getString(R.string.release_not_available));
        }

        ((TextView) infoPreference.findViewById(R.id.tx_info_title)).setText(R.string.serial_label);
        ((TextView) infoPreference.findViewById(R.id.tx_info)).setText(Utils.getSerialNumber(DeviceControl.getInstance()));

        ((TextView) infoMacPreference.findViewById(R.id.tx_info_title)).setText(R.string.mac_label);
        ((TextView) infoMacPreference.findViewById(R.id.tx_info)).setText(NetworkUtils.getMacAddress("eth0"));

        ((TextView) infoBuildPreference.findViewById(R.id.tx_info_title)).setText(R.string.build_number_label);
        ((TextView) infoBuildPreference.findViewById(R.id.tx_info)).setText(Build.DISPLAY);

        ((TextView) deviceControlInfo.findViewById(R.id.tx_info_title)).setText(R.string.device_control_vn);
        ((TextView) deviceControlInfo.findViewById(R.id.tx_info)).setText("2.0.78.0");

        ((TextView) releaseBuildPreference.findViewById(R.id.tx_info_title)).setText(R.string.release_cycle);
        // The release cycle value is set after the status switch, from the bootstrap data.
        TextView releaseInfo = releaseBuildPreference.findViewById(R.id.tx_info);

        imBackEnd = view.findViewById(R.id.icon_backend);
        imSocket = view.findViewById(R.id.icon_socket);
        imPush = view.findViewById(R.id.icon_push);

        // connectionInfo is read without a null check, so the arguments must carry one.
        imBackEnd.setImageDrawable(getColorDrawable(connectionInfo.getBackendConnection()));
        imSocket.setImageDrawable(getColorDrawable(connectionInfo.getSocketConnection()));
        imPush.setImageDrawable(getColorDrawable(connectionInfo.getPushNotifications()));

        // Status codes other than the listed constants leave the title as the layout set it;
        // unreachable server and failed handshake share one text, and only the offline text is
        // upper-cased.
        switch (status) {
            case SettingsInfoPresenter.OFFLINE:
                txStatusTitle.setText(getString(R.string.status_offline).toUpperCase());
                break;
            case SettingsInfoPresenter.CONNECTED_NO_INTERNET:
                txStatusTitle.setText(getString(R.string.status_no_internet));
                break;
            case SettingsInfoPresenter.UNREACHABLE_SERVER:
            case SettingsInfoPresenter.HANDSHAKE_FAILED:
                txStatusTitle.setText(R.string.support_unavailable);
                break;
            case SettingsInfoPresenter.GOOD:
                txStatusTitle.setText(R.string.connected);
                break;
        }
        // Each missing link, whether bootstrap data, its device or the label, gives the same
        // not-available text.
        if (bootstrapData != null && bootstrapData.getDevice() != null) {
            String releaseCycle = bootstrapData.getDevice().getReleaseCycleLabel();
            if (releaseCycle != null) {
                releaseInfo.setText(releaseCycle);
            } else {
                releaseInfo.setText(getString(R.string.release_not_available));
            }
        } else {
            releaseInfo.setText(getString(R.string.release_not_available));
        }
        // Initial focus goes to the refresh list.
        lvItems.requestFocus();
        return view;
    }

    /**
     * Called from onCreateView after progressBar is found, and clicks come later, so the field is
     * set by then.
     */
    private void showProgress(boolean show) {
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Maps a connection state to an icon: 1 green, 0 yellow, -1 red, 3 grey, and any other value,
     * such as 2, keeps the comm_mode drawable.
     */
    private Drawable getColorDrawable(int state) {
        int color = R.drawable.comm_mode;
        switch (state) {
            case 1:
                color = R.drawable.comm_green;
                break;
            case 0:
                color = R.drawable.comm_yellow;
                break;
            case -1:
                color = R.drawable.comm_red;
                break;
            case 3:
                color = R.drawable.comm_grey;
                break;
        }

        // A null theme means the drawable is loaded without theme attributes applied.
        return ResourcesCompat.getDrawable(getResources(), color, null);
    }
}
