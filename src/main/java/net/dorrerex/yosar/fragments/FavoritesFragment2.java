/*
 * Shows the static MainActivity.mathematicsFavorites list through a FavoriteListAdapter, after
 * sorting that same list object in place so adapter positions and list indices agree. Each item
 * tap first decides access from the item's free flag and the stored isPremiumUser flag. It then
 * either launches the player, PDF viewer or exam screen according to attachment type, or shows the
 * upgrade dialog. Tapping the bookmark icon goes through unBookmark, which issues a delete request
 * with the stored access token and drops the favourite from the shared list only once the server
 * answers with success. If the static list is null, the layout comes back with no adapter or
 * listeners attached.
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
 * Shows the shared MainActivity.mathematicsFavorites list. Tapping an item opens the matching viewer when the
 * item is free or the user is premium; otherwise it offers an upgrade. Tapping the bookmark icon
 * deletes the favorite through the API.
 */
public class FavoritesFragment2 extends Fragment {

    /**
     * Set only when the static list exists; the delete callback later tells it which row
     * disappeared.
     */
    private FavoriteListAdapter adapter;
    /**
     * Service interface built from RetrofitClient's Retrofit; set in onCreateView and rebuilt by
     * each unBookmark call.
     */
    private APIInterface apiInterface;

    /**
     * userInfo preferences, supplying the premium flag for item taps and the access token for
     * deletes; both listeners assume onCreateView assigned it.
     */
    private SharedPreferences userPrefs;
    /**
     * Holds the item from the current tap; it is overwritten on each onItemClick and read only
     * during that call.
     */
    private MyFavorite selectedFavorite;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.favorite_recyclerview, container, false);

        apiInterface = RetrofitClient.getRetrofit().create(APIInterface.class);
        userPrefs = getContext().getSharedPreferences("userInfo", Context.MODE_PRIVATE);

        RecyclerView favoriteList = view.findViewById(R.id.favorite_list);
        List<MyFavorite> favorites = MainActivity.mathematicsFavorites;

        // When the list is null, nothing below runs, and the RecyclerView is left without an
        // adapter.
        if (favorites != null) {
            // Sorts the shared static list in place by attachment type, so MainActivity.mathematicsFavorites
            // keeps this order after the fragment is gone. A null attachment type throws here.
            Collections.sort(favorites, new Comparator<MyFavorite>() {
                @Override
                public int compare(MyFavorite first, MyFavorite second) {
                    // Gives ascending attachment type, and the stable Collections.sort keeps equal
                    // types in their previous order: 2, 4, 1, 2 becomes 1, 2, 2, 4.
                    return first.getAttachmentType().compareTo(second.getAttachmentType());
                }
            });
            // The adapter gets the same list object that was just sorted, so adapter positions
            // index straight into MainActivity.mathematicsFavorites.
            adapter = new FavoriteListAdapter(Objects.requireNonNull(getActivity()), MainActivity.mathematicsFavorites);

            favoriteList.setLayoutManager(new LinearLayoutManager(getContext()));
            favoriteList.setItemAnimator(new DefaultItemAnimator());
            favoriteList.setAdapter(adapter);

            /**
             * set the listener for every item of Favorite
             */
            adapter.setListener(new FavoriteListAdapter.OnFavoriteClickListener() {
                @Override
                public void onItemClick(int position) {
                    // position refers to the sorted MainActivity.mathematicsFavorites, the list the adapter
                    // displays.
                    selectedFavorite = MainActivity.mathematicsFavorites.get(position);

                    boolean favIsFree = selectedFavorite.isFree();
                    // With no stored isPremiumUser value the user is treated as non-premium.
                    boolean isPremiumUser = userPrefs.getBoolean("isPremiumUser", false);
                    // A free item opens for every user; a paid item requires the premium flag.
                    if (favIsFree || isPremiumUser) {
                        int attachmentType = selectedFavorite.getAttachmentType();
                        // Fetched once for the switch: types 2 and 3 choose between player and PDF
                        // viewer by whether it is null, and type 1 sends it to the player as is.
                        String videoUrl = selectedFavorite.getVideo();
                        Intent intent;
                        // Example: type 3 with a non-null video opens PlayerActivity with
                        // video_url and video_id; the same type with a null video opens
                        // PDFViewerActivity instead. Type 4 always opens FromYosExamsActivity.
                        switch (attachmentType) {
                            case 4: // YosExams
                                intent = new Intent(getContext(), FromYosExamsActivity.class);
                                intent.putExtra("imgUrl", selectedFavorite.getImage());
                                intent.putExtra("pdfUrl", selectedFavorite.getPdf());
                                intent.putExtra("imgTitle", selectedFavorite.getTitle());
                                break;

                            case 3:
                                if (videoUrl != null) {
                                    intent = new Intent(getContext(), PlayerActivity.class);
                                    intent.putExtra("video_url", selectedFavorite.getVideo());
                                    // intValue() on the boxed id throws if the id is null, so
                                    // nothing is launched in that case.
                                    intent.putExtra("video_id", selectedFavorite.getId().intValue());
                                } else {
                                    String pdfTitle = selectedFavorite.getTitle();
                                    String pdfUrl = selectedFavorite.getPdf();
                                    String audioUrl = selectedFavorite.getAudio();

                                    intent = new Intent(getContext(), PDFViewerActivity.class);

                                    intent.putExtra("pdfUrl", pdfUrl);
                                    intent.putExtra("audioUrl", audioUrl);
                                    intent.putExtra("pdfTitle", pdfTitle);
                                    // Extra keys match the type-3 branch, so PDFViewerActivity
                                    // gets the same data from both types.
                                    intent.putExtra("bookId", selectedFavorite.getBookId());
                                }
                                break;

                            case 2:
                                if (videoUrl != null) {
                                    intent = new Intent(getContext(), PlayerActivity.class);
                                    intent.putExtra("video_url", selectedFavorite.getVideo());
                                    intent.putExtra("video_id", selectedFavorite.getId().intValue());
                                } else {
                                    String pdfTitle = selectedFavorite.getTitle();
                                    String pdfUrl = selectedFavorite.getPdf();
                                    String audioUrl = selectedFavorite.getAudio();

                                    intent = new Intent(getContext(), PDFViewerActivity.class);

                                    intent.putExtra("pdfUrl", pdfUrl);
                                    intent.putExtra("audioUrl", audioUrl);
                                    intent.putExtra("pdfTitle", pdfTitle);
                                    intent.putExtra("bookId", selectedFavorite.getBookId());
                                }
                                break;

                            case 1:
                                intent = new Intent(getContext(), PlayerActivity.class);
                                intent.putExtra("video_url", selectedFavorite.getVideo());
                                intent.putExtra("video_id", selectedFavorite.getId().intValue());
                                break;

                            default:
                                // Unknown types leave without starting an activity; every case
                                // that falls through to startActivity has assigned intent.
                                return;
                        }

                        // Reached only after one of the four cases assigned intent.
                        startActivity(intent);
                    } else {
                        // show upgrade dialog
                        String dialogMsg = getString(R.string.upgrade_now_dialog_message_text);
                        String dialogTitle = getString(R.string.upgrade_now_dialog_title_text);
                        // Recomputed on every denied tap from the current userInfo contents.
                        String buyUrl = AppHelper.buildOrderUrl(userPrefs);
                        AppHelper.showUpgradeDialog(getContext(), dialogMsg, dialogTitle, buyUrl);
                    }
                }

                @Override
                public void onBookmarkClick(final int position, ImageView bookmarkBtn) {
                    // Reads the favourite at this position in the shared list now; unboxing
                    // getId() into an int throws on a null id before the request is built.
                    int bookmarkId = MainActivity.mathematicsFavorites.get(position).getId();
                    unBookmark(bookmarkId, position);

                    // Refreshes the row immediately, while the actual removal waits for a
                    // successful response, so a failed delete keeps the row in place.
                    adapter.notifyItemChanged(position);
                }
            });
        }

        return view;
    }

    /**
     * The first argument goes to deleteBookMark as the item id. index is the position in
     * MainActivity.mathematicsFavorites of the favourite removed once the server reports success.
     */
    public void unBookmark(int bookmarkId, final int index) {
        // A new service instance per call, overwriting the field set in onCreateView.
        apiInterface = RetrofitClient.getRetrofit().create(APIInterface.class);
        // The favourite tapped, and a context that outlives the fragment: the answer may come
        // after an earlier removal has moved its row, or after the fragment is detached.
        final MyFavorite favorite = MainActivity.mathematicsFavorites.get(index);
        final Context context = getContext().getApplicationContext();

        // Prefixes the stored token with "Bearer " for the authorization value; the call goes out
        // even when no token was stored.
        String accessToken = "Bearer " + userPrefs.getString("accessToken", "");
        Call<CommonResponse> removeBookmarkCall = apiInterface.deleteBookMark(accessToken, bookmarkId);
        // The request runs in the background while this method returns; Retrofit on Android posts
        // the result to the main thread, so the callbacks may update the list and the adapter.
        removeBookmarkCall.enqueue(new Callback<CommonResponse>() {
            @Override
            public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                // Only a 2xx status counts as success; a status such as 404 or 500 falls to the
                // else branch.
                if (response.isSuccessful()) {
                    Toast.makeText(context, "unBookmarked success", Toast.LENGTH_LONG).show();

                    // Removes the tapped favourite wherever it stands now.
                    int current = MainActivity.mathematicsFavorites.indexOf(favorite);
                    // A result of -1 means the favourite was already removed, as when a double tap
                    // sent two deletes and the first success took it out; the later answer then
                    // does nothing.
                    if (current != -1) {
                        MainActivity.mathematicsFavorites.remove(current);
                        // The list has to shrink before notifyItemRemoved, because RecyclerView
                        // expects the data set to be updated already.
                        adapter.notifyItemRemoved(current);
                    }
                } else {
                    // A rejected request only informs the user; the list and the adapter keep the
                    // favourite.
                    Toast.makeText(context, "unBookmarked Not success", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<CommonResponse> call, Throwable t) {
                // Reached on transport errors or response conversion errors, with no change to the
                // list.
                Toast.makeText(context, "unBookmarked failure", Toast.LENGTH_LONG).show();
            }
        });
    }
}
