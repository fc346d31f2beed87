/*
 * Shows posts as cards, each with a title, an unread marker and a thumbnail, using the card colour
 * and placeholder from Configuration. Binding fetches the "full" thumbnail url from the database
 * and hands it to the host activity's image loader, or shows the placeholder when there is none.
 * Tapping a card calls the activity's goToPost with the bound post's wpId. updateData refills the
 * list in place, and sortPosts hands back the same list it receives.
 */
package com.dradedor.dinoappsdk.adapters;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dradedor.dinoappsdk.R;
import com.dradedor.dinoappsdk.activities.TorleRioActivity;
import com.dradedor.dinoappsdk.domains.Configuration;
import com.dradedor.dinoappsdk.domains.Post;
import com.dradedor.dinoappsdk.utils.AppInfos;
import com.dradedor.dinoappsdk.utils.DinoDatabaseUtils;

import java.util.ArrayList;

/**
 * Adapter d'affichage pour la liste de posts
 */
public class PostsAdapter extends RecyclerView.Adapter<PostsAdapter.PostViewHolder> {
    /**
     * Held by reference, so updateData clears and refills the caller's list object too.
     */
    protected ArrayList<Post> posts;
    protected TorleRioActivity torleRioActivity;
    /**
     * Set in onCreateViewHolder rather than in the constructor, so it is null until the first
     * holder exists; binding always comes after creation.
     */
    protected Drawable placeholder;
    /**
     * Counts created holders: each new holder takes the current value and then increments it, so
     * the first holder gets 0 and the second gets 1.
     */
    protected int currentId ;


    public PostsAdapter() {
    }

    public PostsAdapter(ArrayList<Post> posts, TorleRioActivity torleRioActivity) {
        this.posts = posts;
        this.torleRioActivity = torleRioActivity;
        currentId = 0;
    }

    @NonNull
    @Override
    public PostViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(torleRioActivity).inflate(R.layout.row_article_preview, viewGroup, false);

        // We set cardView background color from configuration
        CardView cardView = view.findViewById(R.id.card_view);
        cardView.setCardBackgroundColor(Configuration.getInstance(torleRioActivity).getMainColorAlpha());
        // A configured placeholder bitmap wins; otherwise the "placeholder" drawable is looked up
        // by name in AppInfos.packageName. This runs again for every new holder.
        if(Configuration.getInstance(torleRioActivity).placeholder!=null){
            placeholder = new BitmapDrawable(torleRioActivity.getResources(),Configuration.getInstance(torleRioActivity).placeholder);
        }else{
            placeholder = ContextCompat.getDrawable(torleRioActivity.getApplicationContext(),torleRioActivity.getResources().getIdentifier("placeholder", "drawable", AppInfos.packageName));
        }
        return new PostViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull PostViewHolder postViewHolder, int position) {
        Post post = posts.get(position);
        // Stored so that a tap opens the post the row shows now, not the one it held before
        // recycling.
        postViewHolder.setPost(post);
        postViewHolder.postTitleTextView.setText(Html.fromHtml(post.title));
        // Read posts hide the marker and get 8 padding on every side; unread posts show the marker
        // and widen the title's right padding to 40.
        if(post.isRead){
            postViewHolder.postImageViewNoRead.setVisibility(View.GONE);
            postViewHolder.postTitleTextView.setPadding(8,8,8,8);
        }else{
            postViewHolder.postImageViewNoRead.setVisibility(View.VISIBLE);
            postViewHolder.postTitleTextView.setPadding(8,8,40,8);
        }
        // A null url means the post has no thumbnail, so the placeholder is used. Setting it also
        // replaces any image left on a recycled row.
        String thumbnailUrl = DinoDatabaseUtils.getInstance(torleRioActivity).getPostThumbnailsUrl("full", post.wpId);
        if (thumbnailUrl != null) {
            torleRioActivity.imageLoader.displayImage(torleRioActivity, thumbnailUrl, postViewHolder.postImageView,post.wpId,true);
        }
        else{
            postViewHolder.postImageView.setImageDrawable(placeholder);
        }
    }
    @Override
    public int getItemCount() {
        return posts!=null? posts.size() : 0;
    }


    public class PostViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        public ImageView postImageView;
        public Post post;
        public View postView;
        public TextView postTitleTextView;
        public ImageView postImageViewNoRead;
        private int id;

        public PostViewHolder(@NonNull View itemView) {
            super(itemView);
            id = currentId;
            currentId++;
            postView = itemView;
            postTitleTextView = itemView.findViewById(R.id.textview_post_title);
            postImageView = itemView.findViewById(R.id.imageview_post_image);
            postImageViewNoRead = itemView.findViewById(R.id.img_no_read);
            itemView.setClickable(true);
            itemView.setOnClickListener(this);
        }

        public void setPost(Post post) {
            this.post = post;
        }

        @Override
        public void onClick(View view) {
            torleRioActivity.goToPost(this.post.wpId);
        }
    }

    public void updateData(ArrayList<Post> posts) {
        if (this.posts != null) {
            this.posts.clear();
        } else {
            this.posts = new ArrayList<>();
        }
        this.posts.addAll(posts);
        notifyDataSetChanged();
    }
    /**
     * Returns the same list object unchanged.
     */
    public ArrayList<Post> sortPosts(ArrayList<Post> posts){
        //Vous pouvez trier vous même les posts selon votre convenance
        return posts;
    }
}
