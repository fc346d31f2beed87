/*
 * Binds gallery images into RecyclerView rows and opens the full gallery screen when a row is
 * tapped. Each bind first shows the placeholder, then looks for a size whose cached file fits in
 * memory, trying the original url, then "large", "medium" and "small". The first url that fits
 * goes to the host activity's image loader together with the post id. The three-argument
 * constructor supplies the list, post and activity that every other method reads; the no-argument
 * constructor leaves them all null. updateData refills the same list and redraws every row.
 */
package com.dradedor.dinoappsdk.adapters;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dradedor.dinoappsdk.R;
import com.dradedor.dinoappsdk.activities.TorleRioActivity;
import com.dradedor.dinoappsdk.activities.TorleRioGalleryActivity;
import com.dradedor.dinoappsdk.domains.Configuration;
import com.dradedor.dinoappsdk.domains.GalleryImage;
import com.dradedor.dinoappsdk.domains.Post;
import com.dradedor.dinoappsdk.utils.AppInfos;
import com.dradedor.dinoappsdk.utils.BitmapUtils;
import com.dradedor.dinoappsdk.utils.DinoDatabaseUtils;
import com.dradedor.dinoappsdk.utils.FileCache;

import java.io.File;
import java.util.ArrayList;

/**
 * Adapter pour les images de la galerie
 */
public class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.ImageViewHolder> {
    /**
     * Held by reference, not copied, so updateData clears and refills the caller's own list object
     * as well.
     */
    protected ArrayList<GalleryImage> images;
    protected Post post;
    protected TorleRioActivity torleRioActivity;
    /**
     * Resolved once here and reused for every bind.
     */
    protected Drawable placeHolder;

    public GalleryAdapter() {
    }

    public GalleryAdapter(ArrayList<GalleryImage> images, Post post, TorleRioActivity torleRioActivity) {
        this.images = images;
        this.post = post;
        this.torleRioActivity = torleRioActivity;
        // A placeholder bitmap from Configuration takes precedence; otherwise the drawable
        // resource named "placeholder" is looked up by name in the package given by
        // AppInfos.packageName.
        if(Configuration.getInstance(torleRioActivity).placeholder!=null){
            placeHolder = new BitmapDrawable(torleRioActivity.getResources(),Configuration.getInstance(torleRioActivity).placeholder);
        }else{
            placeHolder = ContextCompat.getDrawable(torleRioActivity.getApplicationContext(),torleRioActivity.getResources().getIdentifier("placeholder", "drawable", AppInfos.packageName));
        }
    }

    @NonNull
    @Override
    public ImageViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(torleRioActivity).inflate(R.layout.row_gallery_image, viewGroup, false);
        return new ImageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ImageViewHolder imageViewHolder, int position) {
        // Storing the image and position on the holder before loading means a tap on a recycled
        // row opens the position it currently shows.
        GalleryImage image = images.get(position);
        imageViewHolder.setImage(image, position);
        // Setting the placeholder first clears any image left from the row's previous use; it also
        // stays visible when no size fits.
        imageViewHolder.imageViewGalleryImage.setImageDrawable(placeHolder);
        if(image!=null){
            FileCache fileCache = new FileCache(torleRioActivity);
            // Starts true for the case where the original url's cached file fits, in which case
            // imageUrl stays image.url.
            boolean canFitMemory = true;
            String imageUrl = image.url;
            File file = fileCache.getFile(imageUrl);
            // Each step replaces imageUrl with a smaller size and checks that size's cached file.
            // For example, an original that is too big and a "large" that fits stops at "large".
            // If even "small" fails, canFitMemory becomes false and nothing is loaded.
            if(!BitmapUtils.canBitmapFitInMemory(file.getPath())){
                imageUrl = DinoDatabaseUtils.getInstance(torleRioActivity).getPostGalleryImageUrl("large", image);
                File fileToCheck = fileCache.getFile(imageUrl);
                if(BitmapUtils.canBitmapFitInMemory(fileToCheck.getPath())) {
                    canFitMemory = true;
                }else{
                    imageUrl = DinoDatabaseUtils.getInstance(torleRioActivity).getPostGalleryImageUrl("medium", image);
                    fileToCheck = fileCache.getFile(imageUrl);
                    if(BitmapUtils.canBitmapFitInMemory(fileToCheck.getPath())) {
                        canFitMemory = true;
                    }else{
                        imageUrl = DinoDatabaseUtils.getInstance(torleRioActivity).getPostGalleryImageUrl("small", image);
                        fileToCheck = fileCache.getFile(imageUrl);
                        if (BitmapUtils.canBitmapFitInMemory(fileToCheck.getPath())) {
                            canFitMemory = true;
                        } else {
                            canFitMemory = false;
                        }
                    }
                }
            }
            if(canFitMemory) {
                // Loads the chosen url into the row, keyed by the post's wpId, with false as the
                // last flag (the posts list passes true).
                torleRioActivity.imageLoader.displayImage(torleRioActivity, imageUrl, imageViewHolder.imageViewGalleryImage, post.wpId, false);
            }
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows instead of throwing.
        return (images!=null)? images.size() : 0;
    }


    /**
     * Inner (non-static) so that onClick can reach the adapter's post and activity.
     */
    public class ImageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        public ImageView imageViewGalleryImage;
        public View view;
        public GalleryImage image;
        public int position;


        public ImageViewHolder(@NonNull View itemView) {
            super(itemView);
            this.view = itemView;
            imageViewGalleryImage = itemView.findViewById(R.id.img_gallery_image);
            itemView.setClickable(true);
            itemView.setOnClickListener(this);
        }

        public void setImage(GalleryImage image, int position) {
            this.image = image;
            this.position = position;
        }

        @Override
        public void onClick(View view) {
            Intent intent = new Intent(GalleryAdapter.this.torleRioActivity, TorleRioGalleryActivity.class);
            intent.putExtra("post_id", String.valueOf(GalleryAdapter.this.post.wpId));
            // gallery_index is always -1 here; the row is identified by gallery_position, and the
            // post id is sent as a string.
            intent.putExtra("gallery_index", -1);
            intent.putExtra("gallery_position", position);
            GalleryAdapter.this.torleRioActivity.startActivity(intent);
        }
    }

    /**
     * The argument must be non-null for addAll; clearing in place keeps the existing list object,
     * and a new list is created only when none was set.
     */
    public void updateData(ArrayList<GalleryImage> images) {
        if (this.images != null) {
            this.images.clear();
        } else {
            this.images = new ArrayList<>();
        }
        this.images.addAll(images);
        notifyDataSetChanged();
    }
}
