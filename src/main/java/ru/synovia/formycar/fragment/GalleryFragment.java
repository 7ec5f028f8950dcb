/*
 * Shows a set of images in a ViewPager, starting at a chosen one. newInstance splits each
 * (preview, full) pair into two parallel string lists and stores them, with the start position, in
 * the fragment arguments. onCreateView rebuilds the pairs from those lists in the same order,
 * hands them to SlidingImageAdapter and moves the pager to the stored position. A view kept from
 * an earlier visit is returned as it is, so the pager stays on whatever page it showed then.
 */
package ru.synovia.formycar.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.util.Pair;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import ru.synovia.formycar.R;
import ru.synovia.formycar.adapter.SlidingImageAdapter;

/**
 * Photos in full size, one a page, opened at the tapped one.
 */
public class GalleryFragment extends BaseFragment {

    private static final String ARG_PREVIEWS = "previews";
    private static final String ARG_FULLS = "fulls";
    private static final String ARG_POSITION = "position";

    /**
     * Pair is not Serializable, so the previews and the full images are kept as two lists.
     */
    public static GalleryFragment newInstance(List<Pair<String, String>> images, int position) {
        // Both lists are filled in one loop, so index i of previews and of fulls always belongs to
        // the same pair, which lets onCreateView zip them back together.
        ArrayList<String> previews = new ArrayList<>();
        ArrayList<String> fulls = new ArrayList<>();
        for (Pair<String, String> image : images) {
            previews.add(image.first);
            fulls.add(image.second);
        }
        GalleryFragment fragment = new GalleryFragment();
        Bundle args = new Bundle();
        args.putStringArrayList(ARG_PREVIEWS, previews);
        args.putStringArrayList(ARG_FULLS, fulls);
        args.putInt(ARG_POSITION, position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Set before the reuse check so the toolbar title is restored even when the kept view is
        // returned.
        setTitle("Фотографии");

        if (isNoRotated()) {
            return rootView;
        }
        rootView = inflater.inflate(R.layout.fragment_image, container, false);

        ArrayList<String> previews = getArguments().getStringArrayList(ARG_PREVIEWS);
        ArrayList<String> fulls = getArguments().getStringArrayList(ARG_FULLS);
        ArrayList<Pair<String, String>> images = new ArrayList<>();
        // Walks fulls by index; previews has the same length. For example, previews [p0, p1] and
        // fulls [f0, f1] become (p0, f0), (p1, f1).
        for (int i = 0; i < fulls.size(); i++)
            images.add(new Pair<>(previews.get(i), fulls.get(i)));

        ViewPager pager = rootView.findViewById(R.id.pager);
        pager.setAdapter(new SlidingImageAdapter(getContext(), images));
        // ViewPager clamps a position outside 0..count-1 to the nearest page.
        pager.setCurrentItem(getArguments().getInt(ARG_POSITION));
        return rootView;
    }
}
