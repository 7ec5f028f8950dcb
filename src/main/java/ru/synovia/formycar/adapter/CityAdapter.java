/*
 * Lists cities by name and highlights the one whose name equals the city saved in shared
 * preferences. Each row's TextView carries its City object as a tag, so the caller's click
 * listener can read from the clicked view which city was picked.
 */
package ru.synovia.formycar.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.synovia.formycar.R;
import ru.synovia.formycar.fragment.CityFragment;
import ru.synovia.formycar.utils.Utils;

public class CityAdapter extends RecyclerView.Adapter<CityAdapter.CityViewHolder> {

    /**
     * Kept by reference; the caller owns this list.
     */
    List<CityFragment.City> cities;
    private final View.OnClickListener clickListener;

    public CityAdapter(List<CityFragment.City> cities, View.OnClickListener onClickListener){
        this.cities = cities;
        this.clickListener = onClickListener;
    }

    @Override
    public int getItemCount() {
        return cities.size();
    }

    @NonNull
    @Override
    public CityViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_city, parent, false);
        return new CityViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull CityViewHolder holder, final int position) {
        holder.city.setText(cities.get(position).name);
        // The tag is what the caller's listener receives with the clicked view, so it must be set
        // on every bind.
        holder.city.setTag(cities.get(position));
        // Preferences are read on every bind, so the highlight follows whatever value is stored at
        // the moment the row is bound.
        String cityOld = Utils.getSharedPreferences(holder.city.getContext()).getString(Utils.STORAGE_FIELD_CITY, "");
        // Both branches set a colour because holders are reused: a translucent dark overlay for
        // the saved city and a fully transparent one for the others.
        if(cities.get(position).name.equals(cityOld)) holder.city.setBackgroundColor(Color.parseColor("#1d000000"));
        else holder.city.setBackgroundColor(Color.parseColor("#00ffffff"));
        holder.city.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // notifyDataSetChanged only schedules the rebind, so the rows are redrawn after
                // the caller's listener has run and can show a city it has just saved.
                notifyDataSetChanged();
                clickListener.onClick(v);
            }
        });
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    public static class CityViewHolder extends RecyclerView.ViewHolder {
        TextView city;

        CityViewHolder(View view) {
            super(view);
            city = view.findViewById(R.id.city);
        }
    }
}
