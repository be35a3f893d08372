/*
 * Shows the shayari categories as a two-column grid, built from the JSON text stored under the key
 * "meta_data", with a favourites entry placed first. loadCategories parses that text into
 * MetaDataCategory and fills the categories list before the views exist. updateEmptyView then
 * hands the list to the adapter and shows the empty message when nothing was found. Tapping a cell
 * passes its id to ShayariActivity.openCategory, and "-999" is the id ShayariListFragment treats
 * as favourites.
 */
package com.hd.fashion.shayari;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.objects.MetaDataCategory;
import com.android.objects.ShayariCategoryData;
import com.hd.fashion.ShayariActivity;
import com.hd.fashion.adapter.ShayariCategoryAdapter;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.hd.fashion.tattoo.name.my.photo.editor.R;
import com.hd.fashion.util.AppUtils;
import com.hd.fashion.util.Logger;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class ShayariSubCategoryFragment extends Fragment {

    private TextView emptyView;
    private RecyclerView recyclerView;
    private String logTag = ShayariSubCategoryFragment.class.getSimpleName();
    private ShayariCategoryAdapter adapter;
    private String responseBody;
    private Type responseType;
    private MetaDataCategory metaData;
    /**
     * Rebuilt by loadCategories for each new view and cleared in onDestroyView.
     */
    private ArrayList<ShayariCategoryData> categories = new ArrayList<>();

    private void updateEmptyView() {
        if (categories != null && categories.size() > 0) {
            if (emptyView.getVisibility() == View.VISIBLE) {
                emptyView.setVisibility(View.GONE);
            }
        } else {
            if (emptyView.getVisibility() == View.GONE) {
                emptyView.setVisibility(View.VISIBLE);
            }
        }
        adapter.setData(categories);
    }

    /**
     * When no text is stored under "meta_data", nothing is added, not even the favourites entry,
     * and the grid shows its empty view. A parse error from Gson is not caught here.
     */
    private void loadCategories() {
        categories.clear();
        responseBody = AppUtils.getString(getActivity(), "meta_data", "");
        if (responseBody != null && responseBody.length() > 0) {
            Logger.logDebug(logTag, "response:" + responseBody);
            responseType = new TypeToken<MetaDataCategory>() {
            }.getType();
            metaData = new Gson().fromJson(responseBody, responseType);

            if (metaData != null && metaData.shayari_sub_categoryDatas != null && !metaData.shayari_sub_categoryDatas.isEmpty()) {
                Logger.logDebug(logTag, "shayari_sub_categoryDatas:" + metaData.shayari_sub_categoryDatas.size());
                categories.addAll(metaData.shayari_sub_categoryDatas);
            }

            // favourites pseudo-category always comes first
            ShayariCategoryData favouriteData = new ShayariCategoryData();
            favouriteData.id = "-999";
            favouriteData.name = getString(R.string.title_favourite_shayari);
            categories.add(0, favouriteData);
        }
    }

    @Override
    public void onDestroyView() {
        try {
            responseBody = null;
            responseType = null;
            metaData = null;
            categories.clear();
            adapter.clear();
            recyclerView.removeAllViewsInLayout();
            recyclerView.setAdapter(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_shayari_sub_category, container, false);

        // Only fills the list; the adapter does not exist yet, so updateEmptyView passes the list
        // on later.
        loadCategories();

        emptyView = v.findViewById(R.id.imgNoMedia);
        emptyView.setVisibility(View.GONE);

        recyclerView = v.findViewById(R.id.list_category);
        // The grid has two columns.
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        adapter = new ShayariCategoryAdapter(getActivity());
        recyclerView.setAdapter(adapter);

        // Each cell's tag is its ShayariCategoryData, and a cell without one is ignored.
        adapter.setOnItemActionListener((pos, view) -> {
            ShayariCategoryData shayariCategoryData = (ShayariCategoryData) view.getTag();
            if (shayariCategoryData != null) {
                if (getActivity() instanceof ShayariActivity) {
                    ShayariActivity activity = (ShayariActivity) getActivity();
                    if (activity != null) {
                        activity.openCategory(shayariCategoryData.id);
                    }
                }
            }
        });

        // Must run after emptyView and the adapter are set, since it writes to both.
        updateEmptyView();
        return v;
    }

    public static String getFragmentTag() {
        return "ShayariSubCategoryFragment";
    }
}
