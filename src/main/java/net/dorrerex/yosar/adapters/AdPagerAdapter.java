package net.dorrerex.yosar.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import java.util.List;

import net.dorrerex.yosar.Modules.AD;
import net.dorrerex.yosar.R;

/**
 * Pager that shows one ImageView per ad and opens the ad's URL when it is tapped.
 */
public class AdPagerAdapter extends PagerAdapter {
    Context context;
    private List<AD.Data> ads = new ArrayList<>();

    //constructor of AdPagerAdapter class
    public AdPagerAdapter(Context context, List<AD.Data> ads) {
        this.context = context;
        this.ads = ads;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        //this method will remove the view from the container
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        //return the number of images available
        return ads.size();
    }


    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the view itself, so an identity check is enough.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        //this method creates an image view for the ad and opens the ad's link on click
        ImageView imageView = new ImageView(context);

        final AD.Data data=ads.get(position);
        // The displayed image is built from getImg(), while the click target comes from getUrl().
        final String imageUrl = "https://portal.example/api/Services/Download/" + data.getImg();
        final String linkUrl=data.getUrl();

        Picasso.get().cancelRequest(imageView);

        Picasso.get().load(imageUrl).fetch();

        // Shows the dark primary colour while loading and white if the download fails.
        RequestCreator creator = Picasso.get().load(imageUrl);
        creator.fit();
        creator.placeholder(R.color.colorPrimaryDark);
        creator.error(R.color.white_color);
        creator.into(imageView);

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(Intent.ACTION_VIEW);

                intent.setData(Uri.parse(linkUrl));

                // Starting from a non-Activity context without FLAG_ACTIVITY_NEW_TASK throws, and
                // so does a URL that no installed app can open.
                context.startActivity(intent);
            }
        });

        container.addView(imageView);
        return imageView;
    }
}
