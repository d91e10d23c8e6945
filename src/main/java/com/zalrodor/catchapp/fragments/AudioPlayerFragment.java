/*
 * Shows one music track's name, album and cover and plays it through a single MediaPlayer, with
 * one button that pauses, resumes or restarts by playState. Play stops and resets the player,
 * loads the track URI and prepares it; once prepared, a one-thread scheduler ticks every 33 ms to
 * move the progress bar. Progress comes from the wall clock rather than the player: stopTime marks
 * when playback should end, and Resume shifts it by the paused position. Stop cancels the ticker,
 * and onPause releases the player so the next Play builds a new one.
 */
package com.zalrodor.catchapp.fragments;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.zalrodor.catchapp.CatchApplication;
import com.zalrodor.catchapp.R;
import com.zalrodor.catchapp.models.MusicTrackViewItem;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class AudioPlayerFragment extends Fragment {
    enum PlayState {
        STOPPED,
        PLAYING,
        PAUSED
    }
    /**
     * Null until the first Play, whose internal Stop sets STOPPED.
     */
    private PlayState playState;

    public View view;
    private ImageView albumCover;
    private TextView trackName;
    private TextView albumName;
    private ImageView playBtn;
    private ProgressBar progress;

    private MusicTrackViewItem item;

    private MediaPlayer player;
    /**
     * Track length in ms from the player, also the progress bar's maximum.
     */
    private long duration;
    /**
     * Wall-clock time in ms at which playback would end if never paused.
     */
    private long stopTime;
    /**
     * Elapsed ms last computed by the ticker; it freezes while paused because the ticker only
     * writes it when PLAYING, and Resume rebuilds stopTime from it.
     */
    private long curPlayerPosition;
    private Future<?> future;
    private ScheduledExecutorService service;


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_audio_player, container, false);

        albumCover = view.findViewById(R.id.albumCover);
        trackName = view.findViewById(R.id.trackName);
        albumName = view.findViewById(R.id.albumName);
        playBtn = view.findViewById(R.id.playBtn);
        progress = view.findViewById(R.id.progressbar);
        playBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(player == null) {
                    return;
                }

                if(playState == PlayState.PLAYING) {
                    Pause();
                }
                else if(playState == PlayState.PAUSED) {
                    Resume();
                }
                else if(playState == PlayState.STOPPED) {
                    Play(item);
                }
            }
        });

        Hide();
        return view;
    }

    public void SetTrackItem(MusicTrackViewItem item) {
        view.setVisibility(View.VISIBLE);

        trackName.setText(item.getName());
        albumName.setText(item.getAlbumName());
        // The music icon shows while the cover loads and when it fails to load.
        Glide.with(getContext())
                .load(item.getAlbumArtUri())
                .apply(new RequestOptions()
                        .placeholder(R.drawable.ic_music_w)
                        .error(R.drawable.ic_music_w)
                        .dontAnimate().centerCrop())
                .into(albumCover);
        // Kept so a click in the STOPPED state replays the same track.
        this.item = item;
    }

    public void Hide() {
        Stop();
        view.setVisibility(View.GONE);
    }

    public void Pause() {
        if(player == null) {
            return;
        }
        if(playState == PlayState.PLAYING) {
            player.pause();
        }

        playBtn.setImageResource(android.R.drawable.ic_media_play);
        playState = PlayState.PAUSED;
    }

    public void Stop() {
        if(player == null) {
            return;
        }
        // stop is only called from the started or paused states; reset runs in every case and
        // returns the player to idle so a new data source can be set.
        if(playState == PlayState.PLAYING || playState == PlayState.PAUSED) {
            player.stop();
        }
        player.reset();
        progress.setProgress(0);
        if(future != null) {
            // cancel(false) lets a tick already running finish; a fresh executor is made on the
            // next prepare.
            future.cancel(false);
            service.shutdown();
        }

        playBtn.setImageResource(android.R.drawable.ic_media_play);
        playState = PlayState.STOPPED;
    }

    public void Play(MusicTrackViewItem item) {
        view.setVisibility(View.VISIBLE);

        if(player == null) {
            player = new MediaPlayer();
        }
        // Clears any previous track before setDataSource, which needs an idle player.
        Stop();
        this.SetTrackItem(item);

        try {
            player.setDataSource(CatchApplication.getAppContext(), item.getUri());
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    player.start();
                    duration = player.getDuration();
                    // For example, duration 180000 started at time T gives stopTime T+180000; 60 s
                    // later the ticker computes 180000 - 120000 = 60000 ms elapsed.
                    stopTime = System.currentTimeMillis() + duration;
                    progress.setMax((int) duration);

                    service = Executors.newScheduledThreadPool(1);
                    future = service.scheduleWithFixedDelay(new Runnable() {
                        @Override
                        public void run() {
                            if (playState == PlayState.PLAYING) {
                                curPlayerPosition = duration - (stopTime - System.currentTimeMillis());
                                progress.setProgress((int) curPlayerPosition);
                            }
                        }
                    }, 33L, 33L, TimeUnit.MILLISECONDS);
                }
            });
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    Stop();
                }
            });
            // Synchronous prepare: a failure here or in setDataSource lands in the catch, which
            // hides the player.
            player.prepare();

            playBtn.setImageResource(android.R.drawable.ic_media_pause);
            playState = PlayState.PLAYING;
        }
        catch (Exception e) {
            e.printStackTrace();
            Hide();
        }
    }

    public void Resume() {
        playState = PlayState.PLAYING;
        player.start();
        // Pushes the end time out by the remaining length: paused at 60000 of 180000 and resumed
        // at time R gives stopTime R+120000, so the ticker carries on from 60000.
        stopTime = System.currentTimeMillis() + duration - curPlayerPosition;
        playBtn.setImageResource(android.R.drawable.ic_media_pause);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hide stops playback first; the release then frees the player, and clearing the field
        // makes the next Play create a new one.
        Hide();
        if (player != null)
        {
            player.release();
            player = null;
        }
    }


}
