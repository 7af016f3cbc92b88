/*
 * Builds ViewPager slides from a list of HowTo.Data, each showing a title, an image loaded with
 * Glide and an HTML description. instantiateItem inflates a slide, adds it to the container and
 * returns the view itself as the page key. For that reason isViewFromObject compares by identity,
 * and destroyItem removes that same object from the container.
 */
package net.dorrerex.yosar.adapters;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;

import java.util.List;

import net.dorrerex.yosar.Modules.HowTo;
import net.dorrerex.yosar.R;

public class HowToPagerAdapter extends PagerAdapter {
    private List<HowTo.Data> slides;
    private LayoutInflater inflater;
    private Context context;

    public HowToPagerAdapter(Context context,List<HowTo.Data> slides) {
        this.context = context;
        this.slides = slides;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the root view returned by instantiateItem, cast to LinearLayout to remove
        // it.
        container.removeView((LinearLayout) object);
    }

    @Override
    public int getCount() {
        return slides.size();
    }

    @Override
    public boolean isViewFromObject(View v, Object o) {
        return v == o;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.slide_layout,container,false);
        HowTo.Data slide = slides.get(position);

        ImageView slideImage = view.findViewById(R.id.slide_imageView);
        TextView slideTitle = view.findViewById(R.id.slide_headingTextView);
        TextView slideDescription = view.findViewById(R.id.slide_descriptionTextView);

        slideTitle.setText(slide.getTitle());
        // Glide is bound to the stored context; white shows while loading and a warning icon on
        // failure.
        Glide.with(context)
                .load(slide.getImageFile())
                .placeholder(R.color.white_color)
                .error(R.drawable.ic_warning)
                .into(slideImage);

        // FROM_HTML_MODE_COMPACT exists only from API 24 (N); older devices use the one-argument
        // fromHtml.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            slideDescription.setText(Html.fromHtml(slide.getDesc(),Html.FROM_HTML_MODE_COMPACT));
        else
            slideDescription.setText(Html.fromHtml(slide.getDesc()));

        // PagerAdapter leaves adding the page to instantiateItem, so without this call the slide
        // never appears.
        container.addView(view);

        return view;
    }
}
