/*
 * Supplies the rows of a list of share targets. Each ShareItem carries either a ready icon and
 * title or resource ids. The first time a row is shown, getView loads any missing icon or title
 * from those ids and stores them back in the item. Every icon is tinted with one color filter
 * chosen in the constructor from the night-mode setting: white in night mode, black otherwise.
 */
package com.zenvira.playapod.view.dialogs;

import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zenvira.playapod.R;
import com.zenvira.playapod.utils.ThemeUtils;

import java.util.ArrayList;
import java.util.List;

public class ShareAdapter extends BaseAdapter {

    public static final String TAG = "ShareAdapter";

    public static class ShareItem {

        /**
         * Resource ids use 0 for none; getView loads an id only when the matching direct value is
         * missing.
         */
        private Drawable icon = null;
        private int iconRes = 0;
        private String title = "";
        private int titleRes = 0;

        public ShareItem(Drawable icon, String label) {
            this.icon = icon;
            this.title = label;
            if (title == null) {
                title = "";
            }
        }

        /**
         * Leaves the title empty and the icon null until getView resolves these ids.
         */
        public ShareItem(int icon, int label) {
            this.iconRes = icon;
            this.titleRes = label;
        }

        public Drawable icon()
        {
            return this.icon;
        }

        public String title()
        {
            return this.title;
        }
    }

    private final Context _context;
    private List<ShareItem> _items;
    private ColorFilter _iconFilter;

    public ShareAdapter(Context context, List<ShareItem> items)
    {
        _context = context;
        if (context == null) {
            throw new IllegalArgumentException("Context must not be null.");
        }

        _items = items;
        // A null list becomes an empty one, so getCount returns 0 instead of throwing.
        if (_items == null) {
            _items = new ArrayList<>();
        }

        int filterColor = ThemeUtils.isNightModeEnabled(context) ?
                Color.WHITE : Color.BLACK;
        // SRC_ATOP keeps each icon's alpha shape and paints it in the single filter color.
        _iconFilter = new PorterDuffColorFilter(filterColor, PorterDuff.Mode.SRC_ATOP);
    }

    @Override
    public int getCount() {
        return _items.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they change when the list order changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View convert = convertView;
        // Inflates a row only when there is no recycled view to reuse.
        if (convert == null) {
            convert = LayoutInflater.from(_context).inflate(R.layout.view_share, parent, false);
        }

        // getItem returns null for a position outside the list, so this relies on the list view
        // asking only for positions below getCount.
        ShareItem info = getItem(position);
        // The loaded title and icon are written into the item, so each resource is fetched once
        // per item. A title or icon already given directly is never replaced.
        if ((info.title == null || info.title.length() == 0) && info.titleRes != 0) {
            info.title = _context.getString(info.titleRes);
        }

        if (info.icon == null && info.iconRes != 0) {
            info.icon = ContextCompat.getDrawable(_context, info.iconRes);
        }

        TextView textView = convert.findViewById(R.id.tv_share_title);
        textView.setText(info.title());

        ImageView imageView = convert.findViewById(R.id.iv_share_icon);
        imageView.setImageDrawable(info.icon());
        // All rows share the same filter object chosen in the constructor.
        imageView.setColorFilter(_iconFilter);
        return convert;
    }

    @Override
    public ShareItem getItem(int i) {
        if (i >= 0 && i < _items.size()) {
            return _items.get(i);
        }
        return null;
    }
}
