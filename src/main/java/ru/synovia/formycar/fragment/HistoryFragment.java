/*
 * Keeps a list of looked-up articles in the shared preferences and shows it grouped by day.
 * addHistory builds a record stamped with the current date and time, reads the stored list through
 * getHistory, puts the record at the front and writes the whole list back. onCreateView reads the
 * same list and inserts a header row wherever the date changes, so the newest day comes first.
 * Both sides use one preference key and one serialized list type, so a change to HistoryModel or
 * to the key affects both.
 */
package ru.synovia.formycar.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import ru.synovia.formycar.MainActivity;
import ru.synovia.formycar.R;
import ru.synovia.formycar.adapter.HistoryAdapter;
import ru.synovia.formycar.model.ArticleModel;
import ru.synovia.formycar.model.HistoryModel;
import ru.synovia.formycar.utils.Utils;

/**
 * Past searches grouped by date, newest first. A tap searches that article again.
 */
public class HistoryFragment extends BaseFragment {

    /**
     * Preference key for the whole history, stored as one string produced by Utils.toString.
     */
    private static final String STORAGE_FIELD_HISTORY = "history";

    /**
     * Records an article whose offers were loaded, kept in the preferences like the profile.
     */
    public static void addHistory(Context context, ArticleModel article) {
        Date now = new Date();
        HistoryModel item = new HistoryModel();
        item.brand = article.brand;
        item.number = article.number;
        item.description = article.description;
        // The date text is also the grouping key in onCreateView, so two records of the same day
        // group together only because they format to equal strings.
        item.date = new SimpleDateFormat("d MMMM yyyy").format(now);
        item.time = new SimpleDateFormat("HH:mm").format(now);
        ArrayList<HistoryModel> history = getHistory(context);
        // Inserting at index 0 keeps the list newest first, which the day grouping relies on to
        // put each day's records next to each other.
        history.add(0, item);
        // commit writes synchronously, so a history screen opened right after sees the new record.
        Utils.getSharedPreferencesEditor(context).putString(STORAGE_FIELD_HISTORY, Utils.toString(history)).commit();
    }

    private static ArrayList<HistoryModel> getHistory(Context context) {
        String text = Utils.getSharedPreferences(context).getString(STORAGE_FIELD_HISTORY, null);
        // If nothing is stored yet, or fromString gives null, callers still get an empty list they
        // can add to.
        ArrayList<HistoryModel> history = text == null ? null : (ArrayList<HistoryModel>) Utils.fromString(text);
        return history == null ? new ArrayList<HistoryModel>() : history;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        setTitle("История поиска");

        if (isNoRotated()) {
            return rootView;
        }
        rootView = inflater.inflate(R.layout.fragment_history, container, false);

        // A date row (only the date set) goes before the searches of each day.
        ArrayList<HistoryModel> rows = new ArrayList<>();
        // lastDate starts as null, so the first record always opens a header; after that a header
        // is added only when a record's date differs from the one before. Dates A, A, B give:
        // header A, row, row, header B, row.
        String lastDate = null;
        for (HistoryModel item : getHistory(getContext())) {
            if (!item.date.equals(lastDate)) {
                HistoryModel header = new HistoryModel();
                header.date = item.date;
                rows.add(header);
                lastDate = item.date;
            }
            // Rows are copies without a date, so only header rows carry one.
            HistoryModel row = new HistoryModel();
            row.brand = item.brand;
            row.number = item.number;
            row.description = item.description;
            row.time = item.time;
            rows.add(row);
        }

        RecyclerView recyclerView = rootView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(new HistoryAdapter(rows, getBaseActivity()));
        return rootView;
    }

    @Override
    public void onResume() {
        // Runs on every return to the screen, including when the kept view is reused, so the
        // drawer highlight always matches.
        super.onResume();
        ((MainActivity) getActivity()).selectItemLeftMenu(R.id.history_search_left_menu);
    }
}
