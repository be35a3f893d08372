/*
 * Shows a two-column grid of gallery images in a fragment. The grid starts with a bundled
 * pick-image drawable, followed by the defaultGalleryDatas paths from the JSON stored under
 * "meta_data". Tapping the drawable entry asks MainActivity to check storage permission and pick
 * an image. Tapping any other entry passes its path to onImageSelected. Both cases then call the
 * activity's onBackPressed. The path list is rebuilt on each onCreateView and emptied in
 * onDestroyView.
 */
package com.hd.fashion.tattoos;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.objects.MetaDataCategory;
import com.hd.fashion.MainActivity;
import com.hd.fashion.adapter.GalleryAdapter;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.google.gson.reflect.TypeToken;
import com.hd.fashion.tattoo.name.my.photo.editor.R;
import com.hd.fashion.util.AppUtils;
import com.hd.fashion.util.Logger;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Objects;

public class DefaultGalleryFragment extends Fragment {

    private String TAG = DefaultGalleryFragment.class.getSimpleName();
    private RecyclerView galleryRecyclerView;
    private GalleryAdapter galleryAdapter;
    private ImageLoader imageLoader;
    /**
     * Index 0 always holds the drawable entry added by loadDefaultGalleries.
     */
    private ArrayList<String> galleryPaths;
    private String metaJson;
    private Type responseType;
    private MetaDataCategory metaData;

    public DefaultGalleryFragment() {
        galleryPaths = new ArrayList<String>();
    }

    private void initImageLoader() {
        try {
            imageLoader = ImageLoader.getInstance();
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    private void loadDefaultGalleries() {
        galleryPaths.clear();
        galleryPaths.add("drawable://" + R.drawable.ic_gallery_pick);

        if (AppUtils.getString(Objects.requireNonNull(getActivity()), "meta_data", "").length() != 0) {
            metaJson = AppUtils.getString(Objects.requireNonNull(getActivity()), "meta_data", "");
            if (metaJson != null && metaJson.length() > 0) {
                Logger.debug(TAG, "response:" + metaJson);
                responseType = new TypeToken<MetaDataCategory>() {
                }.getType();
                // A null parse result or a missing or empty defaultGalleryDatas leaves only the
                // drawable entry in the grid.
                metaData = new Gson().fromJson(metaJson, responseType);
                if (metaData != null) {
                    if (metaData.defaultGalleryDatas != null && !metaData.defaultGalleryDatas.isEmpty()) {
                        Logger.debug(TAG, "defaultGalleryDatas ArrayList:" + metaData.defaultGalleryDatas.size());
                        galleryPaths.addAll(metaData.defaultGalleryDatas);
                    }
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        try {
            metaJson = null;
            responseType = null;
            metaData = null;

            galleryPaths.clear();
            galleryAdapter.clearItems();
            galleryRecyclerView.removeAllViewsInLayout();
            galleryRecyclerView.setAdapter(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_default_gallery, container, false);

        initImageLoader();
        loadDefaultGalleries();

        galleryRecyclerView = v.findViewById(R.id.list_default_gallery);
        galleryRecyclerView.setLayoutManager(new GridLayoutManager(Objects.requireNonNull(getActivity()), 2));
        galleryAdapter = new GalleryAdapter(imageLoader);
        galleryRecyclerView.setAdapter(galleryAdapter);
        galleryAdapter.setItems(galleryPaths);
        galleryRecyclerView.setHasFixedSize(true);
        // The whole handler is in a try, so exceptions are logged and the click is dropped, such
        // as the requireNonNull failure when the fragment is detached.
        galleryAdapter.setOnItemClickListener((position, view) -> {
            try {
                String path = (String) view.getTag();
                if (path == null || path.length() == 0) {
                    return;
                }
                // The bundled drawable entry asks the activity to pick an image instead
                if (path.startsWith("drawable://")) {
                    if (Objects.requireNonNull(getActivity()) instanceof MainActivity) {
                        MainActivity mainActivity = (MainActivity) Objects.requireNonNull(getActivity());
                        if (mainActivity != null) {
                            mainActivity.checkStoragePermissionAndPick();
                            Objects.requireNonNull(getActivity()).onBackPressed();
                        }
                    }
                } else {
                    // Every other entry is a metadata path handed to the activity as the chosen
                    // image.
                    if (Objects.requireNonNull(getActivity()) instanceof MainActivity) {
                        MainActivity mainActivity = (MainActivity) Objects.requireNonNull(getActivity());
                        if (mainActivity != null) {
                            mainActivity.onImageSelected(path);
                            Objects.requireNonNull(getActivity()).onBackPressed();
                        }
                    }
                }
            } catch (Exception e) {
                Logger.logException(e);
            }
        });

        ImageView imgCancel = v.findViewById(R.id.img_cancel);
        // The cancel icon closes the screen through the activity's back action, without selecting
        // anything.
        imgCancel.setOnClickListener(view -> Objects.requireNonNull(getActivity()).onBackPressed());

        return v;
    }

    /**
     * Returns a fixed literal, independent of TAG and getSimpleName.
     */
    public static String getFragmentName() {
        return "DefaultGalleryFragment";
    }
}
