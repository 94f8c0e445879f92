/*
 * Shows four device security rows (developer mode, USB debugging, bootloader lock and root), each
 * read once from Utils when the view is created. Every row is an included layout whose
 * tx_info_title gets a label and whose tx_info gets an enabled/disabled or blocked/unlocked value.
 * The host activity adds it with a tag and removes it on back.
 */
package com.android.devicecontrol.ui.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.devicecontrol.R;
import com.android.devicecontrol.utils.Utils;

public class MoreInfoFragment extends Fragment {
    /**
     * Row containers found in onCreateView; each is searched for its own title and value views.
     */
    View bootLoaderInfo, developerModeInfo, usbInfo, rootedInfo;


    public MoreInfoFragment() {
        // Required empty public constructor
    }

    /**
     * Takes no arguments, so nothing survives recreation beyond what onCreateView reads again.
     */
    public static MoreInfoFragment newInstance() {
        return new MoreInfoFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_more_info, container, false);
        // Values are not refreshed while the fragment stays shown; only a new view reads them
        // again.
        developerModeInfo = view.findViewById(R.id.build_dev_mode);
        bootLoaderInfo = view.findViewById(R.id.build_bootloader);
        usbInfo = view.findViewById(R.id.build_usb_enabled);
        rootedInfo = view.findViewById(R.id.build_rooted);

        ((TextView) developerModeInfo.findViewById(R.id.tx_info_title)).setText(R.string.developer_mode_enabled);
        ((TextView) developerModeInfo.findViewById(R.id.tx_info)).setText(Utils.isDeveloperModeEnabled() ? getString(R.string.l_enabled) : getString(R.string.l_disabled));

        ((TextView) usbInfo.findViewById(R.id.tx_info_title)).setText(R.string.usb_debugging);
        ((TextView) usbInfo.findViewById(R.id.tx_info)).setText(Utils.isUsbDebugEnabled() ? getString(R.string.l_enabled) : getString(R.string.l_disabled));

        ((TextView) bootLoaderInfo.findViewById(R.id.tx_info_title)).setText(R.string.bootloader);
        ((TextView) bootLoaderInfo.findViewById(R.id.tx_info)).setText(Utils.isBootloaderLocked() ? getString(R.string.l_blocked) : getString(R.string.l_unlocked));

        ((TextView) rootedInfo.findViewById(R.id.tx_info_title)).setText(R.string.root);
        ((TextView) rootedInfo.findViewById(R.id.tx_info)).setText(Utils.isDeviceRooted() ? getString(R.string.l_enabled) : getString(R.string.l_disabled));
        return view;
    }
}
