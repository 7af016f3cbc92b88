/*
 * Shows, as a list, the contents of the lesson held in LessonActivity's static lessonExercises,
 * and does nothing more when that field is null. A row tap opens the item in PDFViewerActivity
 * when the item is free or the stored isPremiumUser flag is set; otherwise a logged-in user gets
 * an upgrade dialog and a guest gets a login prompt. A bookmark tap, for logged-in users only,
 * flips the item's bookmark flag and star at once and sends the matching API request, whose
 * callback keeps or undoes the change. Exercise lessons open scrolled to their last item, which is
 * flashed.
 */
package net.dorrerex.yosar.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.Objects;

import net.dorrerex.yosar.API.APIInterface;
import net.dorrerex.yosar.API.RetrofitClient;
import net.dorrerex.yosar.Common.AppHelper;
import net.dorrerex.yosar.Common.DividerItemDecoration;
import net.dorrerex.yosar.Modules.CommonResponse;
import net.dorrerex.yosar.Modules.LessonContent;
import net.dorrerex.yosar.R;
import net.dorrerex.yosar.UI.Activities.LessonActivity;
import net.dorrerex.yosar.UI.Activities.PDFViewerActivity;
import net.dorrerex.yosar.adapters.ExerciseListAdapter;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LessonListFragment extends Fragment {

    private APIInterface apiService;
    private SharedPreferences preferences;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private ExerciseListAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list_view_activity, container, false);

        // Retrofit service for the bookmark calls; the preferences supply the access token, login
        // state and premium flag.
        apiService = RetrofitClient.getRetrofit().create(APIInterface.class);
        preferences = getContext().getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        recyclerView = view.findViewById(R.id.list);

        // When no lesson is loaded, no adapter is set and the list stays empty.
        if (hasLessonData()) {
            Context context = Objects.requireNonNull(getActivity());
            List<LessonContent.LessonData.SharedContent> dataList = LessonActivity.lessonExercises.getImagePdfAndAudioList();
            adapter = new ExerciseListAdapter(context, dataList);

            // Must run before scrollToLastItem, which uses the layout manager created here.
            setupRecyclerView();

            if (isExercisesLesson())
                scrollToLastItem();

            // Positions come from the adapter but index the static lesson list read again in each
            // handler, so that list must not be replaced while this fragment shows it.
            adapter.setListener(new ExerciseListAdapter.OnExerciseClickListener() {
                @Override
                public void onItemClick(int position) {
                    // Example: for a non-free item and no stored isPremiumUser entry,
                    // canAccessContent is false, so a logged-in user sees the upgrade dialog.
                    if (canAccessContent(position)) {
                        openPdfViewer(position);
                    } else {
                        if (AppHelper.isLoggedIn(preferences)) {
                            showUpgradeDialog();
                        } else {
                            showLoginPrompt();
                        }
                    }
                }

                @Override
                public void onBookmarkClick(int position, ImageView imageView) {
                    if(AppHelper.isLoggedIn(preferences)) {
                        toggleBookmark(position, imageView);
                    } else {
                        showLoginPrompt();
                    }
                }
            });
        }

        return view;
    }

    private boolean isNotBookmarked(int position) {
        return !LessonActivity.lessonExercises.getImagePdfAndAudioList().get(position).isBookmarked();
    }

    private void unbookmark(final int contentId, final ImageView imageView, final LessonContent.LessonData.SharedContent content) {
        // Kept now, as the fragment may be detached when the answer comes.
        final Context context = getContext().getApplicationContext();
        // The request sends the stored access token as a Bearer authorization header.
        String auth = "Bearer " + preferences.getString("accessToken", "");
        Call<CommonResponse> deleteBookMark = apiService.deleteBookMark(auth, contentId);

        deleteBookMark.enqueue(new Callback<CommonResponse>() {
            @Override
            public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                // On success only the empty star is set again. On any other status, or a failed
                // call, the flag goes back to true and the whole adapter is notified so the rows
                // rebind.
                if(response.isSuccessful()){
                    Toast.makeText(context, "unBookmarked success", Toast.LENGTH_LONG).show();
                    imageView.setImageResource(R.drawable.ic_star_border_white_24dp);
                }
                else {
                    Toast.makeText(context, "unBookmarked Not success", Toast.LENGTH_LONG).show();
                    content.setBookmarked(true);
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(Call<CommonResponse> call, Throwable t) {
                Toast.makeText(context, "unBookmarked failure", Toast.LENGTH_LONG).show();
                content.setBookmarked(true);
                adapter.notifyDataSetChanged();
            }
        });
    }

    private boolean isExercisesLesson() {
        // A null contentType counts as not an exercise lesson.
        return (LessonActivity.contentType != null) && LessonActivity.contentType.contains("Exercises");
    }

    private void openPdfViewer(int position) {
        Intent intent = new Intent(getContext(), PDFViewerActivity.class);
        String pdfTitle = LessonActivity.lessonExercises.getImagePdfAndAudioList().get(position).getTitle();
        String pdfUrl = LessonActivity.lessonExercises.getImagePdfAndAudioList().get(position).getPdf();
        String audioUrl = LessonActivity.lessonExercises.getImagePdfAndAudioList().get(position).getAudio();
        int bookId = LessonActivity.lessonExercises.getImagePdfAndAudioList().get(position).getBookId();

        // The tapped item's title, PDF and audio URLs and book id go to the viewer as intent
        // extras.
        intent.putExtra("pdfUrl", pdfUrl);
        intent.putExtra("audioUrl", audioUrl);
        intent.putExtra("pdfTitle", pdfTitle);
        intent.putExtra("bookId", bookId);

        startActivity(intent);
    }

    /**
     * The flag and icon change at once, before the server answers. The callback sets the icon
     * again on success, puts the flag and icon back otherwise, and shows a toast in every case.
     */
    private void removeBookmark(int contentId, ImageView imageView, int position) {
        LessonContent.LessonData.SharedContent selectedExercise = LessonActivity.lessonExercises.getImagePdfAndAudioList().get(position);
        unbookmark(contentId, imageView, selectedExercise);
        selectedExercise.setBookmarked(false);
        imageView.setImageResource(R.drawable.ic_star_border_white_24dp);
        adapter.notifyItemChanged(position);
    }

    /**
     * Works like removeBookmark in reverse: the flag turns true and the golden star shows before
     * the reply arrives, and the callback in bookmark sets the flag back to false on failure.
     */
    private void addBookmark(int contentId, ImageView imageView, int position) {
        LessonContent.LessonData.SharedContent selectedExercise = LessonActivity.lessonExercises.getImagePdfAndAudioList().get(position);
        bookmark(contentId, imageView, selectedExercise);

        selectedExercise.setBookmarked(true);
        imageView.setImageResource(R.drawable.ic_star_golden_24dp);
        adapter.notifyItemChanged(position);
    }

    /**
     * The current flag decides the direction: an item that is not bookmarked is added, otherwise
     * it is removed. The id sent to the server is the item's own id.
     */
    private void toggleBookmark(int position, ImageView imageView) {
        int contentId = LessonActivity.lessonExercises.getImagePdfAndAudioList().get(position).getId();

        if(isNotBookmarked(position)) {
            addBookmark(contentId, imageView, position);
        } else {
            removeBookmark(contentId, imageView, position);
        }
    }

    // Setting up the RecyclerView
    private void setupRecyclerView() {
        layoutManager = new LinearLayoutManager(getContext());
        // setHasFixedSize tells RecyclerView that changes to its items do not change its own size,
        // so it can skip resizing itself.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), RecyclerView.VERTICAL, 20));
        recyclerView.setAdapter(adapter);
    }

    private boolean hasLessonData() {
        return LessonActivity.lessonExercises != null;
    }

    private void scrollToLastItem() {
        // Scroll to the last item and flash it once the list is drawn.
        final int item = LessonActivity.lessonExercises.getImagePdfAndAudioList().size() - 1;
        layoutManager.scrollToPosition(item);
        // The pre-draw listener runs when the scrolled layout is about to draw, so the target row
        // exists and can be flashed. It then removes itself so the flash happens only once, and
        // returning true lets that frame draw.
        recyclerView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                AppHelper.flashRecyclerItem(getContext(), recyclerView, item);
                recyclerView.getViewTreeObserver().removeOnPreDrawListener(this);
                return true;
            }
        });
    }

    private void bookmark(final int contentId, final ImageView imageView, final LessonContent.LessonData.SharedContent content){
        // Kept now, as the fragment may be detached when the answer comes.
        final Context context = getContext().getApplicationContext();

        // Same token header as in unbookmark; this request adds the bookmark for contentId.
        String auth = "Bearer " + preferences.getString("accessToken", "");
        Call<CommonResponse> setBookMark = apiService.setBookMark(auth, contentId);

        setBookMark.enqueue(new Callback<CommonResponse>() {
            @Override
            public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                // Success sets the golden star again. A non-success status or a failed call turns
                // the flag back to false and notifies the whole adapter.
                if(response.isSuccessful()){
                    Toast.makeText(context, "bookmarked success", Toast.LENGTH_LONG).show();
                    imageView.setImageResource(R.drawable.ic_star_golden_24dp);
                }
                else {
                    Toast.makeText(context, "bookmarked Not success", Toast.LENGTH_LONG).show();
                    content.setBookmarked(false);
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(Call<CommonResponse> call, Throwable t) {
                Toast.makeText(context, "bookmarked failure", Toast.LENGTH_LONG).show();
                content.setBookmarked(false);
                adapter.notifyDataSetChanged();
            }
        });
    }

    private void showUpgradeDialog() {
        // requireNonNull throws if the fragment is no longer attached; a finishing activity skips
        // the dialog.
        if (!Objects.requireNonNull(getActivity()).isFinishing()) {
            // The dialog receives the order URL built from the stored preferences.
            AppHelper.showUpgradeDialog(getContext(), getString(R.string.upgrade_now_dialog_message_text),
                    getString(R.string.upgrade_now_dialog_title_text), AppHelper.buildOrderUrl(preferences));
        }
    }

    private void showLoginPrompt() {
        if (!Objects.requireNonNull(getActivity()).isFinishing()) {
            AppHelper.showLoginDialog(getActivity());
        }
    }

    private boolean canAccessContent(int position) {
        return LessonActivity.lessonExercises.getImagePdfAndAudioList().get(position).isFree()
                || preferences.getBoolean("isPremiumUser", false);
    }
}
