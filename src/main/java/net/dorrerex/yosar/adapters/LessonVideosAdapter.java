/*
 * Lists lesson videos as rows with a title colored by book id and an icon from
 * getImageResourceIdForFromYosExams. Row and icon taps go to a listener set through setListener.
 * Holders keep the listener they were given at creation, so it must be set before the RecyclerView
 * creates them; holders made earlier ignore taps.
 */
package net.dorrerex.yosar.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import net.dorrerex.yosar.Modules.LessonContent;
import net.dorrerex.yosar.R;

public class LessonVideosAdapter extends RecyclerView.Adapter<LessonVideosAdapter.VideoViewHolder> {
    public interface OnVideoClickListener {
        void onItemClick(int position);
        /**
         * Receives the tapped position and the icon view, so the caller can change that icon after
         * toggling the favorite.
         */
        void onFavoriteClick(int position, ImageView img);
    }

    private List<LessonContent.LessonData.SharedContent> videos;

    private Context context;

    private OnVideoClickListener listener;

    /**
     * Overwritten on every bind, so it names the last row bound rather than any particular
     * holder's item.
     */
    private LessonContent.LessonData.SharedContent currentContent;

    public LessonVideosAdapter(Context context, List<LessonContent.LessonData.SharedContent> videos) {
        this.context = context;
        this.videos = videos;
    }

    @Override
    public int getItemCount() {
        return this.videos.size();
    }

    @Override
    public void onBindViewHolder(VideoViewHolder holder, int position) {
        currentContent = videos.get(position);

        // Ids 1 to 4 choose their own colors, and any other id uses the geometry color, the same
        // as id 2.
        switch (currentContent.getBookId()) {
            case 1:
                //Mathematics
                holder.title.setTextColor(this.context.getResources().getColor(R.color.Mathematics_color));
                break;
            case 2:
                //Geometry
                holder.title.setTextColor(this.context.getResources().getColor(R.color.geometry_color));
                break;
            case 3:
                //IQ
                holder.title.setTextColor(this.context.getResources().getColor(R.color.iq_color));
                break;
            case 4:
                //Problems
                holder.title.setTextColor(this.context.getResources().getColor(R.color.problems_color));
                break;
            default:
                holder.title.setTextColor(this.context.getResources().getColor(R.color.geometry_color));
                break;
        }

        holder.title.setText(currentContent.getTitle());
        // The icon is set on every bind, so a recycled row always shows its current item's icon.
        holder.img.setImageResource(currentContent.getImageResourceIdForFromYosExams());
    }

    @Override
    public VideoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.lesson_videos_list_item, parent, false);

        // The listener given here is kept by the holder for its whole life.
        return new VideoViewHolder(view, listener);
    }

    public void setListener(OnVideoClickListener listener) {
        this.listener = listener;
    }

    public class VideoViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public ImageView img;

        public VideoViewHolder(View itemView, final OnVideoClickListener listener) {
            super(itemView);

            title = itemView.findViewById(R.id.video_title_text);
            img = itemView.findViewById(R.id.favorite_imageView);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // Taps while the position is NO_POSITION, for example during a removal
                        // animation, do nothing.
                        int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            listener.onItemClick(position);
                        }
                    }
                }
            });

            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            // Passes the icon view so the listener can change it without looking
                            // the row up again.
                            listener.onFavoriteClick(position, img);
                        }
                    }
                }
            });
        }
    }
}
