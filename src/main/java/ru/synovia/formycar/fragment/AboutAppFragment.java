/*
 * Shows the app version and a feedback form where the user types a message and an email and
 * attaches pictures. Pictures are picked through pickImage and arrive in onImagePicked, which adds
 * them to the adapter. Sending passes the text, the email and the adapter's image list to
 * FeedbackApi. Success clears the text and the images, and failure shows the error in a toast.
 */
package ru.synovia.formycar.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ru.synovia.formycar.MainActivity;
import ru.synovia.formycar.R;
import ru.synovia.formycar.adapter.ImagesAdapter;
import ru.synovia.formycar.api.FeedbackApi;
import ru.synovia.formycar.api.ICallBackTApi;
import ru.synovia.formycar.api.RequestException;
import ru.synovia.formycar.utils.Utils;

/**
 * The app's version and a feedback form with screenshots.
 */
public class AboutAppFragment extends BaseFragment {

    /**
     * Holds the picked image paths, which are sent with the feedback.
     */
    private ImagesAdapter imagesAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        setTitle("О приложении");

        // When isNoRotated is true the view built earlier is returned, so the adapter and
        // listeners below are not created a second time.
        if (isNoRotated()) {
            return rootView;
        }
        rootView = inflater.inflate(R.layout.fragment_about_app, container, false);

        ((TextView) rootView.findViewById(R.id.version)).setText("Версия " + Utils.getVersionApp(getActivity()));

        // The click listener handed to the adapter starts image picking, and the result comes back
        // through onImagePicked.
        imagesAdapter = new ImagesAdapter(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickImage();
            }
        });
        RecyclerView recyclerView = rootView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        recyclerView.setAdapter(imagesAdapter);

        final EditText text = rootView.findViewById(R.id.feedback_text);
        final EditText email = rootView.findViewById(R.id.feedback_email);
        rootView.findViewById(R.id.send_feedback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The progress layout stays on until one of the two callbacks turns it off.
                setProgressLayout(true);
                // The raw ICallBackTApi type is used, so the result arrives as an Object and is
                // not read.
                new FeedbackApi<String>(getContext()).request(text.getText().toString(), email.getText().toString(),
                        imagesAdapter.getImages(), new ICallBackTApi() {
                            @Override
                            public void onComplete(Object data) {
                                setProgressLayout(false);
                                // Only the message text and the images are cleared on success; the
                                // email stays filled for the next message.
                                text.setText("");
                                // Clears the adapter's own list, then notifies it so the strip
                                // empties.
                                imagesAdapter.getImages().clear();
                                imagesAdapter.notifyDataSetChanged();
                                Toast.makeText(getContext(), "Сообщение отправлено", Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onException(RequestException e) {
                                setProgressLayout(false);
                                // The request's error message is shown as it is.
                                Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        });
            }
        });
        return rootView;
    }

    @Override
    protected void onImagePicked(String path) {
        // The adapter is notified in full after each addition.
        imagesAdapter.addImage(path);
        imagesAdapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        // Runs on every resume, including a return from the back stack, so the About item stays
        // selected in the left menu.
        super.onResume();
        ((MainActivity) getActivity()).selectItemLeftMenu(R.id.about_left_menu);
    }
}
