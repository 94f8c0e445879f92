/*
 * Shared helpers that open Help & Support as on a box online and read what its views show back as
 * plain strings, so tests can compare whole screens. helpAndSupport chains online(), the
 * activity's setup and a wait for the rows fragment. shown and card dereference rows(activity), so
 * they throw if called before that fragment exists. find and text walk whatever view tree the
 * caller passes, such as a window's decor view or a dialog root.
 */
package com.android.devicecontrol.ui;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.ObjectAdapter;

import com.android.devicecontrol.DeviceControl;
import com.android.devicecontrol.R;
import com.android.devicecontrol.ui.helpscreen.CardListRow;
import com.android.devicecontrol.ui.helpscreen.MainHelpAndSupportActivity;
import com.android.devicecontrol.ui.helpscreen.MainHelpAndSupportFragment;
import com.android.devicecontrol.ui.models.Card;
import com.android.devicecontrol.works.Works;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.ArrayList;
import java.util.List;

/** The screens as the box shows them: the start prints Help & Support through helpAndSupport(). */
public final class Screens {

    /**
     * Static helpers only, never instantiated.
     */
    private Screens() {
    }

    /** The box's network validated by Android, as on a box online. */
    public static void online() {
        ConnectivityManager manager = (ConnectivityManager) DeviceControl.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Sets both INTERNET and VALIDATED on the active network, the pair a connectivity check
        // needs to treat the network as really online.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }

    /** Opens Help & Support from the launcher on a box online, waits for its rows and prints what it shows. */
    public static MainHelpAndSupportActivity helpAndSupport() throws InterruptedException {
        online();
        MainHelpAndSupportActivity activity = Robolectric.buildActivity(MainHelpAndSupportActivity.class).setup().get();
        Works.await(() -> rows(activity) != null);
        // Printing the lines puts the rows each test started from into its output.
        shown(activity).forEach(System.out::println);
        return activity;
    }

    /** The rows fragment once the bootstrap reached the screen, or null. */
    public static MainHelpAndSupportFragment rows(FragmentActivity activity) {
        // Returns the first MainHelpAndSupportFragment among the activity's top-level fragments;
        // null until the bootstrap has added it.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MainHelpAndSupportFragment) {
                return (MainHelpAndSupportFragment) fragment;
            }
        }
        return null;
    }

    /** The title and network status, then each row's title and its cards' titles, the selected one starred. */
    public static List<String> shown(MainHelpAndSupportActivity activity) {
        List<String> lines = new ArrayList<>();
        TextView network = activity.findViewById(R.id.network_status);
        // The network status is appended in brackets only while visible, e.g. "Help & Support
        // [text]", so an online box prints the bare title.
        lines.add(((TextView) activity.findViewById(R.id.main_title)).getText()
                + (network.getVisibility() == View.VISIBLE ? " [" + network.getText() + "]" : ""));
        ObjectAdapter adapter = rows(activity).getAdapter();
        for (int i = 0; i < adapter.size(); i++) {
            CardListRow row = (CardListRow) adapter.get(i);
            List<String> cards = new ArrayList<>();
            for (Card card : row.getCardRow().cardList) {
                // A selected card gets a star, e.g. "Beta*".
                cards.add(card.title + (card.isSelected ? "*" : ""));
            }
            // One line per row, e.g. "EARLY ACCESS PROGRAMS: Alpha, Beta*, Release Candidate,
            // Release".
            lines.add(row.getHeaderItem().getName() + ": " + String.join(", ", cards));
        }
        return lines;
    }

    /** The view of the card titled title, scrolled to and selected as the remote's D-pad does. */
    public static View card(MainHelpAndSupportActivity activity, String title) {
        MainHelpAndSupportFragment rows = rows(activity);
        for (int i = 0; i < rows.getAdapter().size(); i++) {
            List<Card> cards = ((CardListRow) rows.getAdapter().get(i)).getCardRow().cardList;
            for (int j = 0; j < cards.size(); j++) {
                if (cards.get(j).title.equals(title)) {
                    // The task selects card j inside the row, and turning off smooth scrolling
                    // lets a single idle finish the move.
                    ListRowPresenter.SelectItemViewHolderTask select = new ListRowPresenter.SelectItemViewHolderTask(j);
                    select.setSmoothScroll(false);
                    // Selecting row i and then card j makes the list bind that card's view; idling
                    // lets it lay out so find can reach it. Every matching title is selected in
                    // turn, so the last match wins.
                    rows.setSelectedPosition(i, false, select);
                    shadowOf(Looper.getMainLooper()).idle();
                }
            }
        }
        // The title TextView's grandparent is taken as the card view the caller clicks; null if no
        // title with this text is laid out.
        View text = find(rows.getView(), R.id.title, title);
        return text == null ? null : (View) text.getParent().getParent();
    }

    /** The first text view under root with this id showing this text. */
    public static View find(View root, int id, String text) {
        // Depth first, children in index order; the cast to TextView only happens once the id
        // matches, so a non-text view with this id throws ClassCastException.
        if (root.getId() == id && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), id, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The text of the view with this id under root. */
    public static String text(View root, int id) {
        // Throws NullPointerException if no view under root has this id.
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
