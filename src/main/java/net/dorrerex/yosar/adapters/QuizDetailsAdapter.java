/*
 * Reviews a finished quiz in a RecyclerView. Each row shows the question title, the option the
 * user chose, the correct option and the question image from Picasso. Option indexes become
 * letters, and a null index shows "--". The user's letter is coloured green or red by comparing
 * the two answers. A progress bar covers each image until Picasso reports success or failure.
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

import net.dorrerex.yosar.Modules.Quiz2;
import net.dorrerex.yosar.R;

public class QuizDetailsAdapter extends RecyclerView.Adapter<QuizDetailsAdapter.QuizDetailsViewHolder> {
    private List<Quiz2.QuizData.QuizQA> questions;
    private Context context;
    /**
     * Only read within onBindViewHolder; it keeps the last bound question.
     */
    private Quiz2.QuizData.QuizQA currentQuestion;

    public QuizDetailsAdapter(Context context,List<Quiz2.QuizData.QuizQA> questions) {
        this.context = context;
        this.questions = questions;
    }

    @Override
    public int getItemCount() {
        return questions.size();
    }

    @Override
    public void onBindViewHolder(final QuizDetailsViewHolder holder, int position) {
        currentQuestion = questions.get(position);
        Integer userOption = currentQuestion.getUserAnswer();

        if(userOption == null)
            holder.userSelectionView.setText("--");
        else {
            // Indexes 0 to 4 become A to E, so 2 shows "C"; an index outside that range matches no
            // case, and the view keeps the text from its last bind.
            switch (userOption){
                case 0:
                    holder.userSelectionView.setText("A");
                    break;
                case 1:
                    holder.userSelectionView.setText("B");
                    break;
                case 2:
                    holder.userSelectionView.setText("C");
                    break;
                case 3:
                    holder.userSelectionView.setText("D");
                    break;
                case 4:
                    holder.userSelectionView.setText("E");
                    break;
            }
        }

        Integer correctOption = currentQuestion.getQuizQuestion().getCorrectOption();

        if(correctOption == null)
            holder.correctOptionView.setText("--");
        else {
            // Same mapping as for the user's answer: 4 shows "E", and an index out of range leaves
            // the old text.
            switch (correctOption){
                case 0:
                    holder.correctOptionView.setText("A");
                    break;
                case 1:
                    holder.correctOptionView.setText("B");
                    break;
                case 2:
                    holder.correctOptionView.setText("C");
                    break;
                case 3:
                    holder.correctOptionView.setText("D");
                    break;
                case 4:
                    holder.correctOptionView.setText("E");
                    break;
            }
        }

        holder.titleView.setText(currentQuestion.getQuizQuestion().getTitle());

        // A colour is set on every bind, so a recycled row never keeps the previous question's
        // colour.
        if(currentQuestion.getUserAnswer() == currentQuestion.getQuizQuestion().getCorrectOption())
            holder.userSelectionView.setBackgroundColor(context.getResources().getColor(R.color.green_color));
        else
            holder.userSelectionView.setBackgroundColor(context.getResources().getColor(R.color.red_color));

        // The image path is joined to the server origin with no separator, so it has to begin with
        // "/" to form a valid URL.
        String imageUrl = "https://content-server.example" + currentQuestion.getQuizQuestion().getImage();

        // Shown again on every bind, because a recycled holder may have hidden it for an earlier
        // row.
        holder.progressBar.setVisibility(View.VISIBLE);
        // Cancels a pending load aimed at this recycled view, so an earlier question's image
        // cannot replace this one.
        Picasso.get().cancelRequest(holder.thumbnailView);
        // Starts a target-less fetch that warms Picasso's cache for the same URL used just below.
        Picasso.get().load(imageUrl).fetch();

        // The callback hides the progress bar on both outcomes, so it never stays up after a
        // failed image.
        Picasso.get().load(imageUrl)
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

    @Override
    public QuizDetailsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.quiz_details_list_item,parent,false);
        return new QuizDetailsViewHolder(v);
    }

    /**
     * Holds the five views of quiz_details_list_item, found once per inflated row.
     */
    public class QuizDetailsViewHolder extends RecyclerView.ViewHolder {
        TextView userSelectionView;
        TextView correctOptionView;
        TextView titleView;
        ImageView thumbnailView;
        ProgressBar progressBar;

        public QuizDetailsViewHolder(View v) {
            super(v);

            correctOptionView = v.findViewById(R.id.quiz_details_correctOption);
            userSelectionView = v.findViewById(R.id.quiz_details_userSelection);
            titleView = v.findViewById(R.id.quiz_details_title);
            thumbnailView = v.findViewById(R.id.quiz_details_userSelection_thumbnail);
            progressBar = v.findViewById(R.id.quiz_details_thumbnail_progress);
        }
    }
}
