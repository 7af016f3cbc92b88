/*
 * Binds lesson contents to rows that show a title, a remotely loaded thumbnail with a progress
 * spinner, a favorite icon and a title bar coloured by book. Thumbnails load through Picasso from
 * a fixed host followed by each content's image path. Row taps and favorite-icon taps go to one
 * OnVideoClickListener as the row's adapter position. The favorite callback also receives the icon
 * view, so the caller can change it. Holders take the listener when they are created, so
 * setListener has to run before the list is first laid out.
 */
package net.dorrerex.yosar.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.List;

import net.dorrerex.yosar.Modules.LessonContent;
import net.dorrerex.yosar.R;

public class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.VideoViewHolder>
{
    private Context context;
    private List<LessonContent.LessonData.SharedContent> contents;
    /**
     * Holds the item of the row bound most recently; every bind overwrites it.
     */
    private LessonContent.LessonData.SharedContent currentContent;
    private OnVideoClickListener listener;

    // Constructor
    public VideoAdapter(Context context, List<LessonContent.LessonData.SharedContent> videoList) {
        this.context = context;
        this.contents = videoList;
    }

    // Total number of rows
    @Override
    public int getItemCount() {
        return contents.size();
    }

    // "Inflates" the row layout from xml when needed
    @NonNull
    @Override
    public VideoAdapter.VideoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view = layoutInflater.inflate(R.layout.video_list_item, parent, false);
        // The listener in the field right now is stored in the holder, so a later setListener call
        // does not reach holders that already exist.
        return new VideoViewHolder(view, listener);
    }

    // Binds the data to the views in each row
    @Override
    public void onBindViewHolder(final VideoAdapter.VideoViewHolder holder, final int position)
    {
        currentContent = contents.get(position);
        int bookId = currentContent.getBookId();

        holder.titleView.setText(currentContent.getTitle());

        // The content's image path is appended directly to the fixed host with no separator added.
        final String thumbnailUrl = "https://portal.lessons.example" + currentContent.getImage();

        // The spinner is shown again on every bind because a recycled row may have hidden it after
        // an earlier load.
        holder.progressBar.setVisibility(View.VISIBLE);
        // Cancelling any pending load for this ImageView stops the thumbnail of the row's previous
        // item from arriving after the new one.
        Picasso.get().cancelRequest(holder.videoImage);
        // fetch downloads the image into Picasso's cache without a target; the request below then
        // loads the same URL into the view.
        Picasso.get().load(thumbnailUrl).fetch();
        RequestCreator requestCreator = Picasso.get()
                .load(thumbnailUrl)
                .noFade()
                .placeholder(R.color.white_color)
                .error(R.drawable.ic_warning);

        // Both outcomes hide the spinner; on error the view shows the warning drawable instead.
        requestCreator.into(holder.videoImage, new Callback() {
            @Override
            public void onSuccess() {
                if(holder.progressBar != null){
                    holder.progressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(Exception e) {
                holder.progressBar.setVisibility(View.GONE);
            }
        });

        holder.favoriteImage.setImageResource(currentContent.getImageResourceId());

        //Set Title color
        switch (bookId) {
            // Books 1 to 4 each get their own colour. Any other id, such as 0 or 5, falls back to
            // the geometry colour that book 2 also uses.
            case 1:
                holder.titleLayout.setBackgroundColor(context.getResources().getColor(R.color.Mathematics_color));
                break;
            case 2:
                holder.titleLayout.setBackgroundColor(context.getResources().getColor(R.color.geometry_color));
                break;
            case 3:
                holder.titleLayout.setBackgroundColor(context.getResources().getColor(R.color.iq_color));
                break;
            case 4:
                holder.titleLayout.setBackgroundColor(context.getResources().getColor(R.color.problems_color));
                break;
            default:
                holder.titleLayout.setBackgroundColor(context.getResources().getColor(R.color.geometry_color));
                break;
        }
    }

    // Stores the referenced views in the video item row layout XML
    public class VideoViewHolder extends RecyclerView.ViewHolder
    {
        public TextView titleView;
        public ImageView favoriteImage;
        public ImageView videoImage;
        public LinearLayout titleLayout;
        public ProgressBar progressBar;

        public VideoViewHolder(View view, final OnVideoClickListener listener) {
            super(view);
            titleView = view.findViewById(R.id.video_title);
            favoriteImage = view.findViewById(R.id.favorite_imageView);
            videoImage = view.findViewById(R.id.video_Img);
            progressBar = view.findViewById(R.id.video_progress);
            titleLayout = view.findViewById(R.id.video_title_layout);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no listener set, taps do nothing. NO_POSITION is skipped so that a row
                    // being removed does not report a stale index.
                    if(listener != null){
                        int pos = getAdapterPosition();
                        if(pos != RecyclerView.NO_POSITION){
                            listener.onItemClick(pos);
                        }
                    }
                }
            });

            // The favorite icon has its own click listener and consumes the tap, so a tap on it is
            // reported as a favorite click and not also as an item click.
            favoriteImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener != null){
                        int pos = getAdapterPosition();
                        if(pos != RecyclerView.NO_POSITION){
                            listener.onFavoriteClick(pos, favoriteImage);
                        }
                    }
                }
            });
        }
    }

    public void setListener(OnVideoClickListener listener){
        this.listener = listener;
    }

    public interface OnVideoClickListener {
        void onItemClick(int position);
        void onFavoriteClick(int position, ImageView imageView);
    }
}
