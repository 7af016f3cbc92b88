/*
 * Binds a list of exercise contents into cards with a title, a bookmark icon, a remote thumbnail
 * loaded through Picasso with a progress spinner, and a title strip colored by book id. Card and
 * bookmark taps go to a listener set through setListener. Each holder keeps the listener it was
 * given at creation, so setListener must run before the RecyclerView creates holders; holders made
 * earlier keep a null listener and ignore taps.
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

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.List;

import net.dorrerex.yosar.Modules.LessonContent;
import net.dorrerex.yosar.R;

public class ExerciseListAdapter extends RecyclerView.Adapter<ExerciseListAdapter.ExerciseViewHolder> {
    /**
     * Both callbacks receive the adapter position; onBookmarkClick also receives the bookmark
     * ImageView so the caller can change its icon in place.
     */
    public interface OnExerciseClickListener {
        void onItemClick(int position);

        void onBookmarkClick(int position, ImageView bookmarkImg);
    }

    private List<LessonContent.LessonData.SharedContent> contents;

    /**
     * Holds only the item bound most recently; it is overwritten on every bind and tied to no
     * holder, so outside onBindViewHolder it means whichever row was bound last.
     */
    private LessonContent.LessonData.SharedContent currentContent;

    private Context context;

    private OnExerciseClickListener listener;

    public ExerciseListAdapter(Context context, List<LessonContent.LessonData.SharedContent> contents) {
        this.context = context;
        this.contents = contents;
    }

    @Override
    public int getItemCount() {
        // The list given to the constructor is kept by reference, so edits the caller makes to it
        // are seen here once the adapter is notified.
        return this.contents.size();
    }

    @Override
    public void onBindViewHolder(ExerciseViewHolder viewHolder, int position) {
        currentContent = this.contents.get(position);

        int bookId = currentContent.getBookId();

        viewHolder.title.setText(currentContent.getTitle());
        viewHolder.bookmarkImg.setImageResource(currentContent.getImageResourceId());

        final String imageUrl = "https://portal.example" + currentContent.getImage();

        // The spinner is shown again on every bind because a recycled holder may have hidden it
        // after an earlier load.
        viewHolder.thumbnailProgress.setVisibility(View.VISIBLE);

        // Cancels any load still pending for this recycled ImageView, so an image from the row it
        // showed before cannot land on the new row.
        Picasso.get().cancelRequest(viewHolder.thumbnail);

        // A separate prefetch of the same URL into Picasso's cache, issued in addition to the load
        // into the view below.
        Picasso.get().load(imageUrl).fetch();

        RequestCreator creator = Picasso.get().load(imageUrl);
        // fit() scales the image to the ImageView's measured bounds and waits until the view has
        // been laid out.
        creator.fit();
        creator.placeholder(R.color.white_color);
        creator.error(R.drawable.ic_warning);
        // The callback hides the spinner on success and on error, so it stays visible until the
        // load ends either way.
        creator.into(viewHolder.thumbnail, new Callback() {
            @Override
            public void onSuccess() {
                if (viewHolder.thumbnailProgress != null) {
                    viewHolder.thumbnailProgress.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(Exception e) {
                viewHolder.thumbnailProgress.setVisibility(View.GONE);
            }
        });

        // Book ids 1 to 4 pick their own colors; any other id, including 0, falls back to the
        // geometry color, the same as id 2.
        switch (bookId) {
            case 1:
                viewHolder.titleLayout.setBackgroundColor(context.getResources().getColor(R.color.Mathematics_color));
                break;
            case 2:
                viewHolder.titleLayout.setBackgroundColor(context.getResources().getColor(R.color.geometry_color));
                break;
            case 3:
                viewHolder.titleLayout.setBackgroundColor(context.getResources().getColor(R.color.iq_color));
                break;
            case 4:
                viewHolder.titleLayout.setBackgroundColor(context.getResources().getColor(R.color.problems_color));
                break;
            default:
                viewHolder.titleLayout.setBackgroundColor(context.getResources().getColor(R.color.geometry_color));
                break;
        }
    }

    @Override
    public ExerciseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.exercise_list_item, parent, false);

        // The listener is passed at creation time, which is why setListener has to come before
        // holders exist.
        return new ExerciseViewHolder(view, listener);
    }

    public void setListener(OnExerciseClickListener listener) {
        this.listener = listener;
    }

    public class ExerciseViewHolder extends RecyclerView.ViewHolder {
        public ImageView bookmarkImg, thumbnail;
        public TextView title;
        public ProgressBar thumbnailProgress;
        public LinearLayout titleLayout;

        public ExerciseViewHolder(View itemView, final OnExerciseClickListener listener) {
            super(itemView);

            title = itemView.findViewById(R.id.exercise_title);
            titleLayout = itemView.findViewById(R.id.exercise_title_layout);
            bookmarkImg = itemView.findViewById(R.id.exercise_bookmark_img);
            thumbnail = itemView.findViewById(R.id.exercise_thumbnail);
            thumbnailProgress = itemView.findViewById(R.id.exercise_thumbnail_progress);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // getAdapterPosition returns NO_POSITION while the item is being removed
                        // or the layout is pending; taps in that state are ignored.
                        int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            listener.onItemClick(position);
                        }
                    }
                }
            });

            bookmarkImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            listener.onBookmarkClick(position, bookmarkImg);
                        }
                    }
                }
            });
        }
    }
}
