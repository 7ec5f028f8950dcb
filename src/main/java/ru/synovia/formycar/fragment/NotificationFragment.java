/*
 * Shows the user's push notifications as a list that loads more pages while scrolling.
 * onCreateView wires a RecyclerView to a PushAdapter, and the scroll listener and the adapter's
 * reload callback both call loadList. onResume also calls loadList each time the screen resumes.
 * skip and lastDate carry over between pages: skip is the offset of the next request, and lastDate
 * lets a new page drop a repeated leading date row. After each page the empty placeholder is shown
 * or hidden to match the adapter's item count.
 */
package ru.synovia.formycar.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import ru.synovia.formycar.MainActivity;
import ru.synovia.formycar.R;
import ru.synovia.formycar.adapter.PushAdapter;
import ru.synovia.formycar.api.GetPushApi;
import ru.synovia.formycar.api.ICallBackTApi;
import ru.synovia.formycar.api.RequestException;
import ru.synovia.formycar.core.EndlessRecyclerOnScrollListener;
import ru.synovia.formycar.core.InfinityRecycleAdapter;
import ru.synovia.formycar.model.PushModel;

public class NotificationFragment extends BaseFragment {

    private RecyclerView recyclerView;
    private PushAdapter mAdapter;
    /**
     * Offset sent to GetPushApi. It grows by 30 on each successful response, whatever its size, so
     * after two pages it is 60; a failed request leaves it as it was.
     */
    private int skip = 0;
    /**
     * The date of the last day listed, so a page that goes on with that day does not repeat its
     * date row.
     */
    private String lastDate;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        setTitle("Уведомления");

        if (isNoRotated()) { return rootView; }

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_notification, container, false);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);

        // current_page is ignored; the next page is picked by skip alone.
        EndlessRecyclerOnScrollListener scrollListener = new EndlessRecyclerOnScrollListener(linearLayoutManager) {
            @Override
            public void onLoadMore(int current_page) {
                loadList();
            }
        };

        recyclerView.addOnScrollListener(scrollListener);

        // The adapter's reload callback requests the next page the same way scrolling does.
        mAdapter = new PushAdapter(new ArrayList<PushModel>(), getBaseActivity(), new InfinityRecycleAdapter.Reload() {
            @Override
            public void onReload() {
                loadList();
            }
        });
        recyclerView.setAdapter(mAdapter);

        // The progress layout stays on until the first response or failure arrives. That first
        // load is started from onResume, not here.
        setProgressLayout(true);

        return rootView;
    }

    private void loadList() {
        new GetPushApi(getContext()).request(skip, new ICallBackTApi<ArrayList<PushModel>>() {
            @Override
            public void onComplete(ArrayList<PushModel> response) {
                setProgressLayout(false);
                skip += 30;

                // If the page starts with the same date as the last one shown, that first item is
                // dropped. This assumes the item carries a non-null date.
                if (!response.isEmpty() && response.get(0).date.equals(lastDate))
                    response.remove(0);
                // lastDate becomes the last non-null date on this page; items without a date do
                // not change it.
                for (PushModel push : response)
                    if (push.date != null)
                        lastDate = push.date;
                mAdapter.addItems(response);

                // An empty page sets the adapter's server list size to the current item count
                // minus one.
                if (response.size() == 0) {
                    mAdapter.setServerListSize(mAdapter.getItemCount() - 1);
                }

                // The empty placeholder is shown only when the adapter holds no items after this
                // page.
                if (mAdapter.getItemCount() == 0) {
                    rootView.findViewById(R.id.empty).setVisibility(View.VISIBLE);
                } else {
                    rootView.findViewById(R.id.empty).setVisibility(View.GONE);
                }
            }

            @Override
            public void onException(RequestException throwable) {
                setProgressLayout(false);
                Toast.makeText(mActivity, throwable.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The cast requires the host activity to be MainActivity. The loadList call here is what
     * starts the first load after onCreateView.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).selectItemLeftMenu(R.id.notification_left_menu);
        loadList();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.cart, menu);
        updateMenu(menu);
    }
}
