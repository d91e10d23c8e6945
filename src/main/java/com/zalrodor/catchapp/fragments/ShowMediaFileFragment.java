/*
 * Shows one local media item full screen: images are loaded with Glide into a zoomable PhotoView,
 * and videos play in a Media3 ExoPlayer whose seek bar shows frame thumbnails while scrubbing. The
 * host sets the item with SetListItem before the fragment resumes. onResume builds the view for
 * the item's file type and onPause releases the player. Release saves the window index and
 * position, so the next resume seeks back to the same spot. Taps on the image, and on the video
 * while it is not playing, toggle the info panel of the ShowMediaFileActivity host.
 */
package com.zalrodor.catchapp.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.ui.PlayerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.zalrodor.catchapp.CatchApplication;
import com.zalrodor.catchapp.R;
import com.zalrodor.catchapp.activities.MainActivity;
import com.zalrodor.catchapp.activities.ShowMediaFileActivity;
import com.zalrodor.catchapp.models.LocalListViewItem;
import com.zalrodor.catchapp.models.filemanager.BaseListViewItem;
import com.github.chrisbanes.photoview.OnViewTapListener;
import com.github.chrisbanes.photoview.PhotoView;
import com.github.rubensousa.previewseekbar.PreviewBar;
import com.github.rubensousa.previewseekbar.PreviewLoader;
import com.github.rubensousa.previewseekbar.media3.PreviewTimeBar;

public class ShowMediaFileFragment extends Fragment implements PreviewLoader {
    View view;
    private PhotoView imgView;
    private PlayerView videoPlayer;
    private PreviewTimeBar previewTimeBar;

    /**
     * Only LocalListViewItem instances are accepted by SetListItem; null until one is set.
     */
    private LocalListViewItem listItem;

    private ExoPlayer player;
    private ImageView seekThumbnailView;

    /**
     * Saved by releasePlayer and applied by initializePlayer so playback resumes where it stopped
     * across pause and resume.
     */
    private int currentWindow = 0;
    private long playbackPosition = 0;

    @Override
    public void onResume() {
        super.onResume();
        initView();
    }

    public void disposeView() {
        releasePlayer();
    }

    public void pausePlayback() {
        // Only stops play-when-ready; the player and its position are kept.
        if (player != null)
            player.setPlayWhenReady(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releasing here frees the player while the fragment is not visible; onResume builds a new
        // one.
        disposeView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void hideSystemUi() {
    }

    public void initView() {
        // With no item to show, the main screen is opened instead.
        if (listItem == null) {
            startActivity(new Intent(getActivity(), MainActivity.class));
            return;
        }
        switch (listItem.getFileType()) {
            case IMAGE:
                imgView.setVisibility(View.VISIBLE);
                videoPlayer.setVisibility(View.GONE);
                previewTimeBar.setVisibility(View.GONE);
                videoPlayer.hideController();
                Context context = getContext();
                if (context == null) {
                    return;
                }
                // The last-modified date is used as the cache signature, so a changed file is
                // reloaded rather than served from Glide's cache.
                Glide.with(context)
                        .load(listItem.getUri())
                        .apply(new RequestOptions()
                                .signature(new ObjectKey(String.valueOf(listItem.getLastModDate())))
                                .error(R.drawable.ic_pic_preview)
                                .centerInside()
                        )
                        .into(imgView);
                break;
            // Shows the player and seek bar and creates a new player, seeking to the saved
            // position.
            case VIDEO:
                imgView.setVisibility(View.GONE);
                videoPlayer.setVisibility(View.VISIBLE);
                previewTimeBar.setVisibility(View.VISIBLE);
                videoPlayer.showController();
                hideSystemUi();
                initializePlayer();
                break;
            // Other file types hide the player and seek bar; the image view keeps its layout
            // visibility.
            default:
                videoPlayer.setVisibility(View.INVISIBLE);
                previewTimeBar.setVisibility(View.INVISIBLE);
                videoPlayer.hideController();
                break;
        }
    }

    private void initializePlayer() {
        player = new ExoPlayer.Builder(getContext()).build();
        videoPlayer.setPlayer(player);
        MediaSource mediaSource = buildMediaSource(listItem.getUri());
        // Seeking before prepare restores the saved position, so a resumed video does not restart
        // from zero.
        player.seekTo(currentWindow, playbackPosition);
        player.setPlayWhenReady(true);
        player.prepare(mediaSource, false, false);
    }

    private void releasePlayer() {
        if (player != null) {
            // Position and window index are read before release, since the saved values feed the
            // next initializePlayer.
            playbackPosition = player.getCurrentPosition();
            currentWindow = player.getCurrentWindowIndex();
            player.release();
            // Nulling the field lets the null checks in pausePlayback, the scrub listener and the
            // click handler know there is no player.
            player = null;
        }
    }

    private MediaSource buildMediaSource(Uri uri) {
        // DefaultDataSource handles file, content and network URIs, so one factory serves whatever
        // URI the item has.
        DataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(CatchApplication.getAppContext());
        ProgressiveMediaSource.Factory factory = new ProgressiveMediaSource.Factory(dataSourceFactory);
        return factory.createMediaSource(MediaItem.fromUri(uri));
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_media_preview, container, false);
        imgView = view.findViewById(R.id.imageView);
        // Taps on the zoomable image toggle the host activity's info panel; the cast assumes a
        // ShowMediaFileActivity host.
        imgView.setOnViewTapListener(new OnViewTapListener() {
            @Override
            public void onViewTap(View view, float x, float y) {
                ShowMediaFileActivity showMediaFileActivity = (ShowMediaFileActivity) getActivity();
                if (showMediaFileActivity != null) {
                    showMediaFileActivity.ToggleInfoPanelVisibility();
                }
            }
        });
        videoPlayer = view.findViewById(R.id.playerView);
        videoPlayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A click after the player was released creates it again; if there is still no
                // player, the host activity is closed.
                if (player == null) {
                    initializePlayer();
                }
                if (player == null) {
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                    return;
                }
                // The info panel is toggled only while the video is not playing.
                if (!player.isPlaying()) {
                    ShowMediaFileActivity showMediaFileActivity = (ShowMediaFileActivity) getActivity();
                    if (showMediaFileActivity != null) {
                        showMediaFileActivity.ToggleInfoPanelVisibility();
                    }
                }
            }
        });

        previewTimeBar = view.findViewById(R.id.exo_progress);
        // This fragment supplies the scrub thumbnails through loadPreview.
        previewTimeBar.setPreviewLoader(this);
        previewTimeBar.setPreviewAnimationEnabled(false);
        previewTimeBar.addOnScrubListener(new PreviewBar.OnScrubListener() {
            @Override
            public void onScrubStart(PreviewBar previewBar) {
                // Playback pauses while the user drags the seek bar and resumes when the drag
                // ends.
                if (player != null) {
                    player.setPlayWhenReady(false);
                }
            }

            @Override
            public void onScrubMove(PreviewBar previewBar, int progress, boolean fromUser) {

            }

            @Override
            public void onScrubStop(PreviewBar previewBar) {
                if (player != null) {
                    player.setPlayWhenReady(true);
                }
            }
        });
        // Image view that loadPreview fills with the frame near the scrub position.
        seekThumbnailView = view.findViewById(R.id.seekThumbnail);
        return view;
    }

    public void SetListItem(BaseListViewItem baseListViewItem) {
        // Items of other types are ignored and leave the previous item in place.
        if (baseListViewItem instanceof LocalListViewItem) {
            this.listItem = (LocalListViewItem) baseListViewItem;
        }
    }

    public LocalListViewItem GetListItem() {
        return this.listItem;
    }

    @Override
    public void loadPreview(long currentPosition, long max) {
        // The position is rounded down to one of ten equal steps, then scaled by 1000 because
        // Glide's frame option takes microseconds. For example, max 60000 and position 13500 give
        // a step of 6000, a rounded 12000 and a frame time of 12000000.
        long step = max / 10;
        currentPosition = currentPosition / step * step * 1000;
        Glide.with(seekThumbnailView).
                load(this.listItem.getUri()).
                thumbnail(0.2f)
                .frame(currentPosition)
                .into(seekThumbnailView);
    }
}
