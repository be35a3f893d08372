package com.hd.fashion.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.objects.ShayariData;
import com.hd.fashion.tattoo.name.my.photo.editor.R;
import com.hd.fashion.util.AppUtils;

/**
 * Rows of shayari: the text (HTML) in the shayari typeface, the favourite state, and the share,
 * edit and copy buttons. The row and each button carry the ShayariData as their tag.
 */
public class ShayariListAdapter extends BaseListAdapter<ShayariData> {

    /** Rows per server page. */
    private static final int PAGE_SIZE = 20;

    /** The shayari typeface, the same as the detail screen's. */
    private final Typeface typeface;

    public ShayariListAdapter(Context context) {
        super(R.layout.item_shayari);
        this.typeface = AppUtils.getTypeface(context);
    }

    public void setOnItemActionListener(OnItemClickListener listener) {
        setOnItemClickListener(listener);
    }

    /** The next page to request, counted from 1: 0 rows held give 1, 20 give 2. */
    public int getPageIndex() {
        return items.size() / PAGE_SIZE + 1;
    }

    @Override
    protected void bind(View row, ShayariData item, int position) {
        TextView text = row.findViewById(R.id.txt_shayari);
        text.setTypeface(typeface);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            text.setText(Html.fromHtml(item.title, Html.FROM_HTML_MODE_LEGACY));
        } else {
            text.setText(Html.fromHtml(item.title));
        }
        ImageView favourite = row.findViewById(R.id.img_favourite);
        favourite.setImageResource(item.is_favourite
                ? R.drawable.icon_ideas_favourites_active : R.drawable.icon_ideas_favourites);
        clickable(item, position, row, row.findViewById(R.id.img_share), row.findViewById(R.id.img_share_whatup),
                row.findViewById(R.id.img_edit_shayari), favourite, row.findViewById(R.id.img_copy_to_clipboard));
    }
}
