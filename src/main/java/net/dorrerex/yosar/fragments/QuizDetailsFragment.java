/*
 * Full-screen dialog that lists the entries of QuizActivity.quizQAList in a RecyclerView through a
 * QuizDetailsAdapter, with a back button that dismisses it.
 */
package net.dorrerex.yosar.fragments;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import net.dorrerex.yosar.Modules.Quiz2;
import net.dorrerex.yosar.R;
import net.dorrerex.yosar.UI.Activities.QuizActivity;
import net.dorrerex.yosar.adapters.QuizDetailsAdapter;

/**
 * Extends the framework android.app.DialogFragment, so it is shown through the platform
 * FragmentManager, not the AndroidX one.
 */
public class QuizDetailsFragment extends DialogFragment {
    /**
     * Captures the static list reference when the fragment is constructed: if QuizActivity later
     * assigns a new list, this dialog still shows the old one, though changes inside the same list
     * object appear.
     */
    private List<Quiz2.QuizData.QuizQA> quizList = QuizActivity.quizQAList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Called in onCreate, before the dialog is built, so the full-screen theme takes effect.
        setStyle(STYLE_NORMAL, R.style.fullScreenDialogTheme);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.quiz_details_fragment, container, false);

        getDialog().setTitle(R.string.quiz_details_text2);

        RecyclerView detailsList = view.findViewById(R.id.quiz_details_list);
        QuizDetailsAdapter detailsAdapter = new QuizDetailsAdapter(getActivity(), quizList);
        LinearLayoutManager detailsLayoutManager = new LinearLayoutManager(getActivity());

        // Declares that item changes do not resize the RecyclerView itself, so it can skip
        // relayout of its own bounds.
        detailsList.setHasFixedSize(true);
        detailsList.setLayoutManager(detailsLayoutManager);
        detailsList.setItemAnimator(new DefaultItemAnimator());
        detailsList.setAdapter(detailsAdapter);

        Button backButton = view.findViewById(R.id.quiz_details_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return view;
    }
}
