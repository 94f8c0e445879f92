/*
 * Shows one settings card. The factory stores bootstrap data in the fragment arguments, which
 * onCreate reads back. onCreateView reads the card and an allowed flag from the host activity's
 * intent, then fills the title, subtitle, clear text, switch and allow text. If the intent carries
 * no card, the inflated layout is returned unfilled.
 */
package com.android.devicecontrol.ui.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.devicecontrol.R;
import com.android.devicecontrol.ui.models.Card;
import com.brimevia.services.newapiretrofit.models.BootstrapData;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link BoxControlSettingsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class BoxControlSettingsFragment extends Fragment {
    /**
     * Argument key shared by newInstance and onCreate; both must use it for the bootstrap data to
     * round-trip.
     */
    private static final String ARG_BOOTSTRAP = "EXTRA_BOOTSTRAP";

    /**
     * Intent extra key under which the host activity's intent carries the card shown here.
     */
    public static final String EXTRA_CARD_ITEM = "EXTRA_CARD_ITEM";

    BootstrapData bootstrapData;
    View view;

    public BoxControlSettingsFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment BoxControlSettingsFragment.
     */
    public static BoxControlSettingsFragment newInstance(BootstrapData bootstrapData) {
        BoxControlSettingsFragment fragment = new BoxControlSettingsFragment();
        Bundle args = new Bundle();

        // Kept in the arguments so the data survives the system recreating the fragment through
        // the empty constructor.
        args.putParcelable(ARG_BOOTSTRAP, bootstrapData);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            bootstrapData = getArguments().getParcelable(ARG_BOOTSTRAP);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.settings_layout, container, false);

        Card card = getActivity().getIntent().getParcelableExtra(EXTRA_CARD_ITEM);
        // The flag defaults to false when the intent lacks it, leaving the switch unchecked.
        boolean isDefault = getActivity().getIntent().getBooleanExtra("EXTRA_ISALLOWED", false);
        if (card != null) {
            TextView title = view.findViewById(R.id.title);
            // The info card gets its fixed title string instead of its own title; card.title must
            // not be null here.
            if (card.title.equals(getString(R.string.card_item_info))) {
                title.setText(getString(R.string.card_item_info_title).toUpperCase());
            } else {
                title.setText(card.title.toUpperCase());
            }

            TextView subtitle = view.findViewById(R.id.subtitle);
            subtitle.setText(card.subTitle);
            TextView clear = view.findViewById(R.id.tx_clear);
            clear.setText(card.clearTitle);
            Switch aSwitch = view.findViewById(R.id.btSwitch);
            aSwitch.setChecked(isDefault);
            TextView allow = view.findViewById(R.id.tx_allow);
            // card info 7 is the application usage report
            if (card.cardInfo == Card.CARD_APP_USAGE) {
                allow.setText(getString(R.string.allow, getString(R.string.a_app_usage_report)));
            } else {
                allow.setText(getString(R.string.allow, getString(R.string.a_device_status_report)));
            }

            Button clearBtn = view.findViewById(R.id.btClear);
            clearBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The clear button only shows a toast; nothing is cleared.
                    Toast.makeText(getActivity(), "Functionality not available yet.", Toast.LENGTH_SHORT).show();
                }
            });

            // Gives the clear button initial focus, so key navigation starts there.
            clearBtn.requestFocus();
        }

        return view;
    }
}
