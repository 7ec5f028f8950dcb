/*
 * Supplies a ViewPager with one page per image pair. Each page loads the pair's second element
 * through Glide, with a camera placeholder shown until the image arrives, and the first element is
 * never read. Pages are inflated on demand, added to the container and removed again when the
 * pager discards them. No page state is saved or restored.
 */
package ru.synovia.formycar.adapter;

import android.content.Context;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.util.Pair;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import ru.synovia.formycar.R;

public class SlidingImageAdapter extends PagerAdapter {


    /**
     * Held by reference, so getCount reflects the caller's list as it stands when the pager asks.
     */
    private ArrayList<Pair<String,String>> IMAGES;
    private LayoutInflater inflater;
    private Context context;


    public SlidingImageAdapter(Context context, ArrayList<Pair<String,String>> IMAGES) {
        this.context = context;
        this.IMAGES=IMAGES;
        inflater = LayoutInflater.from(context);
    }


    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return IMAGES.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View imageLayout = inflater.inflate(R.layout.slidingimages_layout, container, false);

        ImageView imageView = imageLayout.findViewById(R.id.image);

        Glide.with(context).load(IMAGES.get(position).second).placeholder(R.drawable.ic_placeholder_camera).into(imageView);

        container.addView(imageLayout, 0);

        return imageLayout;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the inflated view itself as the page key, so comparing the view
        // with the key is enough.
        return view.equals(object);
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    @Override
    public Parcelable saveState() {
        return null;
    }
}
