/*
 * Lists a user's quiz answers. Each row shows the question title, the chosen answer text and a
 * question thumbnail that Picasso loads under a progress bar. Taps on a row's overflow icon go to
 * an OverflowClickListener, along with the row position and the icon view. The listener has to be
 * set with setListener before rows are inflated, because each holder keeps the value it has at
 * creation.
 */
package net.dorrerex.yosar.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.List;

import net.dorrerex.yosar.Modules.QuizUserSelection;
import net.dorrerex.yosar.R;

public class UserSelectionsAdapter extends RecyclerView.Adapter<UserSelectionsAdapter.UserSelectionViewHolder> {
    private List<QuizUserSelection> selections;
    private UserSelectionsAdapter.OverflowClickListener listener;
    /**
     * Reassigned at the start of every bind; it holds the last bound item.
     */
    private QuizUserSelection selection;

    public UserSelectionsAdapter(Context context, List<QuizUserSelection> selections) {
        this.selections = selections;
    }

    @Override
    public int getItemCount() {
        return selections.size();
    }

    @Override
    public void onBindViewHolder(final UserSelectionViewHolder holder, int position) {
        selection = selections.get(position);

        holder.titleView.setText(selection.getQuestionsTitle());
        // The chosen answer is shown as the text getUserSelection returns, with no index-to-letter
        // mapping.
        holder.selectionView.setText(selection.getUserSelection());

        // The thumbnail path is joined to the server origin with no separator, so it must begin
        // with "/".
        String imageURL = "https://content-server.example" + selection.getQuestionThumbnail();
        // Shown on every bind, because a recycled holder may have hidden it for an earlier row.
        holder.progressBar.setVisibility(View.VISIBLE);

        // Cancels a load still aimed at this recycled view, then warms Picasso's cache for the new
        // URL.
        Picasso.get().cancelRequest(holder.thumbnailView);
        Picasso.get().load(imageURL).fetch();

        // The callback hides the progress bar on both success and error, so it never stays up
        // after a failed image.
        Picasso.get().load(imageURL)
                .fit()
                .placeholder(R.color.white_color)
                .error(R.drawable.ic_warning)
                .into(holder.thumbnailView, new Callback() {
                    @Override
                    public void onSuccess() {
                        if (holder.progressBar != null)
                            holder.progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError(Exception e) {
                        holder.progressBar.setVisibility(View.GONE);
                    }
                });
    }

    public void setListener(UserSelectionsAdapter.OverflowClickListener listener) {
        this.listener = listener;
    }

    @Override
    public UserSelectionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_selections_list_item, parent, false);
        // listener is read now, so one set after this holder is created never reaches it.
        return new UserSelectionViewHolder(v,listener);
    }

    public class UserSelectionViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        TextView selectionView;
        ImageView thumbnailView;
        ImageView overflowView;
        ProgressBar progressBar;


        public UserSelectionViewHolder(View v,UserSelectionsAdapter.OverflowClickListener listener) {
            super(v);

            titleView = v.findViewById(R.id.quiz_userSelection_title);
            selectionView = v.findViewById(R.id.quiz_userSelection_selection);
            thumbnailView = v.findViewById(R.id.quiz_userSelection_thumbnail);
            overflowView = v.findViewById(R.id.quiz_overflow);
            progressBar = v.findViewById(R.id.quiz_thumbnail_progress);

            // Only the overflow icon gets a click listener; the rest of the row does not respond
            // to taps.
            overflowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener != null){
                        // Returns NO_POSITION while the item is being removed or the data is
                        // changing; such clicks are dropped instead of reporting a stale index.
                        int position = getAdapterPosition();

                        if(position != RecyclerView.NO_POSITION){
                            listener.onOverflowClick(position,overflowView);
                        }
                    }
                }
            });

        }

    }

    public interface OverflowClickListener{
        void onOverflowClick(int position,View overflowIcon);
    }
}
