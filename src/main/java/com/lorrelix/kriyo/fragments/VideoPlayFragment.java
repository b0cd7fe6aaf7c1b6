/*
 * Plays the URI in the "video" argument in a VideoView built in code, with a MediaController
 * anchored to it for the playback controls.
 */
package com.lorrelix.kriyo.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;

/** Plays the "video" argument, with playback controls. */
public class VideoPlayFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        VideoView videoView = new VideoView(requireContext());
        MediaController controller = new MediaController(requireContext());
        controller.setAnchorView(videoView);
        videoView.setMediaController(controller);
        // The arguments must be set and must hold "video"; with no Bundle, getArguments() returns
        // null and this line throws.
        videoView.setVideoURI(Uri.parse(getArguments().getString("video")));
        videoView.start();
        return videoView;
    }
}
