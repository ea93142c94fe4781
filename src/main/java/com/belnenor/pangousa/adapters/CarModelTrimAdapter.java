/*
 * Lists CarQuery entries by trim and filters them by case-insensitive substring while the user
 * types. The list passed to the constructor backs the adapter, so clear and addAll in
 * publishResults rewrite it and getView reads filtered rows from it. A shallow copy taken up front
 * holds the full set that every filter pass scans, so a shorter query can restore rows removed
 * earlier.
 */
package com.belnenor.pangousa.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.belnenor.pangousa.R;
import com.belnenor.pangousa.model.CarQuery;
import com.belnenor.pangousa.utils.BelnenorLogCat;

import java.util.ArrayList;

public class CarModelTrimAdapter extends ArrayAdapter<CarQuery> {

    private ArrayList<CarQuery> items, itemsAll, suggestions;

    private int viewResourceId;

    public CarModelTrimAdapter(Context context, int viewResourceId, ArrayList<CarQuery> items) {
        super(context, viewResourceId, items);
        this.items = items;
        // Taken before any filtering; adding to or removing from the backing list later does not
        // change it.
        this.itemsAll = (ArrayList<CarQuery>) items.clone();
        this.suggestions = new ArrayList<CarQuery>();
        this.viewResourceId = viewResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        if (view == null) {
            LayoutInflater inflater =
                    (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(viewResourceId, null);
        }

        CarQuery item = items.get(position);

        if (item != null) {
            TextView chit = (TextView) view.findViewById(R.id.textItem);

            if (chit != null) {
                chit.setText(String.valueOf(item.getModel_trim()));
            }

        }
        return view;
    }

    @Override
    public Filter getFilter() {
        return nameFilter;
    }

    Filter nameFilter = new Filter() {
        @Override
        public String convertResultToString(Object resultValue) {
            // Text placed in the input when a suggestion is picked: the trim value, not the
            // object's toString.
            String str = ((CarQuery) (resultValue)).getModel_trim();
            return str;
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Called on a worker thread; a null constraint gives an empty result with count 0.
            // Example: "LX" becomes "lx" and matches "EX-L" only if it contains "lx", so "LX
            // Sedan" matches and "EX-L" does not.
            if (constraint != null) {
                String filterPattern = constraint.toString().toLowerCase();

                // A new local list for each pass, shadowing the field, so earlier results are left
                // as they were.
                ArrayList<CarQuery> suggestions = new ArrayList<CarQuery>();
                for (CarQuery item : itemsAll) {
                    if (item.getModel_trim().toLowerCase().contains(filterPattern)) {
                        suggestions.add(item);
                    }
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = suggestions;
                filterResults.count = suggestions.size();
                return filterResults;
            } else {
                return new FilterResults();
            }
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            try {
                ArrayList<CarQuery> filteredList = (ArrayList<CarQuery>) results.values;
                // Only a non-empty result replaces the rows; when nothing matches, the last shown
                // rows stay.
                if (results != null && results.count > 0) {
                    clear();
                    addAll(filteredList);
                    notifyDataSetChanged();
                }
            } catch (Exception ex) {
                BelnenorLogCat.v("Pango", ex.toString());
            }
        }
    };

}
