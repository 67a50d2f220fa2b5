/*
 * Adapts a list of RowItems for a list view, showing each title with a favorite icon. Items can be
 * filtered by a case-insensitive substring of the title, and the list can be indexed by each
 * title's first letter. The constructor and publishResults both build a map from first letter to
 * first row and a sorted label array, which getSections, getPositionForSection and
 * getSectionForPosition read. Filtering always starts from allItems, and publishResults replaces
 * visibleItems and the adapter's contents with the matches.
 */
package app.life;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.tortanor.gameoflife.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class SectionedItemAdapter extends ArrayAdapter<RowItem> implements SectionIndexer {
    public Context context;
    /**
     * A separate copy of the full list, so clearing and re-adding adapter contents while filtering
     * never shrinks the set later filters search.
     */
    public List<RowItem> allItems;
    /**
     * The rows currently shown; getView and the section index read positions from this list.
     */
    public List<RowItem> visibleItems;
    /**
     * Maps each first letter to the lowest row whose title starts with it.
     */
    public HashMap<String, Integer> sectionIndexMap;
    public String[] sectionLabels;
    public Filter itemFilter;

    // class constructor
    public SectionedItemAdapter(Context context, List<RowItem> items) {
        // Titles are assumed non-empty, since substring(0, 1) throws on an empty title.
        super(context, R.layout.row, items);

        this.context = context;
        visibleItems = new LinkedList<RowItem>(items);
        allItems = new LinkedList<RowItem>(items);

        sectionIndexMap = new HashMap<String, Integer>();
        // Walking from the end means the last put for a letter comes from its earliest row: titles
        // Acorn, Aircraft, Beacon give A to 0 and B to 2.
        for (int row = visibleItems.size() - 1; row >= 0; row--) {
            String title = visibleItems.get(row).title;
            String letter = title.substring(0, 1);
            sectionIndexMap.put(letter, row);
        }

        Set<String> sectionKeys = sectionIndexMap.keySet();
        ArrayList<String> keys = new ArrayList<String>(sectionKeys);
        // Sorted labels define the section order; section i is sectionLabels[i].
        Collections.sort(keys);
        sectionLabels = keys.toArray(new String[keys.size()]);
    }

    // shows the item's title and favorite state
    public View getView(int position, View row, ViewGroup parent) {
        // A new row view is inflated for every call.
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View listItemView = inflater.inflate(R.layout.row, parent, false);
        TextView labelView = (TextView)listItemView.findViewById(R.id.textList);
        ImageButton favoriteIconView = (ImageButton)listItemView.findViewById(R.id.buttonFavorite);

        labelView.setText(visibleItems.get(position).title);
        // Only favorite == 1 shows the filled icon; any other value shows the outline.
        favoriteIconView.setImageResource(visibleItems.get(position).favorite == 1 ? R.drawable.favorite : R.drawable.favoriteborder);

        return listItemView;
    }

    @Override
    public Filter getFilter() {
        // Created once and reused for every later call.
        if (itemFilter == null) {
            itemFilter = new ItemFilter();
        }
        return itemFilter;
    }

    public int getPositionForSection(int section) {
        // The section must be a valid index into sectionLabels; the map lookup then gives that
        // letter's first row.
        return sectionIndexMap.get(sectionLabels[section]);
    }

    public int getSectionForPosition(int position) {
        // Scans from the last label down and returns the first section that starts at or before
        // the position. With A at 0 and B at 2, position 3 gives 1 and position 1 gives 0.
        for (int i = sectionLabels.length - 1; i >= 0; i--) {
            if (position >= sectionIndexMap.get(sectionLabels[i])) {
                return i;
            }
        }
        return 0;
    }

    public Object[] getSections() {
        return sectionLabels;
    }

    // filtering class overrides
    public class ItemFilter extends Filter {
        @Override
        public FilterResults performFiltering(CharSequence constraint) {

            FilterResults results = new FilterResults();

            // Both the constraint and titles are lower-cased, so matching ignores case.
            String filter = constraint.toString().toLowerCase();

            // An empty constraint restores every item.
            if (filter == null || filter.length() == 0) {
                LinkedList<RowItem> filteredItems = new LinkedList<RowItem>(allItems);
                results.values = filteredItems;
                results.count = filteredItems.size();
            } else {
                LinkedList<RowItem> sourceItems = new LinkedList<RowItem>(allItems);
                LinkedList<RowItem> filteredItems = new LinkedList<RowItem>();
                RowItem item;

                for (int i = 0, l = sourceItems.size(); i < l; i++) {
                    item = sourceItems.get(i);
                    if (item.title.toLowerCase().contains(filter)) {
                        filteredItems.add(item);
                    }
                }

                results.values = filteredItems;
                results.count = filteredItems.size();
            }

            return results;
        }

        @SuppressWarnings("unchecked")
        public void publishResults(CharSequence constraint, FilterResults results) {
            int l;

            // Filter runs performFiltering on a worker thread and this method on the UI thread, so
            // visibleItems is replaced only here.
            visibleItems = (LinkedList<RowItem>) results.values;

            // The adapter's own contents are cleared and refilled so its count and items match
            // visibleItems.
            clear();

            if (visibleItems != null) {
                l = visibleItems.size();
            } else {
                l = 0;
            }

            for (int i = 0; i < l; i++) {
                RowItem item = visibleItems.get(i);
                add(item);
            }

            // The section index is rebuilt the same way as in the constructor, so letters refer to
            // rows of the filtered list.
            sectionIndexMap = new HashMap<String, Integer>();
            for (int row = l - 1; row >= 0; row--) {

                String title = visibleItems.get(row).title;
                String letter = title.substring(0, 1);
                sectionIndexMap.put(letter, row);
            }

            Set<String> sectionKeys = sectionIndexMap.keySet();
            ArrayList<String> keys = new ArrayList<String>(sectionKeys);
            Collections.sort(keys);
            sectionLabels = keys.toArray(new String[keys.size()]);

        }

    }
}
