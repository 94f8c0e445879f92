/*
 * Plays one video after another in a VideoView. onCreate wires a media controller, a prepared
 * listener that starts playback and a completion listener that calls playNext, then play loads the
 * first video's URI. playNext finds the current video among the row's cards by its source and
 * plays the card after it. For that to work, mMetaData must always hold the video that is playing.
 */
package com.android.devicecontrol.ui.videosection;

import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.android.devicecontrol.R;
import com.android.devicecontrol.ui.FullScreenActivity;
import com.android.devicecontrol.ui.models.Card;
import com.android.devicecontrol.ui.models.HelpRow;
import com.android.devicecontrol.utils.Log;

import java.util.List;

/**
 * Plays the video of EXTRA_META_DATA with its title over it. When it ends, the next video of
 * EXTRA_VIDEOS_ROW plays; after the last one, or without a row, the activity finishes.
 */
public class PlayVideoActivity extends FullScreenActivity {

    private static final String TAG = "PlayVideo";

    private VideoView mVideoView;
    private TextView mTitle;
    /**
     * Null when the intent carries no row; playback then ends after the first video.
     */
    private HelpRow mVideosRow;
    /**
     * Replaced by every play call; playNext matches its source path against the cards.
     */
    private MediaMetaData mMetaData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_video);
        mVideoView = findViewById(R.id.video_view);
        mTitle = findViewById(R.id.video_title);
        mVideosRow = getIntent().getParcelableExtra("EXTRA_VIDEOS_ROW");

        // The controller takes the remote's play/pause and centre keys.
        mVideoView.setMediaController(new MediaController(this));
        // setVideoURI prepares the video asynchronously, so playback starts only once this
        // listener fires.
        mVideoView.setOnPreparedListener(mediaPlayer -> mVideoView.start());
        mVideoView.setOnCompletionListener(mediaPlayer -> playNext());

        play(getIntent().getParcelableExtra("EXTRA_META_DATA"));
    }

    private void play(MediaMetaData metaData) {
        mMetaData = metaData;
        Log.i(TAG, "Playing " + metaData.getMediaTitle() + ": " + metaData.getMediaSourcePath());
        mTitle.setText(metaData.getMediaTitle());
        // Setting a new URI replaces the current video, and the prepared listener then starts it.
        mVideoView.setVideoURI(Uri.parse(metaData.getMediaSourcePath()));
    }

    private void playNext() {
        if (mVideosRow != null) {
            List<Card> cards = mVideosRow.cardList;
            // Stops before the last card, which has no successor. For example, with 3 cards a
            // match at index 1 plays card 2. If the current video is card 2, or is not in the row
            // at all, control falls through to finish.
            for (int i = 0; i < cards.size() - 1; i++) {
                // The first card with an equal source wins, so when a row has duplicate sources
                // playback always continues after the first copy.
                if (mMetaData.getMediaSourcePath().equals(cards.get(i).source)) {
                    MediaMetaData next = new MediaMetaData();
                    next.setMediaSourcePath(cards.get(i + 1).source);
                    next.setMediaTitle(cards.get(i + 1).title);
                    play(next);
                    return;
                }
            }
        }
        finish();
    }
}
