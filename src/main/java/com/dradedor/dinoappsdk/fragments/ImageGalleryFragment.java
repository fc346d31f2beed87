package com.dradedor.dinoappsdk.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.dradedor.dinoappsdk.R;
import com.dradedor.dinoappsdk.domains.GalleryImage;
import com.dradedor.dinoappsdk.utils.ImageLoader;

/**
 * One page of the full-screen gallery: the image given in the image field, shown whole.
 */
public class ImageGalleryFragment extends Fragment {

    private static final String STATE_IMAGE = "image";

    /**
     * One loader for every page, so its memory cache and download threads are shared.
     */
    private static ImageLoader imageLoader;

    /**
     * Set by the gallery screen before the page is added.
     */
    public GalleryImage image;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A page rebuilt by the system (e.g. after a rotation) gets its image back from its state.
        if (image == null && savedInstanceState != null) {
            image = (GalleryImage) savedInstanceState.getSerializable(STATE_IMAGE);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_image_gallery, container, false);
        ImageView imageView = rootView.findViewById(R.id.img_gallery_full);
        if (image != null && image.url != null && !image.url.equals("")) {
            getImageLoader(requireContext()).displayImage(requireActivity(), image.url, imageView, image.postWpId, false);
        }
        return rootView;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(STATE_IMAGE, image);
    }

    private static synchronized ImageLoader getImageLoader(Context context) {
        if (imageLoader == null) {
            imageLoader = new ImageLoader(context.getApplicationContext(), context.getResources().getDisplayMetrics().widthPixels);
        }
        return imageLoader;
    }
}
