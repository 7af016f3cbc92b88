/*
 * Lists the favourites in the static MainActivity.iqFavorites and sends each tap where the
 * favourite's access and attachment type allow. onCreateView sorts that shared list and gives the
 * same list object to a FavoriteListAdapter. It then installs a listener whose positions index
 * directly into that list. A star tap calls unbookmarkFavorite, which sends the delete request
 * and, on success only, removes the favourite from the list and notifies the adapter. That
 * callback reads the adapter field set in onCreateView, so it relies on onCreateView having bound
 * a non-null list.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;
import java.util.Comparator;
import java.util.Objects;

import androidx.fragment.app.Fragment;
import net.dorrerex.yosar.R;
import net.dorrerex.yosar.API.APIInterface;
import net.dorrerex.yosar.API.RetrofitClient;
import net.dorrerex.yosar.Common.AppHelper;
import net.dorrerex.yosar.Modules.CommonResponse;
import net.dorrerex.yosar.Modules.Favorite;
import net.dorrerex.yosar.UI.Activities.FromYosExamsActivity;
import net.dorrerex.yosar.UI.Activities.MainActivity;
import net.dorrerex.yosar.UI.Activities.PDFViewerActivity;
import net.dorrerex.yosar.UI.Activities.PlayerActivity;
import net.dorrerex.yosar.adapters.FavoriteListAdapter;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Same flow as FavoritesFragment, but it lists MainActivity.iqFavorites. A tap opens a viewer
 * chosen by attachment type, the star removes the bookmark, and locked items show the upgrade
 * dialog with no login check.
 */
public class SecondFavoritesFragment extends Fragment {

    /**
     * Created in onCreateView and replaced on each unbookmarkFavorite call.
     */
    private APIInterface apiService;

    /**
     * Overwritten on each tap and used only within onItemClick.
     */
    private Favorite.MyFavorite selectedFavorite;

    /**
     * The "userInfo" preferences, read for "isPremiumUser" and for the "accessToken" sent with
     * deletions.
     */
    private SharedPreferences preferences;

    /**
     * Set only when iqFavorites is non-null; the delete response uses it to report the removed
     * row.
     */
    private FavoriteListAdapter adapter;
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.favorite_recyclerview, container, false);

        apiService = RetrofitClient.getRetrofit().create(APIInterface.class);

        preferences = getContext().getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        RecyclerView recyclerView = rootView.findViewById(R.id.favorite_list);


        // A null list leaves the RecyclerView with no adapter, layout manager or listener.
        if (MainActivity.iqFavorites != null) {
            // Sorts the shared static list in place, so every other reader of iqFavorites sees
            // the new order. The sort is stable within each type, and a null attachment type
            // throws NullPointerException.
            Collections.sort(MainActivity.iqFavorites, new Comparator<Favorite.MyFavorite>() {
                @Override
                public int compare(Favorite.MyFavorite lhs, Favorite.MyFavorite rhs) {
                    // Ascending order, so attachment types [4, 2, 2, 1] become [1, 2, 2, 4].
                    return lhs.getAttachmentType().compareTo(rhs.getAttachmentType());
                }
            });

             // Handing over the list object itself keeps adapter positions equal to indexes into
             // iqFavorites.
             adapter = new FavoriteListAdapter(Objects.requireNonNull(getActivity()), MainActivity.iqFavorites);
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.setAdapter(adapter);


            adapter.setListener(new FavoriteListAdapter.OnFavoriteClickListener() {
                @Override
                public void onItemClick(int position) {
                    selectedFavorite = MainActivity.iqFavorites.get(position);
                    // The item is locked unless it is free or "isPremiumUser" is true, and that
                    // key defaults to false.
                    if (selectedFavorite.isFree() || preferences.getBoolean("isPremiumUser", false)){
                        Intent intent;
                        // Types 2 and 3 open the player when a video is attached, otherwise the PDF viewer
                        switch (selectedFavorite.getAttachmentType()){
                            case 1:
                                intent = new Intent(getContext(), PlayerActivity.class);
                                intent.putExtra("video_url", selectedFavorite.getVideo());
                                // intValue() throws on a null id.
                                intent.putExtra("video_id",selectedFavorite.getId().intValue());
                                break;
                            case 2:
                                if (selectedFavorite.getVideo()!= null){
                                    intent = new Intent(getContext(), PlayerActivity.class);
                                    intent.putExtra("video_url", selectedFavorite.getVideo());
                                    intent.putExtra("video_id",selectedFavorite.getId().intValue());
                                    // Leaves the switch at once, so a type 2 item with a video
                                    // carries only the two player extras.
                                    break;
                                }else
                                    intent = new Intent(getContext(), PDFViewerActivity.class);

                                // These locals belong to the switch block's scope, so cases 3 and
                                // 4 reuse them by assignment and cannot redeclare them.
                                String pdfTitle = selectedFavorite.getTitle();
                                String selectedPDFUrl = selectedFavorite.getPdf();
                                String selectedAudioUrl = selectedFavorite.getAudio();
                                intent.putExtra("pdfUrl", selectedPDFUrl);
                                intent.putExtra("audioUrl", selectedAudioUrl);
                                intent.putExtra("pdfTitle", pdfTitle);
                                intent.putExtra("bookId", selectedFavorite.getBookId());

                                break;
                            case 3:
                                if (selectedFavorite.getVideo()!= null){
                                    intent = new Intent(getContext(), PlayerActivity.class);
                                    intent.putExtra("video_url", selectedFavorite.getVideo());
                                    intent.putExtra("video_id",selectedFavorite.getId().intValue());
                                    break;
                                }else
                                    intent = new Intent(getContext(), PDFViewerActivity.class);

                                // With no video, type 3 sends the same four PDF-viewer extras as
                                // type 2.
                                pdfTitle = selectedFavorite.getTitle();
                                selectedPDFUrl = selectedFavorite.getPdf();
                                selectedAudioUrl = selectedFavorite.getAudio();
                                intent.putExtra("pdfUrl", selectedPDFUrl);
                                intent.putExtra("audioUrl", selectedAudioUrl);
                                intent.putExtra("pdfTitle", pdfTitle);
                                intent.putExtra("bookId", selectedFavorite.getBookId());

                                break;
                            case 4:
                                // Type 4 carries image, PDF and title, with the title keyed
                                // "imgTitle", and it sends no audio or bookId.
                                intent = new Intent(getContext(), FromYosExamsActivity.class);

                                String imgUrl = selectedFavorite.getImage();
                                selectedPDFUrl = selectedFavorite.getPdf();
                                pdfTitle = selectedFavorite.getTitle();

                                intent.putExtra("imgUrl", imgUrl);
                                intent.putExtra("pdfUrl", selectedPDFUrl);
                                intent.putExtra("imgTitle", pdfTitle);
                                break;
                            // Unlisted types end the tap without opening anything; the return also
                            // leaves intent assigned on every path that reaches startActivity.
                            default: return;


                        }

                        startActivity(intent);
                    }else {

                        // The order URL is built from the same "userInfo" preferences.
                        AppHelper.showUpgradeDialog(getContext(),
                                getString(R.string.upgrade_now_dialog_message_text),
                                getString(R.string.upgrade_now_dialog_title_text),
                                AppHelper.buildOrderUrl(preferences));

                    }
                }

                @Override
                public void onBookmarkClick(int position, ImageView bookMarkBtn) {
                    // Unboxing a null id here throws before any request goes out.
                    int bookMarkId = MainActivity.iqFavorites.get(position).getId();

                    // The row stays until the server confirms. The callback removes it later, the
                    // favourite at this position.
                    unbookmarkFavorite(bookMarkId,position);

                    // Redraws the row, still in the list, at once with unchanged data.
                    adapter.notifyItemChanged(position);

                }
            });


        }

        return  rootView;
    }

    /**
     * Deletes the bookmark. Only a successful response removes the favourite at position from
     * MainActivity.iqFavorites. Error and failure responses just show a toast.
     */
    public void unbookmarkFavorite(int  bookMarkId, int position){

        // A fresh service replaces the field on every call.
        apiService = RetrofitClient.getRetrofit().create(APIInterface.class);
        // The favourite tapped, and a context that outlives the fragment: the answer may come
        // after an earlier removal has moved its row, or after the fragment is detached.
        final Favorite.MyFavorite favorite = MainActivity.iqFavorites.get(position);
        final Context context = getContext().getApplicationContext();

        // Sends the stored access token as a Bearer value along with the bookmark id.
        Call<CommonResponse> call = apiService.deleteBookMark("Bearer " + preferences.getString("accessToken", ""),bookMarkId);

        call.enqueue(new Callback<CommonResponse>() {
            @Override
            public void onResponse(@NonNull Call<CommonResponse> call, @NonNull Response<CommonResponse> response) {

                if (response.isSuccessful()) {

                    Toast.makeText(context, "unBookmarked success", Toast.LENGTH_LONG).show();
                    // Removes the tapped favourite wherever it stands now.
                    int current = MainActivity.iqFavorites.indexOf(favorite);
                    // On -1 the list and adapter are left as they are.
                    if (current != -1) {
                        MainActivity.iqFavorites.remove(current);
                        // The notified index equals the removed one, so adapter rows stay aligned
                        // with the list.
                        adapter.notifyItemRemoved(current);
                    }

                } else {
                    Toast.makeText(context, "unBookmarked Not success", Toast.LENGTH_LONG).show();

                }
            }

            @Override
            public void onFailure(@NonNull Call<CommonResponse> call, @NonNull Throwable t) {
                Toast.makeText(context, "unBookmarked failure", Toast.LENGTH_LONG).show();
            }
        });

    }
}
