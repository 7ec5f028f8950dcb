/*
 * Shows an article's photos in a three-column grid and lets the user add one. The brand and number
 * come in the arguments and key both the title and the FeedbackArticleApi request. Photos are
 * loaded each time the view is made, whether it is new or reused. A picked image opens
 * SendPhotoFragment on the back stack, so going back rebuilds this view and loads the list again.
 */
package ru.synovia.formycar.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.util.Pair;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import ru.synovia.formycar.R;
import ru.synovia.formycar.adapter.FeedbackArticleImageAdapter;
import ru.synovia.formycar.api.FeedbackArticleApi;
import ru.synovia.formycar.api.ICallBackTApi;
import ru.synovia.formycar.api.RequestException;
import ru.synovia.formycar.model.FeedbackArticleModel;

/**
 * The article's photos, those under moderation included, and the way to add one more: the
 * picked picture goes to SendPhotoFragment.
 */
public class AddPhotoFragment extends BaseFragment {

    /**
     * Argument keys for the article's brand and number.
     */
    private static final String ARG_BRAND = "brand";
    private static final String ARG_NUMBER = "number";

    private String brand;
    private String number;

    /**
     * Brand and number travel in the arguments, so a recreated fragment still knows which article
     * it shows.
     */
    public static AddPhotoFragment newInstance(String brand, String number) {
        AddPhotoFragment fragment = new AddPhotoFragment();
        Bundle args = new Bundle();
        args.putString(ARG_BRAND, brand);
        args.putString(ARG_NUMBER, number);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read in onCreate, before onCreateView needs them for the title and the request.
        brand = getArguments().getString(ARG_BRAND);
        number = getArguments().getString(ARG_NUMBER);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Set before the isNoRotated check, so a reused view still gets its title.
        setTitle(brand + " " + number);

        // A reused view skips the setup below but still reloads the photos.
        if (isNoRotated()) {
            loadPhotos();
            return rootView;
        }
        rootView = inflater.inflate(R.layout.fragment_add_photo, container, false);

        RecyclerView recyclerView = rootView.findViewById(R.id.recycler_view);
        // Three photos per row.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));

        rootView.findViewById(R.id.add_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickImage();
            }
        });

        // Runs after setup, so loadPhotos finds the RecyclerView in the new rootView.
        loadPhotos();
        return rootView;
    }

    /**
     * Asked for each time the view is made, so a photo just sent shows on return.
     */
    private void loadPhotos() {
        // Taken from rootView when the call is made; the callback later uses this same view.
        final RecyclerView recyclerView = rootView.findViewById(R.id.recycler_view);
        new FeedbackArticleApi(getContext()).request(brand, number, new ICallBackTApi<FeedbackArticleModel>() {
            @Override
            public void onComplete(FeedbackArticleModel data) {
                // When the response arrives after the fragment has left its activity, getContext
                // is null and the result is dropped.
                if (getContext() == null) return;
                // Photos under moderation have no preview.
                List<Pair<String, String>> images = new ArrayList<>();
                // Approved photos come first and keep both preview and full URLs; moderated ones
                // follow after them.
                if (data.images != null)
                    for (FeedbackArticleModel.ImagesModel image : data.images)
                        images.add(new Pair<>(image.preview, image.full));
                if (data.imagesMod != null)
                    for (String image : data.imagesMod)
                        images.add(new Pair<>("", image));
                // A new adapter is set on each load, so the grid shows only the latest list.
                recyclerView.setAdapter(new FeedbackArticleImageAdapter(getBaseActivity(), Glide.with(AddPhotoFragment.this), images));
            }

            // A failed load leaves the grid as it was.
            @Override
            public void onException(RequestException e) {
            }
        });
    }

    @Override
    protected void onImagePicked(String path) {
        // Added to the back stack under the send-photo layout id, so back returns here and
        // onCreateView runs loadPhotos again.
        getBaseActivity().newFragment(SendPhotoFragment.newInstance(brand, number, path), R.layout.fragment_send_photo, true);
    }
}
