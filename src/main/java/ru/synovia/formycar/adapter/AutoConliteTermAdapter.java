/*
 * Supplies TermItem suggestions for an autocomplete text field by matching the typed text against
 * each item's brand. A copy of the starting list is kept as the source for every filter pass, and
 * the adapter's own shown list is replaced with each pass's matches. getView then draws the brand,
 * the number and an optional description for each match.
 */
package ru.synovia.formycar.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import ru.synovia.formycar.R;
import ru.synovia.formycar.fragment.TermItem;

public class AutoConliteTermAdapter extends ArrayAdapter<TermItem> {
    /**
     * Copy taken at construction. Every filter pass reads from it, so the clear() in
     * publishResults does not shrink the set being searched.
     */
    private List<TermItem> termListFull;

    public AutoConliteTermAdapter(@NonNull Context context, @NonNull List<TermItem> termList) {
        super(context, 0, termList);
        termListFull = new ArrayList<>(termList);
    }

    @Override
    public Filter getFilter() {
        return termFilter;
    }

    private Filter termFilter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            List<TermItem> suggestions = new ArrayList<>();

            // Null or empty input yields every item. Otherwise the input is lower-cased and
            // trimmed and matched as a substring of the lower-cased brand; for example, " bos "
            // matches the brand "Bosch".
            if (constraint== null || constraint.length()==0){
                suggestions.addAll(termListFull);
            } else {
                String filterPattern = constraint.toString().toLowerCase().trim();
                for (TermItem item : termListFull) {
                    if (item.getTerm_brand().toLowerCase().contains(filterPattern)){
                        suggestions.add(item);
                    }
                }
            }
            results.values=suggestions;
            results.count=suggestions.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            clear();
            addAll((List)results.values);
            notifyDataSetChanged();
        }

        @Override
        public CharSequence convertResultToString(Object resultValue) {
            return ((TermItem)resultValue).getTerm_brand();
        }
    };

    @SuppressLint("SetTextI18n")
    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        View view = convertView;
        if(view == null){
            view = LayoutInflater.from(getContext()).inflate(
                    R.layout.item_term, parent, false
            );
        }
        TextView termBrand = view.findViewById(R.id.term_brand);
        TextView termNumber = view.findViewById(R.id.term_number);
        TextView termDescr = view.findViewById(R.id.term_descr);
        TermItem termItem = getItem(position);
        if (termItem!=null) {
            // Bold and underline are applied on every bind. OR-ing the flag keeps any paint flags
            // the view already has.
            termBrand.setTypeface(null, Typeface.BOLD);
            termNumber.setPaintFlags(termNumber.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            // An empty description hides its view. Both branches set visibility because a recycled
            // view may have shown a description before.
            if (termItem.getTerm_descr().equals("")) {
                termBrand.setText(termItem.getTerm_brand());
                termNumber.setText(termItem.getTerm_number());
                termDescr.setVisibility(View.GONE);
            } else {
                termBrand.setText(termItem.getTerm_brand());
                termNumber.setText(termItem.getTerm_number());
                termDescr.setVisibility(View.VISIBLE);
                termDescr.setText(termItem.getTerm_descr());
            }
        }
        return view;
    }
}
