package com.android.devicecontrol.channels;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.tv.TvContract;
import android.net.Uri;

import com.android.devicecontrol.channels.rom.TvMediaCollection;
import com.android.devicecontrol.channels.rom.TvMediaMetaData;
import com.android.devicecontrol.utils.Log;

import java.util.List;

/**
 * Publishes a TvMediaCollection as a preview channel of the TV provider (the home screen row), each
 * video a program opening devicecontrol://help/video/&lt;id&gt;. The provider's channel id is kept in
 * the "tv_channels" preferences under the collection id.
 */
public class TvChannelUtils {

    private static final String TAG = "TvChannelUtils";

    private final SharedPreferences preferences;

    public TvChannelUtils(Context context) {
        preferences = context.getSharedPreferences("tv_channels", Context.MODE_PRIVATE);
    }

    /**
     * Updates the channel published before (or publishes a new one if there is none or it is
     * gone) and replaces its programs with the given videos.
     */
    public void insertOrUpdateChannel(Context context, TvMediaCollection collection,
                                      List<TvMediaMetaData> videos) {
        ContentResolver resolver = context.getContentResolver();
        ContentValues channel = new ContentValues();
        channel.put(TvContract.Channels.COLUMN_TYPE, TvContract.Channels.TYPE_PREVIEW);
        channel.put(TvContract.Channels.COLUMN_DISPLAY_NAME, collection.title);
        channel.put(TvContract.Channels.COLUMN_DESCRIPTION, collection.description);
        channel.put(TvContract.Channels.COLUMN_INTERNAL_PROVIDER_ID, collection.id);

        long channelId = preferences.getLong(collection.id, -1);
        if (channelId != -1
                && resolver.update(TvContract.buildChannelUri(channelId), channel, null, null) > 0) {
            resolver.delete(TvContract.buildPreviewProgramsUriForChannel(channelId), null, null);
            Log.i(TAG, "Updated channel " + channelId);
        } else {
            channelId = ContentUris.parseId(resolver.insert(TvContract.Channels.CONTENT_URI, channel));
            preferences.edit().putLong(collection.id, channelId).apply();
            TvContract.requestChannelBrowsable(context, channelId);
            Log.i(TAG, "Inserted channel " + channelId);
        }

        for (TvMediaMetaData video : videos) {
            ContentValues program = new ContentValues();
            program.put(TvContract.PreviewPrograms.COLUMN_CHANNEL_ID, channelId);
            program.put(TvContract.PreviewPrograms.COLUMN_TYPE, TvContract.PreviewPrograms.TYPE_CLIP);
            program.put(TvContract.PreviewPrograms.COLUMN_TITLE, video.title);
            program.put(TvContract.PreviewPrograms.COLUMN_POSTER_ART_URI, video.thumbnailUrl);
            program.put(TvContract.PreviewPrograms.COLUMN_POSTER_ART_ASPECT_RATIO,
                    TvContract.PreviewPrograms.ASPECT_RATIO_16_9);
            program.put(TvContract.PreviewPrograms.COLUMN_INTENT_URI, videoUri(video.id).toString());
            program.put(TvContract.PreviewPrograms.COLUMN_INTERNAL_PROVIDER_ID, video.id);
            resolver.insert(TvContract.PreviewPrograms.CONTENT_URI, program);
        }
        Log.i(TAG, "Channel " + channelId + " holds " + videos.size() + " videos");
    }

    /**
     * Deletes the published channel; the provider deletes its programs with it.
     */
    public void removeChannel(Context context, TvMediaCollection collection) {
        long channelId = preferences.getLong(collection.id, -1);
        if (channelId != -1) {
            context.getContentResolver().delete(TvContract.buildChannelUri(channelId), null, null);
            preferences.edit().remove(collection.id).apply();
            Log.i(TAG, "Removed channel " + channelId);
        }
    }

    /**
     * The deep link MainHelpAndSupportActivity opens; its last path segment is the video id.
     */
    private static Uri videoUri(String videoId) {
        return new Uri.Builder().scheme("devicecontrol").authority("help")
                .appendPath("video").appendPath(videoId).build();
    }
}
