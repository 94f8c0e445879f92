/*
 * Hosts the help and support screen: it shows a loading fragment, asks the presenter to load
 * configurations, and swaps in the rows fragment once showConfigs is called back. When started
 * with an ACTION_VIEW intent carrying a URI, a background thread looks up video metadata in the
 * channels database by the URI's last path segment. showConfigs joins that thread, and if a video
 * was found it opens the player first and installs the rows fragment 400 ms later. Network status
 * strings from the presenter drive a coloured status label and one reused alert dialog. The
 * screencast permissions manager is fed onStart, onStop and onActivityResult.
 */
package com.android.devicecontrol.ui.helpscreen;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import co.lokalise.android.sdk.LokaliseResources;
import co.lokalise.android.sdk.LokaliseSDK;
import co.lokalise.android.sdk.core.LokaliseContextWrapper;

import com.android.devicecontrol.DeviceControl;
import com.android.devicecontrol.R;
import com.android.devicecontrol.channels.rom.ChannelsDatabase;
import com.android.devicecontrol.channels.rom.TvMediaMetaData;
import com.android.devicecontrol.remoteassistance.model.command.Screencast;
import com.android.devicecontrol.ui.models.Card;
import com.android.devicecontrol.ui.models.HelpRow;
import com.android.devicecontrol.ui.presenters.MainHelpSupportActivityPresenter;
import com.android.devicecontrol.ui.videosection.MediaMetaData;
import com.android.devicecontrol.ui.videosection.PlayVideoActivity;
import com.android.devicecontrol.utils.Log;
import com.android.devicecontrol.utils.Utils;
import com.android.devicecontrol.utils.screencast.ScreencastPermissionsManager;
import com.android.devicecontrol.works.CheckConnectivtyWork;
import com.android.devicecontrol.works.WorkUtils;
import com.bumptech.glide.Glide;
import com.brimevia.services.newapiretrofit.models.Device;
import com.brimevia.services.newapiretrofit.models.Help;
import com.brimevia.services.newapiretrofit.models.HelpVideo;
import com.brimevia.services.newapiretrofit.models.UiData;

import java.util.ArrayList;
import java.util.List;

public class MainHelpAndSupportActivity extends FragmentActivity implements
        MainHelpAndSupportActivityContract.IMainHelpSupportActivityView {

    /**
     * Created in onCreate and released in onDestroy; the presenter calls back into the show*
     * methods of this view.
     */
    MainHelpAndSupportActivityContract.IMainHelpSupportActivityPresenter mainHelpSupportPresenter;
    ImageView imLogo;
    TextView txNetwork, txMainTitle;
    AlertDialog alertDialog;

    ScreencastPermissionsManager permissionsManager;
    Handler handler;
    HelpRow videosRow;
    /**
     * Written only by the lookup thread and read in showConfigs after thread.join(), which makes
     * the write visible to the main thread.
     */
    MediaMetaData foundMediaMetaData;
    LokaliseResources resources;

    /**
     * Non-null only when an ACTION_VIEW lookup was started; showConfigs waits on it and onDestroy
     * interrupts it.
     */
    Thread thread;

    @Override
    protected void attachBaseContext(Context base) {
        // Every resource lookup made through this activity's context goes through the Lokalise
        // wrapper, so translated strings replace the bundled ones.
        super.attachBaseContext(LokaliseContextWrapper.wrap(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_help_activity);

        resources = new LokaliseResources(this);
        // Requests fresh translations; strings already loaded keep their current values until they
        // are looked up again.
        LokaliseSDK.updateTranslations();

        // Hands the connectivity worker class to WorkUtils under the name "CheckConnectivtyWork".
        WorkUtils.enqueueRequestWithoutNetwork("CheckConnectivtyWork",
                CheckConnectivtyWork.class);

        mainHelpSupportPresenter = new MainHelpSupportActivityPresenter();
        mainHelpSupportPresenter.setView(this);

        imLogo = findViewById(R.id.logo);
        txMainTitle = findViewById(R.id.main_title);
        txNetwork = findViewById(R.id.network_status);
        // All four checks must pass: an intent, an action, the action being ACTION_VIEW, and a
        // data URI that the lookup thread will read.
        if (getIntent() != null
                && getIntent().getAction() != null
                && getIntent().getAction().equals(Intent.ACTION_VIEW)
                && getIntent().getData() != null) {
            // The lookup runs on a background thread and writes foundMediaMetaData. showConfigs
            // waits for it, then reads that field to decide whether to open the player first.
            loadReceivedMetaData();
        }

        handler = new Handler();


        //load configs from backend
        showLoadingView();

        // Posting defers loadConfigurations until onCreate has returned, so the loading fragment
        // transaction is already queued when results arrive.
        handler.post(new Runnable() {
            @Override
            public void run() {
                mainHelpSupportPresenter.loadConfigurations();
            }
        });

        //start permission manager used for capture screencast
        permissionsManager = new ScreencastPermissionsManager(this);

    }

    private void loadReceivedMetaData() {
        // When offline, no thread is started and thread stays null, so showConfigs skips the wait
        // and shows the rows directly.
        if (Utils.isNetworkAvailableAndConnected()) {

            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Uri foundUri = getIntent().getData();
                    Log.i("MHSupp", "Received uri: " + foundUri.getPath());
                    // The key is the URI's last path segment; for a path "/videos/42" the query
                    // gets "42".
                    List<TvMediaMetaData> foundMetaDataList = ChannelsDatabase.getInstance(DeviceControl.getInstance()).tvMediaMetaDataDAO().getById(foundUri.getLastPathSegment());
                    // Only the first match is used; a null or empty result leaves
                    // foundMediaMetaData null, so no player is opened.
                    if (foundMetaDataList != null && foundMetaDataList.size() > 0) {
                        TvMediaMetaData foundMetaData = foundMetaDataList.get(0);
                        Log.i("MHSupp", "found metaData: " + foundMetaDataList.get(0).toString());
                        foundMediaMetaData = new MediaMetaData();
                        foundMediaMetaData.setMediaSourcePath(foundMetaData.contentUrl);
                        foundMediaMetaData.setMediaTitle(foundMetaData.title);
                    }
                }
            });
            thread.start();
        } else {
            Toast.makeText(this, "Network unavailable, not possible to load video.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Extra App Command requests from the start
        permissionsManager.onStart();

        // After onStart the manager may hold a screencast command that came with the launch; it is
        // launched right away.
        Screencast extraCommand = permissionsManager.getExtraCommand();
        if (extraCommand != null) {
            permissionsManager.launch(extraCommand);
        }
    }

    @Override
    public void onStop() {
        permissionsManager.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Interrupts the lookup thread and drops the reference so it is not joined or reused
        // later.
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
        mainHelpSupportPresenter.onDestroy();
        mainHelpSupportPresenter = null;

        //memory clean up
        permissionsManager = null;

        super.onDestroy();
    }

    /**
     * Shows the header logo and title
     */
    private void showHeaderView(UiData uiData) {
        //load logo
        if (uiData != null && !TextUtils.isEmpty(uiData.getLogoUrl())) {
            // Falls back to the bundled logo when uiData is null or has no logo URL.
            Glide.with(this).load(uiData.getLogoUrl()).into(imLogo);
        } else {
            Glide.with(this).load(R.drawable.logo2).into(imLogo);
        }
        // Reverses the hiding done in showLoadingView.
        imLogo.setVisibility(View.VISIBLE);
        txMainTitle.setVisibility(View.VISIBLE);
    }

    private void loadVideosRow(UiData uiData) {
        // videosRow is built only when there is at least one help video; otherwise it keeps its
        // previous value, which is null on first use.
        if (uiData.getHelpVideos() != null && !uiData.getHelpVideos().isEmpty()) {
            List<Card> cardList = new ArrayList<>();
            for (HelpVideo video : uiData.getHelpVideos()) {
                cardList.add(new Card(Card.CARD_TYPE_VIDEO, video.getName(), "group_12", video.getUrl(), video.getThumbnailUrl(),
                        Card.CATEGORY_VIDEO_TUTORIALS, Card.CARD_VIDEO));
            }
            // Index 4 of help_screen_titles is the same title the fragment uses for its videos
            // row.
            String title = getResources().getStringArray(R.array.help_screen_titles)[4];
            videosRow = new HelpRow(title, cardList);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result codes go to the permissions manager, which handles the screencast capture
        // permission result.
        permissionsManager.onActivityResult(requestCode, resultCode, data);
    }

    private void showUI(UiData uiData, Device deviceData, Help help) {
        Fragment previousFragment = getSupportFragmentManager().findFragmentByTag("LoadingInfo");
        // Also shown when the screen was left before the rows came, e.g. for the player.
        if (previousFragment != null) {
            // Removal and replacement happen in one transaction. commitAllowingStateLoss is used
            // because this can run after onSaveInstanceState, for example from the delayed call
            // while the player is in front; a plain commit would throw there.
            getSupportFragmentManager().beginTransaction().remove(previousFragment).replace(R.id.content,
                    MainHelpAndSupportFragment.newInstance(uiData, deviceData, help)).commitAllowingStateLoss();
        } else {
            getSupportFragmentManager().beginTransaction().replace(R.id.content,
                    MainHelpAndSupportFragment.newInstance(uiData, deviceData, help)).commitAllowingStateLoss();
        }
    }

    @Override
    public void showConfigs(UiData uiData, Device deviceData, Help help, boolean isInboxLocked) {

        // The header appears before the possibly blocking wait below.
        showHeaderView(uiData);

        // The lookup of a video that came in through ACTION_VIEW ends first.
        if (thread != null) {
            try {
                // Blocks the calling thread until the database lookup finishes; if interrupted,
                // the interrupt flag is restored and the method carries on with whatever metadata
                // exists.
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // Example: a lookup that found a row leaves foundMediaMetaData set, so the player opens; a
        // lookup with no match or no lookup at all goes straight to showUI.
        if (foundMediaMetaData != null) {
            loadVideosRow(uiData);
            Intent intent = new Intent(this, PlayVideoActivity.class);
            intent.putExtra("EXTRA_META_DATA", foundMediaMetaData);
            // videosRow is built just above from the same uiData, so the player gets the list of
            // help videos along with the selected one.
            intent.putExtra("EXTRA_VIDEOS_ROW", videosRow);
            startActivity(intent);
            // The rows fragment is installed 400 ms after the player is started rather than in the
            // same call.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showUI(uiData, deviceData, help);
                }
            }, 400);
        } else {
            showUI(uiData, deviceData, help);
        }

        // The broadcast is sent after the UI has been set up, whichever path was taken.
        if (isInboxLocked) {
            Utils.sendBroadCast(this, new Intent("CHANGE_LOCK_STATUS"));
        }
    }

    @Override
    public void showLoadingView() {
        // The header stays hidden until showHeaderView runs from showConfigs.
        imLogo.setVisibility(View.GONE);
        txMainTitle.setVisibility(View.GONE);
        // This loading fragment has no tag, so the replace in showUI removes it and the
        // "LoadingInfo" lookup does not find it.
        getSupportFragmentManager().beginTransaction().replace(R.id.content,
                LoadingInfoFragment.newInstance(getString(R.string.loading_info), true)).commit();
    }

    @Override
    public void showInfoMessageView() {
        // Added with the tag "LoadingInfo" on top of the current content, so a later showUI finds
        // it and removes it explicitly.
        getSupportFragmentManager().beginTransaction().add(R.id.content,
                LoadingInfoFragment.newInstance(getString(R.string.error_info_message), false),
                "LoadingInfo").commitAllowingStateLoss();
    }

    @Override
    public void showNetworkInfo(String message) {
        // A null message clears the state: the dialog is dismissed if it is showing, and INVISIBLE
        // keeps the label's layout space.
        if (message == null) {
            if (alertDialog != null && alertDialog.isShowing()) {
                alertDialog.dismiss();
            }
            txNetwork.setVisibility(View.INVISIBLE);
            return;
        }
        // Matching is on exact strings; any other message leaves the label and dialog unchanged.
        switch (message) {
            case "No network connection.":
                txNetwork.setText(R.string.network_offline);
                txNetwork.setTextColor(Color.RED);
                txNetwork.setVisibility(View.VISIBLE);
                showInfoDialog(getString(R.string.device_offline),
                        getString(R.string.device_off_msg));
                break;
            case "No internet connection.":
                txNetwork.setText(R.string.no_connection);
                txNetwork.setTextColor(Color.RED);
                txNetwork.setVisibility(View.VISIBLE);
                showInfoDialog(getString(R.string.device_no_connection),
                        getString(R.string.device_no_msg));
                break;
            case "Unreachable server.":
                txNetwork.setText(R.string.unreachable_server);
                // Unreachable server uses yellow, while the two connection failures use red.
                txNetwork.setTextColor(Color.YELLOW);
                txNetwork.setVisibility(View.VISIBLE);
                showInfoDialog(getString(R.string.support_unavailable2),
                        getString(R.string.device_no_reach));
                break;
        }

    }

    public void showInfoDialog(String title, String message) {
        // One dialog is kept. The first call builds it with its buttons, and later calls only
        // change the title and message.
        if (alertDialog == null) {
            alertDialog = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(R.string.network_settings, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
                            // Opens Wi-Fi settings in a new, cleared task.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        }
                    })
                    .setNegativeButton(R.string.skip, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss(); // Cancel
                        }
                    })
                    .create();
        } else {
            alertDialog.setTitle(title);
            alertDialog.setMessage(message);
        }
        // Called every time, including when the dialog is already on screen with the updated text.
        alertDialog.show();
    }
}
