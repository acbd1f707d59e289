/*
 * Shows a list of categories, one row per CategoryObject, and marks the one matching DataManager's
 * current category. Each row's label comes from the language id that DataManager reports. The
 * active row is drawn fully opaque and bold, and every other row is dimmed and in normal weight.
 * Tapping a row passes its category and position to the MenuItemListener given to the constructor.
 * positionOfActiveElement scans the same list to find where the current category sits.
 */
package com.torlazo.fmworldapp.adapters;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.torlazo.fmworldapp.R;
import com.torlazo.fmworldapp.interfaces.MenuItemListener;
import com.torlazo.fmworldapp.manager.DataManager;
import com.torlazo.fmworldapp.objects.api.CategoryObject;

import java.util.ArrayList;

public class CategoriesMenuAdapter extends RecyclerView.Adapter<CategoriesMenuAdapter.ViewHolder> {

    /**
     * The adapter keeps the caller's list, not a copy, so changes the caller makes show up on the
     * next bind or notify.
     */
    ArrayList<CategoryObject> categories;

    MenuItemListener callback;

    public CategoriesMenuAdapter(ArrayList<CategoryObject> categories, MenuItemListener callback) {
        this.categories = categories;
        this.callback = callback;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.cell_bottom_menu, parent, false);
        TextView category = v.findViewById(R.id.title_category);

        return new ViewHolder(v, category);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The dark-theme accent color is set before the null check, so even a null entry gets it.
        if (DataManager.getInstance().isDarkThemeActive()) {
            holder.category.setTextColor(holder.layout.getContext().getResources().getColor(R.color.colorAccent));
        }

        // A null entry is skipped after the color step, so its row keeps whatever text and
        // listener it was last bound with.
        if (categories.get(position) == null) return;

        CategoryObject category = categories.get(position);

        // Language id 1 picks getIt, 2 getEn, 3 getFr and 4 getEs; any other id falls back to
        // getName.
        int langId = DataManager.getInstance().getCurrentLanguage().getId();
        switch (langId) {
            case 1:
                holder.category.setText(category.getIt());
                break;

            case 2:
                holder.category.setText(category.getEn());
                break;

            case 3:
                holder.category.setText(category.getFr());
                break;

            case 4:
                holder.category.setText(category.getEs());
                break;

                default:
                    holder.category.setText(category.getName());
        }

        // Both branches set alpha and typeface, because recycled rows must be reset either way.
        // The bold branch keeps the current font family, while passing null restores the default
        // font.
        if (category.getId().equals(DataManager.getInstance().getCurrentCategory().getId())) {
            holder.layout.setAlpha(1.0f);
            holder.category.setTypeface(holder.category.getTypeface(), Typeface.BOLD);
        } else {
            holder.layout.setAlpha(0.6f);
            holder.category.setTypeface(null, Typeface.NORMAL);
        }

        holder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is captured when the row is bound, not looked up when it is tapped.
                callback.onItemClicked(category, position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    /**
     * This is a linear scan by id. If nothing matches it returns categories.size(), which is not a
     * valid index; for example, 5 categories with none active gives 5.
     */
    public int positionOfActiveElement(){
        int index = 0;
        for (CategoryObject category : categories) {
            if (category.getId().equals(DataManager.getInstance().getCurrentCategory().getId())) {
                return index;
            }
            index++;
        }
        return index;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public View layout;
        public TextView category;

        public ViewHolder(@NonNull View itemView, TextView category) {
            super(itemView);
            this.layout = itemView;
            this.category = category;
        }
    }
}
