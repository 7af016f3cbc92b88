/*
 * Lists the image and video items of the lesson held in the static LessonActivity.lessonExercises
 * and lets the user play them or toggle their bookmarks. onCreateView binds that list to a
 * VideoAdapter, and the listener's positions index back into the same list through
 * getImageVideoList(). A tap plays the item when canAccessItem allows it. Otherwise it shows the
 * upgrade dialog to a logged-in user and the login dialog to anyone else. A star tap, for
 * logged-in users only, flips the item's bookmarked flag and its star first, then calls the set or
 * delete endpoint. The error and failure callbacks of those calls restore the flag and redraw.
 * Exercise lessons also open scrolled to their last item, which is briefly flashed.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.Objects;

import androidx.fragment.app.Fragment;
import net.dorrerex.yosar.R;
import net.dorrerex.yosar.API.APIInterface;
import net.dorrerex.yosar.API.RetrofitClient;
import net.dorrerex.yosar.Common.AppHelper;
import net.dorrerex.yosar.Common.DividerItemDecoration;
import net.dorrerex.yosar.Modules.CommonResponse;
import net.dorrerex.yosar.Modules.LessonContent;
import net.dorrerex.yosar.UI.Activities.LessonActivity;
import net.dorrerex.yosar.UI.Activities.PlayerActivity;
import net.dorrerex.yosar.adapters.VideoAdapter;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LessonListFragment2 extends Fragment {

    /**
     * Kept as a field because the pre-draw listener in scrollToLastItem reads it after
     * onCreateView has returned.
     */
    private RecyclerView recyclerView;
    private VideoAdapter adapter;
    /**
     * The LinearLayoutManager created in setupRecyclerView; scrollToLastItem uses it, so setup
     * must run first.
     */
    private RecyclerView.LayoutManager layoutManager;
    private APIInterface apiService;
    /**
     * The "userInfo" preferences, read for login state, "isPremiumUser" and "accessToken".
     */
    private SharedPreferences userPreferences;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list_view_activity, container, false);
        apiService = RetrofitClient.getRetrofit().create(APIInterface.class);
        userPreferences = getContext().getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        recyclerView = view.findViewById(R.id.list);

        // Without lesson data the inflated view is returned empty: no adapter, layout manager or
        // listener is set.
        if (hasLessonData()) {
            List<LessonContent.LessonData.SharedContent> videoList = LessonActivity.lessonExercises.getImageVideoList();
            // The adapter receives the same list that the helpers below read by position.
            adapter = new VideoAdapter(Objects.requireNonNull(getActivity()), videoList);
            setupRecyclerView();

            // Runs after setupRecyclerView, since scrolling uses the layout manager it creates.
            if (isExerciseLesson()) {
                scrollToLastItem();
            }

            adapter.setListener(new VideoAdapter.OnVideoClickListener() {
                @Override
                public void onItemClick(int position) {
                    if (canAccessItem(position)) {
                        openPlayer(position);
                    } else {
                        if (AppHelper.isLoggedIn(userPreferences))
                            showUpgradeDialog();
                        else
                            showLoginPrompt();
                    }
                }

                @Override
                public void onFavoriteClick(int position, ImageView bookMarkBtn) {
                    // Bookmarking needs a login even for free items; access rights are not checked
                    // here.
                    if (AppHelper.isLoggedIn(userPreferences))
                        toggleBookmark(position, bookMarkBtn);
                    else
                        showLoginPrompt();
                }
            });
        }

        return view;
    }

    /**
     * Reads the flag at tap time, and toggleBookmark branches on the result.
     */
    private boolean isNotBookmarked(int position) {
        return !LessonActivity.lessonExercises.getImageVideoList().get(position).isBookmarked();
    }

    private void unbookmarkLesson(int id, ImageView bookMarkBtn, LessonContent.LessonData.SharedContent content) {
        // Kept now, as the fragment may be detached when the answer comes.
        final Context context = getContext().getApplicationContext();
        // The delete request carries the content id and the stored access token as a Bearer value.
        String token = "Bearer " + userPreferences.getString("accessToken", "");

        Call<CommonResponse> call = apiService.deleteBookMark(token, id);

        call.enqueue(new Callback<CommonResponse>() {
            @Override
            public void onResponse(@NonNull Call<CommonResponse> call, @NonNull Response<CommonResponse> response) {

                // Success repeats the star change unbookmarkItem already made. Other outcomes
                // report by toast and put the bookmark back.
                if (response.isSuccessful()) {

                    Toast.makeText(context, "unBookmarked success", Toast.LENGTH_LONG).show();

                    bookMarkBtn.setImageResource(R.drawable.ic_star_border_white_24dp);

                } else {
                    Toast.makeText(context, "unBookmarked Not success", Toast.LENGTH_LONG).show();
                    // Restores the flag; notifyDataSetChanged then rebinds every row from the
                    // current data.
                    content.setBookmarked(true);
                    adapter.notifyDataSetChanged();

                }
            }

            @Override
            public void onFailure(@NonNull Call<CommonResponse> call, @NonNull Throwable t) {
                Toast.makeText(context, "unBookmarked failure", Toast.LENGTH_LONG).show();
                content.setBookmarked(true);
                adapter.notifyDataSetChanged();
            }
        });
    }

    private boolean isExerciseLesson() {
        String contentType = LessonActivity.contentType;
        // This is a case-sensitive substring test. "Exercises" and "Math Exercises" match,
        // "exercises" does not, and a null type counts as not an exercise lesson.
        return contentType != null && contentType.contains("Exercises");
    }

    /**
     * Passes the same "video_url" and "video_id" extras that the favourites screens use for
     * PlayerActivity; a null id throws in intValue().
     */
    private void openPlayer(int position) {
        Intent intent = new Intent(getContext(), PlayerActivity.class);
        intent.putExtra("video_url", LessonActivity.lessonExercises.getImageVideoList().get(position).getVideo());
        intent.putExtra("video_id", LessonActivity.lessonExercises.getImageVideoList().get(position).getId().intValue());
        startActivity(intent);
    }

    /**
     * The flag and the star change at once, before the server answers. An error or failure
     * response shows a toast and sets them back.
     */
    private void unbookmarkItem(int itemId, ImageView view, int position) {
        // The request is sent before the flag is cleared. Its error and failure callbacks set the
        // flag back to true, so it ends true when the delete does not go through.
        unbookmarkLesson(itemId, view, LessonActivity.lessonExercises.getImageVideoList().get(position));
        LessonActivity.lessonExercises.getImageVideoList().get(position).setBookmarked(false);
        view.setImageResource(R.drawable.ic_star_border_white_24dp);
        // Rebinds only this row with the new flag.
        adapter.notifyItemChanged(position);
    }

    /**
     * Mirrors unbookmarkItem: the flag turns true and the star golden at once, and the set
     * request's error and failure callbacks turn the flag back to false and redraw.
     */
    private void bookmarkItem(int itemId, ImageView view, int position) {
        bookmarkLesson(itemId, view, LessonActivity.lessonExercises.getImageVideoList().get(position));
        LessonActivity.lessonExercises.getImageVideoList().get(position).setBookmarked(true);
        view.setImageResource(R.drawable.ic_star_golden_24dp);
        adapter.notifyItemChanged(position);
    }

    private void toggleBookmark(int position, ImageView view) {
        LessonContent.LessonData.SharedContent selectedContent = LessonActivity.lessonExercises.getImageVideoList().get(position);
        // Unboxes the id, which both endpoints take as the bookmark key.
        int contentId = selectedContent.getId();

        // Example: an item whose bookmarked flag is false goes to bookmarkItem and ends true, so a
        // second tap sends the delete.
        if (isNotBookmarked(position)) {
            bookmarkItem(contentId, view, position);
        } else {
            unbookmarkItem(contentId, view, position);
        }
    }

    private void setupRecyclerView() {
        layoutManager = new LinearLayoutManager(getContext());
        // Declares that the RecyclerView's own size does not depend on the adapter's contents, so
        // item changes need not trigger a relayout of the list view itself.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Adds a vertical divider between rows, from the app's own DividerItemDecoration.
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(),
                RecyclerView.VERTICAL,
                20
        ));
        recyclerView.setAdapter(adapter);
    }

    private boolean hasLessonData() {
        // Only the lesson object is checked; the callers then dereference getImageVideoList()
        // directly.
        return LessonActivity.lessonExercises != null;
    }

    private void scrollToLastItem() {
        // For five items lastIndex is 4. It is effectively final, so the listener below can
        // capture it.
        int lastIndex = LessonActivity.lessonExercises.getImageVideoList().size() - 1;
        layoutManager.scrollToPosition(lastIndex);

        // Runs once, after the list has been laid out at the new position
        recyclerView.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        AppHelper.flashRecyclerItem(getContext(), recyclerView, lastIndex);
                        // Unregistering inside the callback makes the flash fire once, and
                        // returning true lets that draw go ahead.
                        recyclerView.getViewTreeObserver().removeOnPreDrawListener(this);
                        return true;
                    }
                }
        );
    }

    private void bookmarkLesson(int contentId, ImageView bookmarkBtn, LessonContent.LessonData.SharedContent content) {
        // Kept now, as the fragment may be detached when the answer comes.
        final Context context = getContext().getApplicationContext();
        // Adds the bookmark for contentId, with the Bearer token read from "accessToken".
        Call<CommonResponse> call = apiService.setBookMark("Bearer " + userPreferences.getString("accessToken", ""), contentId);

        call.enqueue(new Callback<CommonResponse>() {
            @Override
            public void onResponse(@NonNull Call<CommonResponse> call, @NonNull Response<CommonResponse> response) {

                if (response.isSuccessful()) {

                    Toast.makeText(context, "bookmarked success", Toast.LENGTH_LONG).show();

                    bookmarkBtn.setImageResource(R.drawable.ic_star_golden_24dp);

                } else {
                    Toast.makeText(context, "bookmarked Not success", Toast.LENGTH_LONG).show();
                    // Undoes the early set and rebinds every row from the current data.
                    content.setBookmarked(false);
                    adapter.notifyDataSetChanged();

                }
            }

            @Override
            public void onFailure(@NonNull Call<CommonResponse> call, @NonNull Throwable t) {
                Toast.makeText(context, "bookmarked failure", Toast.LENGTH_LONG).show();
                content.setBookmarked(false);
                adapter.notifyDataSetChanged();
            }
        });
    }

    private void showUpgradeDialog() {
        // requireNonNull throws if getActivity() returns null. The dialog is skipped only while
        // isFinishing() is true.
        if (!Objects.requireNonNull(getActivity()).isFinishing()) {
            AppHelper.showUpgradeDialog(getContext(),
                    getString(R.string.upgrade_now_dialog_message_text),
                    getString(R.string.upgrade_now_dialog_title_text),
                    AppHelper.buildOrderUrl(userPreferences)
            );
        }
    }

    private void showLoginPrompt() {
        // Uses the same guard as showUpgradeDialog; the login dialog takes the activity rather
        // than a context.
        if (!Objects.requireNonNull(getActivity()).isFinishing()) {
            AppHelper.showLoginDialog(getActivity());
        }
    }

    private boolean canAccessItem(int position) {
        // Free items open for everyone; otherwise "isPremiumUser" must be true, and it defaults to
        // false when absent.
        return LessonActivity.lessonExercises.getImageVideoList().get(position).isFree() ||
                userPreferences.getBoolean("isPremiumUser", false);
    }
}
