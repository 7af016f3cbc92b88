/*
 * Shows favorite attachments as rows: a title colored by book id and a description path built from
 * the lesson name, the attachment type and whether the item carries a video. Row taps and image
 * taps go to a listener set through setListener; each holder keeps the listener it was given at
 * creation, so it must be set before holders are created.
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

import net.dorrerex.yosar.Modules.Favorite;
import net.dorrerex.yosar.R;

public class FavoriteListAdapter extends RecyclerView.Adapter<FavoriteListAdapter.FavoriteViewHolder> {
    public interface OnFavoriteClickListener {
        void onItemClick(int position);

        /**
         * Receives the tapped row's adapter position together with the image view, so the caller
         * can update that image.
         */
        void onBookmarkClick(int position, ImageView favoriteImg);
    }

    private List<Favorite.MyFavorite> favorites;

    private Context context;

    private OnFavoriteClickListener listener;

    /**
     * Overwritten on every bind, so it holds the last row bound, not the row a tap came from.
     */
    private Favorite.MyFavorite currentFavorite;

    public FavoriteListAdapter(Context context, List<Favorite.MyFavorite> favorites) {
        this.context = context;
        this.favorites = favorites;
    }

    @Override
    public int getItemCount() {
        return this.favorites.size();
    }

    @Override
    public void onBindViewHolder(FavoriteViewHolder holder, int position) {
        currentFavorite = this.favorites.get(position);

        holder.title.setText(currentFavorite.getTitle());

        // Starts empty, so an attachment type outside 1 to 4, such as 0 or 5, leaves the
        // description as the lesson name followed by " >> " and nothing else.
        String attachmentStatus = "";

        String lessonTitle = currentFavorite.getLesson();

        if (currentFavorite.getAttachmentType() == 1) {
            attachmentStatus = this.context.getString(R.string.main_lesson_s_videos_text);
        } else if (currentFavorite.getAttachmentType() == 2) {
            // For types 2 and 3 a non-null video selects "Videos", otherwise "Pdfs"; these two
            // words are literals, not resources, so they read the same in every locale.
            if (currentFavorite.getVideo() != null) {
                attachmentStatus = this.context.getString(R.string.lesson_s_support_text) + " >> " + "Videos";
            } else {
                attachmentStatus = this.context.getString(R.string.lesson_s_support_text) + " >> " + "Pdfs";
            }
        } else if (currentFavorite.getAttachmentType() == 3) {
            if (currentFavorite.getVideo() != null) {
                attachmentStatus = this.context.getString(R.string.exercises_text) + " >> " + "Videos";
            } else {
                attachmentStatus = this.context.getString(R.string.exercises_text) + " >> " + "Pdfs";
            }
        } else if (currentFavorite.getAttachmentType() == 4) {
            attachmentStatus = this.context.getString(R.string.from_yos_exams_text);
        }

        // For example lesson "Algebra" with type 1 gives "Algebra >> " plus the main lesson videos
        // text; a null lesson name is joined as the text "null".
        String formattedDesc = lessonTitle + " >> " + attachmentStatus;

        holder.description.setText(formattedDesc);

        // getBookId() can return null, so it is checked before unboxing; null becomes 0 and falls
        // into the default black color.
        int bookID = 0;
        if (currentFavorite.getBookId() != null)
            bookID = currentFavorite.getBookId();

        // Unlike the exercise and video adapters, an unknown book id here gives black text rather
        // than the geometry color.
        switch (bookID) {
            case 1:
                holder.title.setTextColor(this.context.getResources().getColor(R.color.Mathematics_color));
                break;
            case 2:
                holder.title.setTextColor(this.context.getResources().getColor(R.color.geometry_color));
                break;
            case 3:
                holder.title.setTextColor(this.context.getResources().getColor(R.color.iq_color));
                break;
            case 4:
                holder.title.setTextColor(this.context.getResources().getColor(R.color.problems_color));
                break;
            default:
                holder.title.setTextColor(this.context.getResources().getColor(R.color.black_color));
                break;
        }
    }

    @Override
    public FavoriteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View bookmarkView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.favorite_list_item, parent, false);

        // The listener is captured here, so later setListener calls reach only holders created
        // afterwards.
        return new FavoriteViewHolder(bookmarkView, listener);
    }

    public void setListener(OnFavoriteClickListener listener) {
        this.listener = listener;
    }

    public class FavoriteViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public TextView description;
        /**
         * onBindViewHolder never sets img, so its picture comes from the layout or from what the
         * listener does with it in onBookmarkClick.
         */
        public ImageView img;

        public FavoriteViewHolder(View itemView, final OnFavoriteClickListener listener) {
            super(itemView);

            title = itemView.findViewById(R.id.favorite_attachment_title);
            description = itemView.findViewById(R.id.favorite_attachment_description);
            img = itemView.findViewById(R.id.favorite_attachment_img);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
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
                            listener.onBookmarkClick(position, img);
                        }
                    }
                }
            });
        }
    }
}
