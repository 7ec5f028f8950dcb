/*
 * Shows the chat for one order: a header with the order's market name, number and date, a message
 * list, and a send button. The order arrives serialized in the fragment arguments through
 * newInstance and is read in onCreate before any view is built. onCreateView wires the list and
 * adapter and loads the history once. While the fragment is resumed, a timer reloads the history
 * every ten seconds, and onPause cancels it. A sent message is appended locally as soon as the
 * server accepts it, without waiting for the next reload.
 */
package ru.synovia.formycar.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import ru.synovia.formycar.R;
import ru.synovia.formycar.adapter.ChatAdapter;
import ru.synovia.formycar.api.ChatListApi;
import ru.synovia.formycar.api.ICallBackTApi;
import ru.synovia.formycar.api.RequestException;
import ru.synovia.formycar.api.cart.SendChatApi;
import ru.synovia.formycar.model.ChatModel;
import ru.synovia.formycar.model.OrderModel;
import ru.synovia.formycar.utils.Utils;

public class ChatFragment extends BaseFragment {

    private static final String ORDER_MODEL = "orderModel";

    private OrderModel orderModel;
    private RecyclerView recyclerView;
    private ChatAdapter adapter;
    private Timer timer;

    public static ChatFragment newInstance(OrderModel orderModel) {
        ChatFragment fragment = new ChatFragment();
        Bundle args = new Bundle();
        args.putSerializable(ORDER_MODEL, orderModel);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // The fragment should be created through newInstance, because onCreateView reads
            // orderModel's fields without a null check.
            orderModel = (OrderModel) getArguments().getSerializable(ORDER_MODEL);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setTitle(null);
        // When isNoRotated returns true, the existing rootView is returned as is, so the listener,
        // adapter and first load below are not set up again.
        if (isNoRotated()) return rootView;

        rootView = inflater.inflate(R.layout.fragment_chat, container, false);

        ((TextView) rootView.findViewById(R.id.market_name)).setText(orderModel.marketName);
        ((TextView) rootView.findViewById(R.id.order_id)).setText("№ " + orderModel.id);
        ((TextView) rootView.findViewById(R.id.date)).setText(new SimpleDateFormat("dd MMMM yyyy HH:mm").format(orderModel.datetime));

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_chat);
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        rootView.findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button stays disabled while the request is pending so a second tap cannot
                // send the same text again. The empty-text path, onComplete and onException each
                // re-enable it.
                rootView.findViewById(R.id.btn_send).setEnabled(false);
                Utils.hideKeyboard(getActivity());
                final EditText message = (EditText) rootView.findViewById(R.id.etxt_massage);
                // Text made only of whitespace counts as empty. The text actually sent is taken
                // untrimmed.
                if (message.getText().toString().trim().length() == 0) {
                    rootView.findViewById(R.id.btn_send).setEnabled(true);
                    Toast.makeText(getContext(), "Введите текст сообщения", Toast.LENGTH_SHORT).show();
                    return;
                }

                final String text = message.getText().toString();
                new SendChatApi(getContext()).request(orderModel.id, orderModel.resellerId, text, new ICallBackTApi<String>() {
                    @Override
                    public void onComplete(String response) {
                        rootView.findViewById(R.id.btn_send).setEnabled(true);

                        ChatModel chatModel = new ChatModel();
                        chatModel.time = new Date();
                        // The text sent, not what the field holds now: typing may go on while
                        // the request is pending.
                        chatModel.message = text;
                        // A user id must already be stored, because Integer.valueOf on the empty
                        // default throws NumberFormatException.
                        chatModel.userId = Integer.valueOf(Utils.getSharedPreferences(getContext())
                                .getString(Utils.STORAGE_FIELD_USERID, ""));

                        // The field is cleared only if it still holds the text sent, so an
                        // edit made meanwhile is kept.
                        if (message.getText().toString().equals(text))
                            message.setText("");
                        adapter.addItem(chatModel);
                        adapter.notifyDataSetChanged();
                        // After the append the new message is the last item, at index count - 1,
                        // so the list scrolls to it.
                        recyclerView.scrollToPosition(adapter.getItemCount() - 1);
                    }

                    @Override
                    public void onException(RequestException e) {
                        rootView.findViewById(R.id.btn_send).setEnabled(true);
                        Toast.makeText(getContext(), "Ошибка отправки сообщения", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });

        adapter = new ChatAdapter(getContext());
        recyclerView.setAdapter(adapter);
        updateChat(true);

        return rootView;
    }

    /**
     * Fetches the order's full message list. The adapter takes the list only if it is longer than
     * what is shown, so a reload never drops messages already on screen.
     */
    private void updateChat(final boolean isNeedScrollToLast) {
        new ChatListApi(getContext()).request(orderModel.id, new ICallBackTApi<ArrayList<ChatModel>>() {
            @Override
            public void onComplete(ArrayList<ChatModel> response) {
                // The response is reversed so the oldest message is first and the newest is at the
                // bottom, where locally sent messages are also appended.
                Collections.reverse(response);
                // For example, if 4 items are shown and the server returns 5, the data is replaced
                // and the list scrolls to index 4. A response of 4 or fewer leaves the list
                // unchanged.
                if (adapter.getData().size() < response.size()) {
                    adapter.setData(response);
                    recyclerView.scrollToPosition(response.size() - 1);
                    adapter.notifyDataSetChanged();
                }

                // On the first load the list is scrolled to the end even when the data was not
                // replaced.
                if (isNeedScrollToLast) recyclerView.scrollToPosition(response.size() - 1);
            }

            @Override
            public void onException(RequestException e) {
                // A failed load only hides the progress layout. The shown list is kept, and the
                // next timer tick tries again.
                setProgressLayout(false);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // ADJUST_RESIZE lets the window shrink above the keyboard while the chat is visible.
        // onPause puts ADJUST_PAN back.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        timer = new Timer();
        // The first reload runs 10 000 ms after resume and then every 10 000 ms. The task runs on
        // the Timer's own thread, not the main thread.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                updateChat(false);
            }
        }, 10 * 1000, 10 * 1000);
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // A new Timer is created on each resume, so the old one is cancelled and dropped here to
        // stop its further runs.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
