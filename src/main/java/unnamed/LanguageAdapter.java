/*
 * Binds the names array and the flags TypedArray to rows by position and tracks one selected row.
 * The constructor finds that row from the saved code. A tap updates selection and preference
 * together and rebinds, so only one row stays grey. names, flags and R.array.languagecodes must
 * share the same order and length, because all three use the same position. ChoiceHelper.init
 * reads the saved key to apply the language.
 */
package unnamed;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalvono.android.R;

import java.util.Arrays;

/**
 * A row per language with its flag and name. A tap marks the row and saves the language's code
 * (R.array.languagecodes, in the order of the names) under "languageToLoad".
 */
public class LanguageAdapter extends RecyclerView.Adapter<LanguageAdapter.Holder> {

    public String[] names;
    public TypedArray flags;
    public Context context;
    public String[] codes;
    public int selected;

    public LanguageAdapter(String[] names, TypedArray flags, Context context) {
        this.names = names;
        this.flags = flags;
        this.context = context;
        // Codes are looked up by row position in onClick, so this array must line up with names.
        codes = context.getResources().getStringArray(R.array.languagecodes);
        String saved = PreferenceManager.getDefaultSharedPreferences(context).getString("languageToLoad", "en");
        // -1 when the saved code is not in the list, and then no row is highlighted.
        selected = Arrays.asList(codes).indexOf(saved);
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.language_row, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        // A missing flag entry gives resource id 0.
        holder.flag.setImageResource(flags.getResourceId(position, 0));
        holder.name.setText(names[position]);
        // Every row resets its background, because recycled rows would otherwise keep an old
        // highlight.
        holder.itemView.setBackgroundColor(position == selected ? Color.LTGRAY : Color.TRANSPARENT);
    }

    @Override
    public int getItemCount() {
        return names.length;
    }

    public class Holder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public ImageView flag;
        public TextView name;

        public Holder(View itemView) {
            super(itemView);
            flag = itemView.findViewById(R.id.lang_flag);
            name = itemView.findViewById(R.id.lang_name);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Uses the holder's current position, so the row tapped now is the one chosen even
            // after items shift.
            selected = getAdapterPosition();
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putString("languageToLoad", codes[selected]).apply();
            // Rebinding all rows clears the old highlight and draws the new one.
            notifyDataSetChanged();
        }
    }
}
