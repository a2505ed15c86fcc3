/*
 * Adapts a list of LibraryItem objects to rows of library_list_row_item. Each row shows the item's
 * name and an icon that is visible only for loaded items. getView reuses recycled rows and caches
 * their child views in a ViewHolder stored as the row's tag.
 */
package app.support;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavavex.mediacenter.R;

import java.util.ArrayList;

public class LibraryAdapter extends ArrayAdapter<LibraryItem> {

    private class ViewHolder {
        ImageView icon;
        TextView label;
    }

    public LibraryAdapter(ArrayList<LibraryItem> data, Context context) {
        super(context, R.layout.library_list_row_item, data);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LibraryItem item = getItem(position);

        View rowView;
        LibraryAdapter.ViewHolder viewHolder;

        // A new row is inflated and its views are looked up once; recycled rows get the holder
        // back from their tag.
        if (convertView == null) {
            viewHolder = new LibraryAdapter.ViewHolder();

            rowView = LayoutInflater.from(getContext()).inflate(R.layout.library_list_row_item, parent, false);

            viewHolder.icon = rowView.findViewById(R.id.loaded_icon);
            viewHolder.label = rowView.findViewById(R.id.library_name);
            rowView.setTag(viewHolder);
        } else {
            viewHolder = (LibraryAdapter.ViewHolder) convertView.getTag();
            rowView = convertView;
        }

        viewHolder.label.setText(item.getName());

        if (item.isLoaded()) {
            viewHolder.icon.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the icon's space, so the label sits in the same place in every row.
            viewHolder.icon.setVisibility(View.INVISIBLE);
        }

        return rowView;
    }
}
