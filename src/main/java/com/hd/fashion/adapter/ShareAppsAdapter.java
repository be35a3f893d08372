package com.hd.fashion.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.objects.AppDetails;
import com.hd.fashion.tattoo.name.my.photo.editor.R;

/**
 * Rows of the apps that take a shared image: icon and label. A click hands the row's AppDetails
 * to the listener.
 */
public class ShareAppsAdapter extends BaseListAdapter<AppDetails> {

    /** Gets the chosen app. */
    public interface OnAppClickListener {
        void onAppClick(AppDetails item);
    }

    private OnAppClickListener appClickListener;

    public ShareAppsAdapter() {
        super(R.layout.item_share_app);
    }

    public void setOnItemClickListener(OnAppClickListener listener) {
        this.appClickListener = listener;
    }

    @Override
    protected void bind(View row, AppDetails item, int position) {
        ((ImageView) row.findViewById(R.id.img_app_icon)).setImageDrawable(item.drawable);
        ((TextView) row.findViewById(R.id.txt_app_name)).setText(item.app_name);
        clickable(item, position, row);
    }

    @Override
    protected void onRowClick(int position, View view) {
        if (appClickListener != null) {
            appClickListener.onAppClick((AppDetails) view.getTag());
        }
    }
}
