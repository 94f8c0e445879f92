/*
 * Rebuilds a home-screen TV channel of help videos from a list handed over in static fields.
 * enqueueRequest stores the list and a show flag statically and enqueues a one-time request under
 * the caller's tag. doWork opens the channels database and removes any earlier channel row and its
 * metadata. It then either stores the new videos and publishes the channel through TvChannelUtils
 * or, when there is nothing to show, removes the old channel from the TV provider.
 */
package com.android.devicecontrol.works;

import android.content.Context;
import android.content.res.Resources;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.android.devicecontrol.DeviceControl;
import com.android.devicecontrol.R;
import com.android.devicecontrol.channels.TvChannelUtils;
import com.android.devicecontrol.channels.rom.ChannelsDatabase;
import com.android.devicecontrol.channels.rom.TvMediaCollection;
import com.android.devicecontrol.channels.rom.TvMediaMetaData;
import com.brimevia.services.newapiretrofit.models.HelpVideo;
import com.brimevia.services.utils.Log;

import java.util.List;

/**
 * This worker is designed to store help videos list in the channel
 */
public class StoreChannelsWork extends Worker {

    public static final String TAG = "StoreChannelsWork";
    /**
     * These are static rather than input data, so the list reaches doWork only within the same
     * process. A second enqueueRequest before the worker runs overwrites the first list.
     */
    private static List<HelpVideo> helpVideoList;
    private static boolean showViaChannelsApi;
    ChannelsDatabase database;
    TvMediaCollection tvMediaCollection;

    public static void enqueueRequest(final String tag, List<HelpVideo> helplist,
                                      boolean showVchannels) {

        // Set new values for static vars.
        helpVideoList = helplist;
        showViaChannelsApi = showVchannels;

        Constraints constraints = new Constraints.Builder().build();
        OneTimeWorkRequest request =
                new OneTimeWorkRequest.Builder(StoreChannelsWork.class)
                        .setConstraints(constraints)
                        .build();
        // REPLACE under the given tag cancels a pending request with the same tag, so only the
        // latest list and flag are acted on.
        WorkManager.getInstance(DeviceControl.getInstance()).enqueueUniqueWork(tag,
                ExistingWorkPolicy.REPLACE, request
        );
    }

    public StoreChannelsWork(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        // Create database instance
        database = ChannelsDatabase.getInstance(DeviceControl.getInstance());
        // This runs first so that tvMediaCollection holds the previous channel, or null if none
        // existed, for the branch below.
        deleteChannels();

        // Before proceed, confirm help videos list is valid.
        Log.i(TAG, "showViaChannelsApi=" + showViaChannelsApi);
        // The list is stored only when the flag is set and the list holds at least one video.
        // Otherwise an existing old channel is taken off the TV provider. If neither holds, the
        // static fields are left unchanged.
        if (showViaChannelsApi && helpVideoList != null && !helpVideoList.isEmpty()) {
            Log.i(TAG, "has help videos, preparing home channel...");
            storeVideosInChannel(helpVideoList);
            // Clearing the statics after use stops a later run from republishing the same list.
            helpVideoList = null;
            showViaChannelsApi = false;
        } else if (tvMediaCollection != null) {
            Log.i(TAG, "Delete content from default channel in tv provider");
            new TvChannelUtils(DeviceControl.getInstance()).removeChannel(DeviceControl.getInstance(),
                    tvMediaCollection);
            helpVideoList = null;
            showViaChannelsApi = false;
        }

        database.close();
        return Result.success();
    }

    private void deleteChannels() {
        Resources res = DeviceControl.getInstance().getResources();
        // Check if channel exists
        tvMediaCollection = database.tvMediaCollectionDAO().getById(res.getString(R.string.channel_name));
        if (tvMediaCollection != null) {
            Log.i(TAG, "Delete previous channel if found...");
            database.tvMediaCollectionDAO().delete(tvMediaCollection);

            Log.i(TAG, "Delete channel content if found...");
            // deleteAll clears every metadata row, not only those of the channel found, and it
            // runs only when that channel existed.
            database.tvMediaMetaDataDAO().deleteAll();
        }
    }

    private void storeVideosInChannel(List<HelpVideo> videosList) {
        Resources res = DeviceControl.getInstance().getResources();

        // Create channel
        tvMediaCollection = new TvMediaCollection();
        tvMediaCollection.id = res.getString(R.string.channel_name);
        tvMediaCollection.title = res.getString(R.string.channel_title);
        tvMediaCollection.description = res.getString(R.string.channel_description);

        // Create channel content
        TvMediaMetaData[] contentData = new TvMediaMetaData[videosList.size()];
        for (int i = 0; i < videosList.size(); i++) {
            TvMediaMetaData metaData = new TvMediaMetaData();
            HelpVideo helpVideo = videosList.get(i);
            metaData.id = helpVideo.getId();
            metaData.collectionId = tvMediaCollection.id;
            metaData.title = helpVideo.getName();
            metaData.contentUrl = helpVideo.getUrl();
            metaData.thumbnailUrl = helpVideo.getThumbnailUrl();
            contentData[i] = metaData;
        }

        Log.i(TAG, "Inserting new channel and its content...");
        database.tvMediaCollectionDAO().insert(tvMediaCollection);
        database.tvMediaMetaDataDAO().insertAll(contentData);

        Log.i(TAG, "Creating channel...");
        // The items passed on are read back from the database by collection id rather than taken
        // from contentData, so the provider gets the rows as stored.
        new TvChannelUtils(DeviceControl.getInstance())
                .insertOrUpdateChannel(DeviceControl.getInstance(), tvMediaCollection,
                        database.tvMediaMetaDataDAO().getByCollectionId(tvMediaCollection.id));
        // Close db object
        database.close();
    }
}
