/*
 * Shows either a loading state or a plain message. newInstance stores the text and the loading
 * flag in the fragment's arguments, and onCreateView reads them back to fill the message and to
 * show or remove the progress view.
 */
package com.android.devicecontrol.ui.helpscreen;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.devicecontrol.R;

/**
 * A message over the whole content area, with a progress indicator while loading.
 */
public class LoadingInfoFragment extends Fragment {

    private static final String ARG_MESSAGE = "ARG_MESSAGE";
    private static final String ARG_IS_LOADING = "ARG_IS_LOADING";

    /**
     * Arguments, unlike fields, are kept when the system recreates the fragment, so the message
     * and flag travel this way. Build the fragment only through this factory.
     */
    public static LoadingInfoFragment newInstance(String message, boolean isLoading) {
        LoadingInfoFragment fragment = new LoadingInfoFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, message);
        args.putBoolean(ARG_IS_LOADING, isLoading);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_loading_info, container, false);
        TextView message = view.findViewById(R.id.loading_message);
        // The arguments are set by newInstance; a fragment built with the bare constructor would
        // have none here.
        message.setText(getArguments().getString(ARG_MESSAGE));
        // GONE rather than INVISIBLE, so when nothing is loading the message also takes the
        // progress view's space.
        view.findViewById(R.id.loading_progress).setVisibility(
                getArguments().getBoolean(ARG_IS_LOADING) ? View.VISIBLE : View.GONE);
        return view;
    }
}
