/*
 * Shows notifications as cards whose body opens and closes on tap, with unread ones in a separate
 * background colour. A notification counts as read when getViewDate is non-null. Tapping a row
 * sends a mark-as-read request through a Retrofit APIInterface, with the access token from the
 * "userInfo" preferences sent as a Bearer header. It repaints the card white at once, without
 * waiting for the reply. The API client and preferences are set up once in the constructor and
 * shared by every click.
 */
package net.dorrerex.yosar.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import net.dorrerex.yosar.API.APIInterface;
import net.dorrerex.yosar.API.RetrofitClient;
import net.dorrerex.yosar.Modules.CommonResponse;
import net.dorrerex.yosar.Modules.Notification;
import net.dorrerex.yosar.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NotificationsAdapter extends RecyclerView.Adapter<NotificationsAdapter.NotificationViewHolder> {
    private List<Notification.Data> notifications;
    private Context context;
    private NotificationsAdapter.NotificationListener listener;
    private APIInterface api;
    /**
     * Opened on the "userInfo" file; markAsRead reads the stored accessToken from it.
     */
    private SharedPreferences preferences;


    public NotificationsAdapter(Context context,List<Notification.Data> notifications) {
        this.context = context;
        this.notifications = notifications;
        preferences = context.getSharedPreferences("userInfo",Context.MODE_PRIVATE);
        api = RetrofitClient.getRetrofit().create(APIInterface.class);
    }

    private void markAsRead(int notificationId){
        String accessToken = "Bearer " + preferences.getString("accessToken","");
        // enqueue runs the call asynchronously; both callbacks are empty, so the reply changes
        // neither the list nor any stored data.
        api.markNotificationAsRead(accessToken,notificationId).enqueue(new Callback<CommonResponse>() {
            @Override
            public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {

            }

            @Override
            public void onFailure(Call<CommonResponse> call, Throwable t) {

            }
        });
    }

    @Override
    public NotificationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.notifications_list_item,parent,false);
        return new NotificationViewHolder(v,listener);
    }

    @Override
    public int getItemCount() {
        return notifications.size();
    }

    @Override
    public void onBindViewHolder(NotificationViewHolder holder, int position) {
        Notification.Data notification = notifications.get(position);
        // final so the click handler below can capture it.
        final int id = notification.getId();

        // Both branches set a colour because holders are recycled; a reused card would otherwise
        // keep the previous item's colour.
        if(notification.getViewDate() != null)
            holder.cardView.setCardBackgroundColor(context.getResources().getColor(R.color.white_color));
        else
            holder.cardView.setCardBackgroundColor(context.getResources().getColor(R.color.notReadNotification_color));

        holder.titleView.setText(notification.getTitle());
        holder.dateView.setText(notification.getCreateDate());
        holder.bodyView.setText(notification.getBody());
        // This replaces the empty listener set on the same view in the holder constructor, since a
        // view keeps one click listener.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                markAsRead(id);
                holder.cardView.setCardBackgroundColor(context.getResources().getColor(R.color.white_color));
                // Each tap flips the body between VISIBLE and GONE.
                holder.bodyView.setVisibility(holder.bodyView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });
    }

    public class NotificationViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private TextView dateView;
        private TextView bodyView;
        private CardView cardView;

        public NotificationViewHolder(View v,NotificationsAdapter.NotificationListener listener) {
            super(v);

            titleView = v.findViewById(R.id.notification_title_textView);
            dateView = v.findViewById(R.id.notification_date_textView);
            bodyView = v.findViewById(R.id.notification_body_textView);
            cardView = v.findViewById(R.id.notification_container);

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
        }

    }

    public interface NotificationListener {

    }
}
