/*
 * Builds a list screen over the static MainActivity.problemsFavorites list, which it sorts in
 * place and hands to a FavoriteListAdapter, so the fragment, the adapter and MainActivity share
 * one list object. onCreateView installs a listener on that adapter. An item tap checks the item's
 * free flag against the stored isPremiumUser flag, then picks a viewer activity by attachment type
 * or falls back to the upgrade dialog. A bookmark tap calls unBookmark, which sends an
 * authenticated delete request and removes the favourite from the shared list only after a
 * successful response. When the static list is null, the inflated view is returned with no adapter
 * and no listeners.
 */
package net.dorrerex.yosar.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import net.dorrerex.yosar.API.APIInterface;
import net.dorrerex.yosar.API.RetrofitClient;
import net.dorrerex.yosar.Common.AppHelper;
import net.dorrerex.yosar.Modules.CommonResponse;
import net.dorrerex.yosar.Modules.Favorite.MyFavorite;
import net.dorrerex.yosar.R;
import net.dorrerex.yosar.UI.Activities.FromYosExamsActivity;
import net.dorrerex.yosar.UI.Activities.MainActivity;
import net.dorrerex.yosar.UI.Activities.PDFViewerActivity;
import net.dorrerex.yosar.UI.Activities.PlayerActivity;
import net.dorrerex.yosar.adapters.FavoriteListAdapter;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Shows the shared MainActivity.problemsFavorites list with the favorites row layout and adapter. A tap
 * opens free or premium content in the right viewer, and the bookmark icon deletes the bookmark
 * through the API.
 */
public class BookmarkFragment extends Fragment {
    /**
     * Retrofit service from RetrofitClient's shared instance; onCreateView sets it, and unBookmark
     * builds a new one on each call before using it.
     */
    private APIInterface apiInterface;
    /**
     * The userInfo preferences, read for isPremiumUser on item taps and for accessToken on
     * deletes; set in onCreateView, so both paths depend on that method having run.
     */
    private SharedPreferences userPrefs;

    /**
     * Assigned only when the static list is non-null; the delete callback uses it to report the
     * removed row.
     */
    private FavoriteListAdapter adapter;
    /**
     * The last tapped favourite, written at the start of onItemClick and read only within that
     * same call.
     */
    private MyFavorite selectedBookmark;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.favorite_recyclerview, container, false);

        apiInterface = RetrofitClient.getRetrofit().create(APIInterface.class);
        userPrefs = getContext().getSharedPreferences("userInfo", Context.MODE_PRIVATE);

        RecyclerView bookmarkList = view.findViewById(R.id.favorite_list);
        List<MyFavorite> bookmarks = MainActivity.problemsFavorites;

        // A null list skips the sort, the adapter and the listeners, so the RecyclerView stays
        // empty.
        if (bookmarks != null) {
            // The sort mutates the static MainActivity.problemsFavorites itself, so every later reader
            // sees it ordered by attachment type. A null attachment type throws during the sort.
            Collections.sort(bookmarks, new Comparator<MyFavorite>() {
                @Override
                public int compare(MyFavorite first, MyFavorite second) {
                    // Ascending by attachment type, and Collections.sort is stable: types 3, 1, 3,
                    // 2 become 1, 2, 3, 3, with the two type-3 items kept in their earlier
                    // relative order.
                    return first.getAttachmentType().compareTo(second.getAttachmentType());
                }
            });
            // Passes the same list instance that was sorted, which keeps adapter positions and
            // indices into MainActivity.problemsFavorites identical.
            adapter = new FavoriteListAdapter(Objects.requireNonNull(getActivity()), MainActivity.problemsFavorites);

            bookmarkList.setLayoutManager(new LinearLayoutManager(getContext()));
            bookmarkList.setItemAnimator(new DefaultItemAnimator());
            bookmarkList.setAdapter(adapter);

            /**
             * set the listener for every item of Favorite
             */
            adapter.setListener(new FavoriteListAdapter.OnFavoriteClickListener() {
                @Override
                public void onItemClick(int position) {
                    // position indexes the sorted MainActivity.problemsFavorites shown by the adapter.
                    selectedBookmark = MainActivity.problemsFavorites.get(position);

                    boolean favIsFree = selectedBookmark.isFree();
                    // A missing isPremiumUser key counts as not premium, so paid items stay locked
                    // until the flag is stored as true.
                    boolean isPremiumUser = userPrefs.getBoolean("isPremiumUser", false);

                    // Either condition opens the item: a free item opens for anyone, a paid one
                    // only for premium users.
                    if (favIsFree || isPremiumUser) {
                        int attachmentType = selectedBookmark.getAttachmentType();
                        // Read once up front; cases 2 and 3 branch on it, while case 1 passes it
                        // to the player even when it is null.
                        String videoUrl = selectedBookmark.getVideo();
                        Intent intent;
                        // Type 1 always plays video; types 2 and 3 play video when a video URL
                        // exists and otherwise open the PDF viewer; type 4 opens the exam screen.
                        // Example: type 2 with a null video sends pdfUrl, audioUrl, pdfTitle and
                        // bookId to PDFViewerActivity.
                        switch (attachmentType) {
                            case 4: // YosExams
                                intent = new Intent(getContext(), FromYosExamsActivity.class);
                                intent.putExtra("imgUrl", selectedBookmark.getImage());
                                intent.putExtra("pdfUrl", selectedBookmark.getPdf());
                                intent.putExtra("imgTitle", selectedBookmark.getTitle());
                                break;

                            case 3:
                                if (videoUrl != null) {
                                    intent = new Intent(getContext(), PlayerActivity.class);
                                    intent.putExtra("video_url", selectedBookmark.getVideo());
                                    // getId() returns a boxed value, so a null id throws here
                                    // before any activity starts.
                                    intent.putExtra("video_id", selectedBookmark.getId().intValue());
                                } else {
                                    String pdfTitle = selectedBookmark.getTitle();
                                    String pdfUrl = selectedBookmark.getPdf();
                                    String audioUrl = selectedBookmark.getAudio();

                                    intent = new Intent(getContext(), PDFViewerActivity.class);

                                    intent.putExtra("pdfUrl", pdfUrl);
                                    intent.putExtra("audioUrl", audioUrl);
                                    intent.putExtra("pdfTitle", pdfTitle);
                                    // Uses the same extra keys as the type-2 branch, so the viewer
                                    // receives identical data for both types.
                                    intent.putExtra("bookId", selectedBookmark.getBookId());
                                }
                                break;

                            case 2:
                                if (videoUrl != null) {
                                    intent = new Intent(getContext(), PlayerActivity.class);
                                    intent.putExtra("video_url", selectedBookmark.getVideo());
                                    intent.putExtra("video_id", selectedBookmark.getId().intValue());
                                } else {
                                    String pdfTitle = selectedBookmark.getTitle();
                                    String pdfUrl = selectedBookmark.getPdf();
                                    String audioUrl = selectedBookmark.getAudio();

                                    intent = new Intent(getContext(), PDFViewerActivity.class);

                                    intent.putExtra("pdfUrl", pdfUrl);
                                    intent.putExtra("audioUrl", audioUrl);
                                    intent.putExtra("pdfTitle", pdfTitle);
                                    intent.putExtra("bookId", selectedBookmark.getBookId());
                                }
                                break;

                            case 1:
                                intent = new Intent(getContext(), PlayerActivity.class);
                                intent.putExtra("video_url", selectedBookmark.getVideo());
                                intent.putExtra("video_id", selectedBookmark.getId().intValue());
                                break;

                            default:
                                // Any other type returns without launching anything; this also
                                // means intent is assigned on every path that reaches
                                // startActivity.
                                return;
                        }

                        startActivity(intent);
                    } else {
                        // show upgrade dialog
                        String dialogMsg = getString(R.string.upgrade_now_dialog_message_text);
                        String dialogTitle = getString(R.string.upgrade_now_dialog_title_text);
                        // Built on each tap from the current preferences, so the URL reflects the
                        // user data stored at that moment.
                        String buyUrl = AppHelper.buildOrderUrl(userPrefs);
                        AppHelper.showUpgradeDialog(getContext(), dialogMsg, dialogTitle, buyUrl);
                    }
                }

                @Override
                public void onBookmarkClick(final int position, ImageView bookmarkBtn) {
                    // The position is resolved against the shared list at tap time, and getId() is
                    // unboxed into an int, so a null id throws before any request is sent.
                    int bookmarkId = MainActivity.problemsFavorites.get(position).getId();
                    unBookmark(bookmarkId, position);
                    // Rebinds the row right away, but the favourite stays in the list until the
                    // delete succeeds, so a failed request leaves it shown.
                    adapter.notifyItemChanged(position);
                }
            });
        }

        return view;
    }

    /**
     * The first argument is passed to deleteBookMark as the bookmark id. index is the position in
     * MainActivity.problemsFavorites of the favourite removed after a successful response.
     */
    public void unBookmark(int bookmarkId, final int index) {
        // Builds a fresh service on every call, replacing the one set in onCreateView.
        apiInterface = RetrofitClient.getRetrofit().create(APIInterface.class);
        // The favourite tapped, and a context that outlives the fragment: the answer may come
        // after an earlier removal has moved its row, or after the fragment is detached.
        final MyFavorite favorite = MainActivity.problemsFavorites.get(index);
        final Context context = getContext().getApplicationContext();

        // The stored token goes out as a bearer authorization value; the request is still sent
        // when no token has been saved.
        String accessToken = "Bearer " + userPrefs.getString("accessToken", "");
        Call<CommonResponse> removeBookmarkCall = apiInterface.deleteBookMark(accessToken, bookmarkId);
        // enqueue returns at once and sends the request in the background; on Android, Retrofit
        // delivers both callbacks on the main thread, so they can change the list and the adapter
        // directly.
        removeBookmarkCall.enqueue(new Callback<CommonResponse>() {
            @Override
            public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {

                // isSuccessful means a status from 200 to 299; any other status, such as 401, goes
                // to the else branch and leaves the list untouched.
                if (response.isSuccessful()) {

                    Toast.makeText(context, "unBookmarked success", Toast.LENGTH_LONG).show();

                    // Removes the tapped favourite wherever it stands now.
                    int current = MainActivity.problemsFavorites.indexOf(favorite);
                    // -1 means the favourite is already gone. For example, two taps on the same
                    // row send two deletes: the first answer removes the favourite, and the second
                    // finds nothing and changes nothing.
                    if (current != -1) {
                        MainActivity.problemsFavorites.remove(current);
                        // RecyclerView expects the data set to change before notifyItemRemoved, so
                        // the list removal has to come first.
                        adapter.notifyItemRemoved(current);
                    }
                } else {
                    // Only a toast is shown here; the favourite stays in both the list and the
                    // adapter.
                    Toast.makeText(context, "unBookmarked Not success", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<CommonResponse> call, Throwable t) {
                // Called when no HTTP response arrives, such as on a network error, or when the
                // response cannot be converted; the list is left as it was.
                Toast.makeText(context, "unBookmarked failure", Toast.LENGTH_LONG).show();
            }
        });
    }
}
