/*
 * Shows a book's details in a dialog styled by bookDetailDialogeTheme: title, author, price,
 * description and a cover loaded by Picasso, all taken from the fragment's arguments. A web view
 * starts loading the argument url as soon as the view is built. Tapping the cover swaps the
 * scrolling details for that web page, the back icon swaps them back, and the close icon dismisses
 * the dialog.
 */
package net.dorrerex.yosar.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import net.dorrerex.yosar.R;

public class BookDetailFragment extends DialogFragment {

    private WebView webView;
    private ScrollView scrollView;
    private ImageView backButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.bookDetailDialogeTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.book_detail_fragment, container, false);

        // getArguments must be non-null, so the fragment has to be created with a bundle; a
        // missing key only leaves that field's text null.
        String book_title = getArguments().getString("book_title");
        String book_img = getArguments().getString("book_img");
        // The cover URL is a fixed download endpoint followed by the book_img argument.
        final String thumbnailUrl = "https://portal.lessons.example/api/Services/Download/" + book_img;
        String book_author = getArguments().getString("book_author");
        String book_price = getArguments().getString("book_price");
        String book_description = getArguments().getString("book_description");
        String url = getArguments().getString("url");

        TextView titleView = view.findViewById(R.id.book_detail_title);
        TextView priceView = view.findViewById(R.id.book_detail_price);
        TextView authorView = view.findViewById(R.id.book_detail_author);
        TextView descriptionView = view.findViewById(R.id.book_detail_description);
        ImageView thumbnailView = view.findViewById(R.id.book_detail_thumbnail);
        ImageView closeButton = view.findViewById(R.id.closeFragment_img);
        backButton = view.findViewById(R.id.backFragment_img);
        final ProgressBar progressBar = view.findViewById(R.id.book_detail_thumbnail_progress);
        webView = view.findViewById(R.id.url_webView);
        scrollView = view.findViewById(R.id.scrollView_content);

        // Overview mode with a wide viewport fits the page to the screen width at first, and the
        // built-in zoom controls let the user zoom in.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.setWebViewClient(new BookDetailWebViewClient());
        webView.getSettings().setBuiltInZoomControls(true);
        // The page starts loading here, before the user taps the cover, so it may already be ready
        // when the web view is shown.
        webView.loadUrl(url);

        setCancelable(true);

        titleView.setText(book_title);
        authorView.setText(book_author);
        priceView.setText(book_price);
        descriptionView.setText(book_description);

        // fetch warms the cache, then the same URL is loaded into the cover with a white
        // placeholder and a warning icon on error; either outcome hides the spinner.
        Picasso.get().load(thumbnailUrl).fetch();
        RequestCreator requestCreator = Picasso.get()
                .load(thumbnailUrl)
                .noFade()
                .placeholder(R.color.white_color)
                .error(R.drawable.ic_warning);

        requestCreator.into(thumbnailView, new Callback() {
            @Override
            public void onSuccess() {
                if(progressBar != null){
                    progressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(Exception e) {
                progressBar.setVisibility(View.GONE);
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                scrollView.setVisibility(View.VISIBLE);
                webView.setVisibility(View.GONE);
                backButton.setVisibility(View.GONE);
            }
        });

        // Only the cover opens the web view. The back icon is visible only while the page is
        // shown, and its handler restores the details.
        thumbnailView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                scrollView.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
                backButton.setVisibility(View.VISIBLE);
            }
        });

        return view;
    }

    /**
     * Loading the URL in the same view and returning true keeps followed links inside this dialog
     * instead of handing them to another app.
     */
    private class BookDetailWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }
}
