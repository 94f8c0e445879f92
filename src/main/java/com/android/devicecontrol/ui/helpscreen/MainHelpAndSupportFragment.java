/*
 * Builds the leanback rows of help cards from the UiData, Device and Help objects passed as
 * arguments, and forwards clicks to its presenter. The presenter calls back the show* methods to
 * open the player, settings or device info screens, or to show a dialog or toast.
 * fillRowsWithConfigs collects HelpRow lists, drops empty ones, and wraps each in a CardListRow
 * with its own adapter in the shared rows adapter. It then marks the early-access card that
 * matches the device's release cycle. That label is kept in releaseCycle and sent with every
 * click.
 */
package com.android.devicecontrol.ui.helpscreen;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.leanback.app.RowsSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;

import com.android.devicecontrol.R;
import com.android.devicecontrol.ui.dialog.DialogHelpFragment;
import com.android.devicecontrol.ui.models.Card;
import com.android.devicecontrol.ui.models.HelpRow;
import com.android.devicecontrol.ui.presenters.CardPresenterSelector;
import com.android.devicecontrol.ui.presenters.HelpListRowPresenter;
import com.android.devicecontrol.ui.presenters.MainHelpSupportPresenter;
import com.android.devicecontrol.ui.settings.BoxControlSettingsActivity;
import com.android.devicecontrol.ui.settings.DeviceInfoSettingsActivity;
import com.android.devicecontrol.ui.videosection.MediaMetaData;
import com.android.devicecontrol.ui.videosection.PlayVideoActivity;
import com.brimevia.services.newapiretrofit.models.Device;
import com.brimevia.services.newapiretrofit.models.EarlyProgramItem;
import com.brimevia.services.newapiretrofit.models.Help;
import com.brimevia.services.newapiretrofit.models.HelpVideo;
import com.brimevia.services.newapiretrofit.models.UiData;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows rows with help and support options
 */
public class MainHelpAndSupportFragment extends RowsSupportFragment implements
        MainHelpAndSupportContract.IMainHelpSupportView {

    private static final String TAG = "MainHelpAndSupportFragment";
    private static final String ARG_SYNC_DATA = "ARG_SYNC_DATA";
    private static final String ARG_SYNC_RELEASE = "ARG_SYNC_RELEASE";
    private static final String ARG_HELP = "ARG_HELP";

    /**
     * These two keys are put on the intents that start the settings and device info screens.
     */
    public static final String EXTRA_RELEASE_CYCLE = "EXTRA_RELEASE_CYCLE";
    public static final String EXTRA_ISALLOWED = "EXTRA_ISALLOWED";

    private MainHelpAndSupportContract.IMainHelpSupportPresenter presenter;
    private ArrayObjectAdapter mRowsAdapter;
    private UiData uiData;
    private Device deviceData; //gets release info
    private Help help;
    private ListRowPresenter rowPresenter;
    /**
     * Filled from help_screen_titles; indexes 0 to 5 are used, so the array needs at least six
     * entries.
     */
    String[] rowTitles;
    /**
     * Set during fillRowsWithConfigs to the row whose title equals rowTitles[1]; it is only
     * assigned when such a row exists.
     */
    private CardListRow easyAccessRow;
    /**
     * Starts as the device's label and is replaced by selectEasyAccessItem when a matching
     * early-access card is found.
     */
    String releaseCycle;

    /**
     * Set by addRow to the row titled with rowTitles[4] and passed to the player so it can list
     * the other videos.
     */
    private HelpRow videosRow;

    /**
     * The three objects go into the arguments bundle, which lets them survive fragment recreation.
     */
    public static MainHelpAndSupportFragment newInstance(UiData syncData, Device deviceData, Help help) {
        MainHelpAndSupportFragment fragment = new MainHelpAndSupportFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_SYNC_DATA, syncData);
        args.putParcelable(ARG_SYNC_RELEASE, deviceData);
        args.putParcelable(ARG_HELP, help);
        fragment.setArguments(args);
        return fragment;
    }

    public MainHelpAndSupportFragment() {
        presenter = new MainHelpSupportPresenter();
        presenter.setView(this);
        rowPresenter = new HelpListRowPresenter();
        // One line of cards per row and no shadows; the same row presenter renders every row in
        // mRowsAdapter.
        rowPresenter.setNumRows(1);
        rowPresenter.setShadowEnabled(false);
        mRowsAdapter = new ArrayObjectAdapter(rowPresenter);
        // The adapter is attached in the constructor, so rows added later in onCreate show up
        // without another setAdapter call.
        setAdapter(mRowsAdapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments no rows are built and no click listener is installed.
        if (getArguments() != null) {
            uiData = getArguments().getParcelable(ARG_SYNC_DATA);
            deviceData = getArguments().getParcelable(ARG_SYNC_RELEASE);
            help = getArguments().getParcelable(ARG_HELP);
            if (deviceData != null) {
                releaseCycle = deviceData.getReleaseCycleLabel(); //might change by user selection
            }

            fillRowsWithConfigs();

            setOnItemViewClickedListener(new OnItemViewClickedListener() {
                @Override
                public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
                                          RowPresenter.ViewHolder rowViewHolder, Row row) {
                    // The casts hold because createCardRow is the only source of rows and adds
                    // only Card items to CardListRow instances.
                    presenter.onCardItemClicked((Card) item, (CardListRow) row, releaseCycle);
                }
            });
        }

    }

    public void fillRowsWithConfigs() {

        rowTitles = getResources().getStringArray(R.array.help_screen_titles);

        List<HelpRow> rows = new ArrayList<>();
        List<Card> customSectionCards = new ArrayList<>();


        //start with contact data
        if (uiData != null && uiData.isEnabled()) {

            //first section items: Available contact information
            ArrayList<Card> userAvCardList = new ArrayList<>();
            // Each call adds its card only when the value is non-empty; if both are empty, the
            // list stays empty and addRow skips the row.
            fillListAccordingTo(userAvCardList, uiData.getSupportContactNumber(), Card.CARD_CONTACTS_CALL);
            fillListAccordingTo(userAvCardList, uiData.getSupportEmail(), Card.CARD_CONTACTS_EMAIL);

            //create row and add to the list of rows
            addRow(userAvCardList, rowTitles[0], rows);
            //Second row: Early access (built using entries on backend)
            if (uiData.getEarlyPrograms() != null && !uiData.getEarlyPrograms().isEmpty()) {
                List<Card> earlyAccessCardList = new ArrayList<>();
                for (EarlyProgramItem item : uiData.getEarlyPrograms()) {
                    // Matching ignores case: "beta" gives "ic_beta", "Release Candidate" gives
                    // "ic_rc", "release" gives "ic_stable", and any other name, such as "Nightly",
                    // falls back to "ic_alpha".
                    String iconName = item.getName().equalsIgnoreCase("Beta") ? "ic_beta" :
                            item.getName().equalsIgnoreCase("Release Candidate") ? "ic_rc" :
                                    item.getName().equalsIgnoreCase("Release") ? "ic_stable" :
                                            "ic_alpha";
                    Card card = new Card(Card.CARD_TYPE_EASY_ACCESS, item.getName(), iconName,
                            Card.CATEGORY_EARLY_ACCESS);
                    // Early-access cards keep the backend id; createCardRow does not overwrite it
                    // with the position.
                    card.id = item.getId();
                    earlyAccessCardList.add(card);
                }

                //add row
                addRow(earlyAccessCardList, rowTitles[1], rows);
            }
            //Third row: Documents (faq, user manual)
            ArrayList<Card> docsCardList = new ArrayList<>();
            fillListAccordingTo(docsCardList, uiData.getFaqUrl(), Card.CARD_INFO_FAQ);
            fillListAccordingTo(docsCardList, uiData.getUserManualUrl(), Card.CARD_INFO_MANUAL);
            //add row
            addRow(docsCardList, rowTitles[2], rows);


            //Fourth row: Terms and policies
            ArrayList<Card> policiesCardList = new ArrayList<>();
            fillListAccordingTo(policiesCardList, uiData.getTcUrl(), Card.CARD_TERMS_CONDITIONDS);
            addRow(policiesCardList, rowTitles[3], rows);

            //Fifth row: Help Videos (built using entries on backend)
            if (uiData.getHelpVideos() != null && !uiData.getHelpVideos().isEmpty()) {
                ArrayList<Card> videosCardList = new ArrayList<>();
                for (HelpVideo video : uiData.getHelpVideos()) {
                    videosCardList.add(new Card(Card.CARD_TYPE_VIDEO, video.getName(), "group_12", video.getUrl(),
                            video.getThumbnailUrl(), Card.CATEGORY_VIDEO_TUTORIALS, Card.CARD_VIDEO));
                }
                //add row
                addRow(videosCardList, rowTitles[4], rows);
            }


            // The status card is built inline with the same fields as the CARD_DEVICE_STATUS case
            // of fillListAccordingTo. The app usage card is added only when getTcUrl is non-empty,
            // and that URL becomes its qrCodeValue.
            if (uiData.isAllowUserToDisableStatusReport()) {
                //add status report settings card
                Card cardDeviceStatus = new Card(Card.CARD_TYPE_DEFAULT, getString(R.string.card_item_status), "ic_status",
                        Card.CATEGORY_PRIVACY, Card.CARD_DEVICE_STATUS);
                cardDeviceStatus.subTitle = getString(R.string.device_status_subtitle);
                cardDeviceStatus.clearTitle = getString(R.string.device_status_clear);
                //Allow user to enable disable status report from here
                customSectionCards.add(cardDeviceStatus);
                fillListAccordingTo(customSectionCards, uiData.getTcUrl(), Card.CARD_APP_USAGE);
            }
        }
        //Latest Section: Device info
        Card deviceInfoCard = new Card(Card.CARD_TYPE_DEFAULT, getString(R.string.card_item_info), "group_18",
                Card.CATEGORY_PRIVACY, Card.CARD_DEVICE_INFO);
        deviceInfoCard.subTitle = getString(R.string.card_item_info_subtitle);
        // The device info card is always added, so the last row is never empty and always appears.
        customSectionCards.add(deviceInfoCard);

        //add row
        addRow(customSectionCards, rowTitles[5], rows);


        // Clearing first means a second call replaces the rows instead of appending duplicates.
        mRowsAdapter.clear();
        Row cardRow;
        //create rows and add them to the adapter
        for (HelpRow helpRow : rows) {
            cardRow = createCardRow(helpRow);
            // The early-access row is found by its title, not its position, because empty rows
            // before it may have been dropped.
            if (helpRow.title.equals(rowTitles[1])) {
                easyAccessRow = (CardListRow) cardRow;
            }
            mRowsAdapter.add(cardRow);
        }


        // If there is no early-access row, easyAccessRow is null and the call does nothing.
        if (uiData != null && uiData.isEnabled()) {
            //AUTO select for user release cycle
            selectEasyAccessItem(easyAccessRow, deviceData);
        }
    }

    /**
     * Select current Release cycle label in Early access row (only).
     *
     * @param easyAccessRow the early access row
     * @param syncRelease   the device data holding the current release cycle label
     */
    @Override
    public void selectEasyAccessItem(CardListRow easyAccessRow, Device syncRelease) {

        // Selection uses a case-sensitive exact title match. With the label "Beta" and cards Alpha
        // and Beta, only Beta is selected. If nothing matches, every card is deselected and
        // releaseCycle keeps its earlier value.
        if (easyAccessRow != null) {
            HelpRow innerRow = easyAccessRow.getCardRow();
            for (Card card : innerRow.cardList) {
                if (syncRelease != null && card.title.equals(syncRelease.getReleaseCycleLabel())) {
                    card.isSelected = true;
                    releaseCycle = syncRelease.getReleaseCycleLabel();
                } else {
                    card.isSelected = false;
                }
            }
            //refresh ui
            easyAccessRow.getAdapter().notifyItemRangeChanged(0, innerRow.cardList.size());
        }
    }


    private void addRow(List<Card> cardList, String title, List<HelpRow> rowList) {
        // Empty lists produce no row, so adapter positions do not line up with rowTitles indexes.
        if (cardList.isEmpty()) return;
        HelpRow row = new HelpRow(title, cardList);
        //populate videoRow
        if (title.equals(getResources().getStringArray(R.array.help_screen_titles)[4])) {
            videosRow = row;
        }
        rowList.add(row);
    }

    /**
     * Creates a card based on the card variation identified and the input value
     *
     * @param cardList      list the card is added to
     * @param value         value stored as the card's QR code value; nothing is added if empty
     * @param cardVariation kind of card to create
     */
    private void fillListAccordingTo(List<Card> cardList, String value, int cardVariation) {
        // A null or empty value adds nothing; a variation with no case below leaves card null and
        // also adds nothing.
        if (TextUtils.isEmpty(value)) return;
        Card card = null;
        switch (cardVariation) {
            case Card.CARD_CONTACTS_CALL://Call card
                card = new Card(Card.CARD_TYPE_DEFAULT, getString(R.string.card_item_call), "ic_call",
                        Card.CATEGORY_CONTACTS, Card.CARD_CONTACTS_CALL);
                break;
            case Card.CARD_CONTACTS_EMAIL: //email Card
                card = new Card(Card.CARD_TYPE_DEFAULT, getString(R.string.card_item_email), "ic_email3",
                        Card.CATEGORY_CONTACTS, Card.CARD_CONTACTS_EMAIL);
                break;
            case Card.CARD_INFO_FAQ://faq card
                card = new Card(Card.CARD_TYPE_DEFAULT, getString(R.string.card_item_faq), "ic_faq3",
                        Card.CATEGORY_INFO, Card.CARD_INFO_FAQ);
                break;
            case Card.CARD_INFO_MANUAL://manual card
                card = new Card(Card.CARD_TYPE_DEFAULT, getString(R.string.card_item_manual), "ic_manual2",
                        Card.CATEGORY_INFO, Card.CARD_INFO_MANUAL);
                break;
            case Card.CARD_TERMS_CONDITIONDS://terms and policies Card
                card = new Card(Card.CARD_TYPE_DEFAULT, getString(R.string.card_item_terms), "ic_terms",
                        Card.CATEGORY_TERMS_AND_CONDITIONS, Card.CARD_TERMS_CONDITIONDS);
                break;
            case Card.CARD_DEVICE_STATUS://status card
                card = new Card(Card.CARD_TYPE_DEFAULT, getString(R.string.card_item_status), "ic_status",
                        Card.CATEGORY_PRIVACY, Card.CARD_DEVICE_STATUS);
                card.subTitle = getString(R.string.device_status_subtitle);
                card.clearTitle = getString(R.string.device_status_clear);
                break;
            case Card.CARD_APP_USAGE://app usage status card
                card = new Card(Card.CARD_TYPE_DEFAULT, getString(R.string.card_item_app), "ic_usage",
                        Card.CATEGORY_PRIVACY, Card.CARD_APP_USAGE);
                card.subTitle = getString(R.string.app_usage_subtitle);
                card.clearTitle = getString(R.string.app_usage_clear);
                break;
        }
        if (card != null) {
            // The input value, such as a phone number or URL, is stored as the card's QR code
            // value.
            card.qrCodeValue = value;
            cardList.add(card);
        }
    }


    /**
     * Creates a card row from the given help row
     */
    private Row createCardRow(HelpRow singleRow) {

        // Each row gets its own adapter and presenter selector, so cards of different types in one
        // row can use different presenters.
        CardPresenterSelector cardPresenterSelector = new CardPresenterSelector(getActivity());
        ArrayObjectAdapter adapter = new ArrayObjectAdapter(cardPresenterSelector);

        //add all cards to a list
        int position = 0;
        for (Card card : singleRow.cardList) {
            // Ids are positions within the row, except for early-access cards; for example, the
            // FAQ and manual cards get ids 0 and 1.
            if (card.cardType != Card.CARD_TYPE_EASY_ACCESS) {
                card.id = position;
            }
            adapter.add(card);
            position++;
        }

        // The header shows the title in upper case, and the row keeps its HelpRow so
        // selectEasyAccessItem can reach the cards later.
        return new CardListRow(new HeaderItem(singleRow.title.toUpperCase()), adapter, singleRow);
    }

    @Override
    public void showVideoScreen(MediaMetaData mediaMetaData) {
        Intent playVideoIntent = new Intent(getActivity(), PlayVideoActivity.class);
        playVideoIntent.putExtra("EXTRA_META_DATA", mediaMetaData);
        // videosRow stays null when no help videos were provided.
        playVideoIntent.putExtra("EXTRA_VIDEOS_ROW", videosRow);
        startActivity(playVideoIntent);
    }

    @Override
    public void showSettingsMenu(Card card, String releaseCycle) {
        Intent settingsIntent = new Intent(getActivity(), BoxControlSettingsActivity.class);
        settingsIntent.putExtra("EXTRA_CARD_ITEM", card);
        // With no Help data the flag is false; app usage cards use the share-app-installs setting,
        // and every other card uses the allow-disable-status-report setting.
        settingsIntent.putExtra(EXTRA_ISALLOWED,
                help != null ? (card.cardInfo == Card.CARD_APP_USAGE ? help.isShareAppInstallsWithStatusReport()
                        : help.isAllowUserToDisableStatusReport())
                        : false);
        startActivity(settingsIntent);
    }

    @Override
    public void showInfoDialog(Card card) {
        // Writes the formatted paired-code line onto the card itself before the dialog reads it.
        card.dialogSubtitle2 = getResources().getString(R.string.paired_code_label, card.pairedCode);
        // Shown through the child fragment manager, so the dialog is tied to this fragment's
        // lifecycle.
        DialogHelpFragment.newInstance(card).show(getChildFragmentManager(), "TAG");
    }

    @Override
    public void showInfoMessage() {
        Toast.makeText(getContext(), "An error has occurred, try again later.", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showNoNetworkMessage() {
        Toast.makeText(getContext(), "Enable network to perform this operation.", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showDeviceInfo(Card card, String releaseCycle) {
        Intent deviceInfoIntent = new Intent(getActivity(), DeviceInfoSettingsActivity.class);
        deviceInfoIntent.putExtra("EXTRA_CARD_ITEM", card);
        // Sends the release cycle received from the click, which reflects the current early-access
        // selection.
        deviceInfoIntent.putExtra(EXTRA_RELEASE_CYCLE, releaseCycle);
        startActivity(deviceInfoIntent);
    }


}
