/*
 * Lists publishers with a name and a photo that Picasso loads from a fixed download address joined
 * with the publisher's photo name. Tapping a row starts PublisherBooksActivity, passing the
 * publisher's books as a parcelable list under "Books" and its title under "title". The context
 * given to the constructor is the one that starts that activity.
 */
package net.dorrerex.yosar.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.List;

import net.dorrerex.yosar.Modules.Publisher;
import net.dorrerex.yosar.R;
import net.dorrerex.yosar.UI.Activities.PublisherBooksActivity;

public class PublishersAdapter extends RecyclerView.Adapter<PublishersAdapter.PublisherViewHolder> {
    private List<Publisher.Data> publishers;
    private Context context;


    public PublishersAdapter(Context context, List<Publisher.Data> publishers)
    {
        this.context = context;
        this.publishers = publishers;
    }

    @Override
    public int getItemCount() {
        return publishers.size();
    }

    public class PublisherViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        ImageView imageView;

        public PublisherViewHolder(View v)
        {
            super(v);
            titleView = v.findViewById(R.id.book_title_store);
            imageView = v.findViewById(R.id.book_img_store);
            CardView cardView = v.findViewById(R.id.bookCardView);
        }
    }

    @Override
    public PublisherViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.publishers_list_item,parent,false);
        return new PublisherViewHolder(v);
    }

    @Override
    public void onBindViewHolder(PublisherViewHolder holder, final int position) {
        final Publisher.Data publisher = publishers.get(position);
        holder.titleView.setText(publisher.getTitle());

        String imageURL = "https://content-server.example/api/Services/Download/" + publisher.getPhoto();

        // Clearing the earlier request stops a late image for the row's previous publisher from
        // landing in this recycled view.
        Picasso.get().cancelRequest(holder.imageView);
        // Primes Picasso's cache for the URL; the load below puts the image in the view.
        Picasso.get().load(imageURL).fetch();

        // fit() scales to the view's measured size; white shows while loading and a warning icon
        // on failure.
        Picasso.get().load(imageURL)
                .fit()
                .placeholder(R.color.white_color)
                .error(R.drawable.ic_warning)
                .into(holder.imageView);

        // The click looks up publishers.get(position) with the position captured at bind time, not
        // the holder's current adapter position.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, PublisherBooksActivity.class);
                // putParcelableArrayListExtra takes an ArrayList of Parcelable items, so getBooks
                // must return that type for this call.
                intent.putParcelableArrayListExtra("Books", publishers.get(position).getBooks());
                intent.putExtra("title", publishers.get(position).getTitle());
                context.startActivity(intent);
            }
        });
    }
}
