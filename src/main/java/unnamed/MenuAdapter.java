/*
 * Fills or reuses a row per MenuEntry, setting the icon resource and title text from the entry at
 * that position.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvono.android.R;

import java.util.List;

/**
 * Rows of the top-right popup menu: icon and title.
 */
public class MenuAdapter extends ArrayAdapter<MenuEntry> {

    public MenuAdapter(Context context, List<MenuEntry> entries) {
        super(context, R.layout.menu_row, entries);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused and only its icon and title are set again, so every field that
        // differs between entries must be set below.
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(R.layout.menu_row, parent, false);
        }
        // The entry comes from the list given to the constructor, by position.
        MenuEntry entry = getItem(position);
        ((ImageView) row.findViewById(R.id.menu_icon)).setImageResource(entry.iconRes);
        ((TextView) row.findViewById(R.id.menu_title)).setText(entry.title);
        return row;
    }
}
