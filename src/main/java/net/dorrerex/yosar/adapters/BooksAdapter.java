/*
 * Shows a list of Book objects as cards in a RecyclerView, each with its title and a cover image
 * that Picasso fetches from a fixed download address joined with the book's image name.
 * RecyclerView calls onCreateViewHolder to inflate a card and cache its views, then
 * onBindViewHolder to fill that card for a position. Tapping a card copies the book's fields into
 * a Bundle and shows a BookDetailFragment dialog. The context given to the constructor must be an
 * AppCompatActivity, because the click handler casts it to reach the support fragment manager.
 */
package net.dorrerex.yosar.adapters;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.List;

import net.dorrerex.yosar.Modules.Book;
import net.dorrerex.yosar.R;
import net.dorrerex.yosar.fragments.BookDetailFragment;

public class BooksAdapter extends RecyclerView.Adapter<BooksAdapter.BookViewHolder> {
    /**
     * Held by reference; its size drives getItemCount, so edits to the list show only after this
     * adapter is notified.
     */
    private List<Book> books;
    private Context context;


    public BooksAdapter(Context context, List<Book> books)
    {
        this.context = context;
        this.books = books;
    }

    @Override
    public int getItemCount() {
        return books.size();
    }

    /**
     * Finds the title, cover and card views once per inflated row, so binding never repeats
     * findViewById.
     */
    public class BookViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        ImageView imageView;
        CardView cardView;

        public BookViewHolder(View v)
        {
            super(v);
            titleView = v.findViewById(R.id.book_title_store);
            imageView = v.findViewById(R.id.book_img_store);
            cardView = v.findViewById(R.id.bookCardView);
        }
    }

    @Override
    public BookViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.book_list_item,parent,false);
        return new BookViewHolder(v);
    }

    @Override
    public void onBindViewHolder(BookViewHolder holder, int position) {
        final Book book = books.get(position);
        holder.titleView.setText(book.getBookTitle());

        String imageURL = "https://content-server.example/api/Services/Download/" + book.getBookImg();

        // Cancels any load still aimed at this recycled ImageView, so a slow image for an earlier
        // book cannot land on the new one.
        Picasso.get().cancelRequest(holder.imageView);
        // Starts a fetch of the same URL into Picasso's cache with no target; the next load then
        // places it in the view.
        Picasso.get().load(imageURL).fetch();

        Picasso.get().load(imageURL)
                .fit()
                .placeholder(R.color.white_color)
                .error(R.drawable.ic_warning)
                .into(holder.imageView);

        // book is final, so the listener captures the item bound now; each rebind replaces the
        // card's listener with one for the new item.
        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BookDetailFragment detailFragment = new BookDetailFragment();

                Bundle data = new Bundle();
                // The Bundle keys are what the detail fragment receives; renaming one changes
                // where its value is found.
                data.putString("book_title",book.getBookTitle());
                data.putString("book_author",book.getBookAuthor());
                data.putString("book_img",book.getBookImg());
                data.putString("book_price",book.getBookPrice());
                data.putString("book_description",book.getBookDescription());
                data.putString("url",book.getWebsiteUrl());
                detailFragment.setArguments(data);
                detailFragment.show(((AppCompatActivity)context).getSupportFragmentManager(),"Book Detail");

            }
        });
    }
}
