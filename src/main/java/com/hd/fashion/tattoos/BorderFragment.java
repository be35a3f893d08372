/*
 * Shows a two-column grid of border images, grouped by categories listed in a horizontal strip.
 * The categories come from the JSON string stored under "meta_data", which is read when the view
 * is created. Picking a category first runs CategoryLoadTask to read cached paths in the
 * background. Only if nothing is cached does it post a directory request, whose reply
 * BorderLoadTask parses and caches. The shared fields carry data between these stages: the HTTP
 * handler writes response and BorderLoadTask reads it, and both tasks refill borderPaths on the
 * main thread before updateGridView hands it to the adapter. Tapping a border passes its path to
 * MainActivity.onBorderSelected, then calls the activity's onBackPressed.
 */
package com.hd.fashion.tattoos;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.objects.DirectoryCategoryData;
import com.android.objects.MetaDataCategory;
import com.hd.fashion.MainActivity;
import com.hd.fashion.adapter.BorderAdapter;
import com.hd.fashion.adapter.BorderCategoryAdapter;
import com.hd.fashion.api.ApiConfig;
import com.hd.fashion.db.CacheCleaner;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.google.gson.reflect.TypeToken;
import com.hd.fashion.tattoo.name.my.photo.editor.R;
import com.hd.fashion.ui.DialogHelper;
import com.hd.fashion.util.AppUtils;
import com.hd.fashion.util.Logger;
import com.hd.fashion.widget.ProgressDrawable;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Objects;

public class BorderFragment extends Fragment {

    private String TAG = BorderFragment.class.getSimpleName();
    /**
     * Holds the client of the latest directory request, so a newer request or onDestroyView can
     * cancel it; null until the first network load.
     */
    private AsyncHttpClient httpClient;
    /**
     * Created in onCreateView and used from the background threads of both tasks.
     */
    private CacheCleaner cache;
    public DialogHelper alertHelper;
    private Dialog progressDialog;
    private RecyclerView borderRecyclerView, categoryRecyclerView;
    private TextView emptyView;
    private BorderAdapter borderAdapter;
    private BorderCategoryAdapter categoryAdapter;
    private ImageLoader imageLoader;
    /**
     * The list handed to borderAdapter: loadCategory clears it, and the tasks' onPostExecute
     * methods refill it on the main thread.
     */
    private ArrayList<String> borderPaths;
    /**
     * Filled from the metadata on each onCreateView; the entry at index 0 is loaded first.
     */
    private ArrayList<DirectoryCategoryData> categories;
    /**
     * Holds the metadata JSON after loadMetaData, then the raw directory reply written by
     * DirectoryResponseHandler and read by BorderLoadTask.doInBackground.
     */
    private String response;
    /**
     * Reused for two Gson targets: MetaDataCategory in loadMetaData and ArrayList<String> in
     * BorderLoadTask.
     */
    private Type responseType;
    private MetaDataCategory metaData;

    public BorderFragment() {
        alertHelper = new DialogHelper();
        borderPaths = new ArrayList<String>();
        categories = new ArrayList<DirectoryCategoryData>();
    }

    /**
     * Builds one non-cancelable dialog on the first show and reuses it afterwards; the isShowing
     * check keeps repeated show calls from stacking. Exceptions are logged and swallowed, such as
     * the NullPointerException from requireNonNull when the fragment is detached.
     */
    private void showProgress(boolean show) {
        try {
            if (show) {
                if (progressDialog == null) {
                    progressDialog = new Dialog(Objects.requireNonNull(getActivity()));
                    progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    progressDialog.setContentView(R.layout.custom_dialog_progress);
                    progressDialog.setCancelable(false);

                    final Window window = progressDialog.getWindow();
                    if (window != null) {
                        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        final TextView progressMessage = window.findViewById(R.id.txt_message);
                        progressMessage.setText(getString(R.string.loading));
                        final ProgressBar progressBar = window.findViewById(R.id.custom_progress);
                        progressBar.setIndeterminateDrawable(new ProgressDrawable());
                    }
                }
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            } else {
                // Hiding does nothing until the dialog has been built once.
                if (progressDialog != null) {
                    progressDialog.cancel();
                    progressDialog.hide();
                }
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * The empty view is shown only when borderPaths is null or empty: three paths hide it, zero
     * paths show it. The list is then passed to the adapter in either case.
     */
    private void updateGridView() {
        if (borderPaths != null && borderPaths.size() > 0) {
            if (emptyView.getVisibility() == View.VISIBLE) {
                emptyView.setVisibility(View.GONE);
            }
        } else {
            if (emptyView.getVisibility() == View.GONE) {
                emptyView.setVisibility(View.VISIBLE);
            }
        }
        borderAdapter.setItems(borderPaths);
    }

    /**
     * If getInstance throws, imageLoader stays null, and onCreateView still passes it to
     * BorderAdapter.
     */
    private void initImageLoader() {
        try {
            imageLoader = ImageLoader.getInstance();
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Reads the string stored under "meta_data", with "" as default, and parses it as
     * MetaDataCategory. The border categories are appended to categories. An empty string, a null
     * parse result or an empty category list leaves categories unchanged, which makes onCreateView
     * call onBackPressed.
     */
    private void loadMetaData() {
        response = AppUtils.getString(Objects.requireNonNull(getActivity()), "meta_data", "");
        if (response != null && response.length() > 0) {
            Logger.debug(TAG, "response:" + response);
            responseType = new TypeToken<MetaDataCategory>() {
            }.getType();
            metaData = new Gson().fromJson(response, responseType);
            if (metaData != null) {
                if (metaData.border_categoryDatas != null && !metaData.border_categoryDatas.isEmpty()) {
                    Logger.debug(TAG, "border_categoryDatas:" + metaData.border_categoryDatas.size());
                    categories.addAll(metaData.border_categoryDatas);
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        try {
            // A category download still in flight is cancelled, so its reply reaches no view.
            if (httpClient != null) {
                httpClient.cancelRequests(Objects.requireNonNull(getActivity()), true);
            }
            response = null;
            responseType = null;
            metaData = null;

            borderPaths.clear();
            borderAdapter.clearItems();
            borderRecyclerView.removeAllViewsInLayout();
            borderRecyclerView.setAdapter(null);

            // Clearing here keeps the addAll in loadMetaData from appending duplicate categories
            // when the view is created again on the same fragment instance.
            categories.clear();
            categoryAdapter.clearItems();
            categoryRecyclerView.removeAllViewsInLayout();
            categoryRecyclerView.setAdapter(null);

        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_border, container, false);

        cache = new CacheCleaner(Objects.requireNonNull(getActivity()));
        initImageLoader();

        loadMetaData();

        emptyView = v.findViewById(R.id.imgNoMedia);
        emptyView.setVisibility(View.GONE);

        categoryRecyclerView = v.findViewById(R.id.list_border_category);
        categoryRecyclerView.setLayoutManager(new LinearLayoutManager(Objects.requireNonNull(getActivity()), LinearLayoutManager.HORIZONTAL, false));
        categoryAdapter = new BorderCategoryAdapter(Objects.requireNonNull(getActivity()));
        categoryRecyclerView.setAdapter(categoryAdapter);
        categoryAdapter.setItems(categories);
        categoryRecyclerView.setHasFixedSize(true);
        // The clicked view's tag holds its DirectoryCategoryData; a null tag ignores the click.
        categoryAdapter.setOnItemClickListener((position, view) -> {
            DirectoryCategoryData directoryCategoryData = (DirectoryCategoryData) view.getTag();
            if (directoryCategoryData != null) {
                Logger.debug(TAG, "directoryCategoryData category_id:" + directoryCategoryData.category_id);
                Logger.debug(TAG, "directoryCategoryData category_name:" + directoryCategoryData.category_name);

                loadCategory(position, directoryCategoryData);
            }
        });

        borderRecyclerView = v.findViewById(R.id.list_border);
        borderRecyclerView.setLayoutManager(new GridLayoutManager(Objects.requireNonNull(getActivity()), 2));
        // Built after initImageLoader, so the adapter gets the shared loader instance.
        borderAdapter = new BorderAdapter(imageLoader);
        borderRecyclerView.setAdapter(borderAdapter);
        borderRecyclerView.setHasFixedSize(true);
        // The tag holds the border path; a null or empty path is ignored, and only a MainActivity
        // host is told about the selection.
        borderAdapter.setOnItemClickListener((position, view) -> {
            String path = (String) view.getTag();
            if (path == null || path.length() == 0) {
                return;
            }
            if (Objects.requireNonNull(getActivity()) instanceof MainActivity) {
                MainActivity mainActivity = (MainActivity) Objects.requireNonNull(getActivity());
                if (mainActivity != null) {
                    mainActivity.onBorderSelected(path);
                    Objects.requireNonNull(getActivity()).onBackPressed();
                }
            }
        });

        // A single category hides the strip, because there is nothing to choose: one category
        // gives GONE, three give VISIBLE. The first category loads immediately. With no
        // categories, no grid is loaded and the activity's back action runs.
        if (categories.size() != 0) {
            if (categories.size() == 1) {
                categoryRecyclerView.setVisibility(View.GONE);
            } else {
                categoryRecyclerView.setVisibility(View.VISIBLE);
            }
            loadCategory(0, categories.get(0));
        } else {
            Objects.requireNonNull(getActivity()).onBackPressed();
        }

        ImageView imgCancel = v.findViewById(R.id.img_cancel);
        imgCancel.setOnClickListener(view -> Objects.requireNonNull(getActivity()).onBackPressed());

        return v;
    }

    /**
     * Each call starts a new CategoryLoadTask and does not cancel tasks started earlier. The clear
     * only empties the list; the grid is not redrawn until a task calls updateGridView.
     */
    private void loadCategory(int position, DirectoryCategoryData directoryCategoryData) {
        try {
            borderPaths.clear();
            new CategoryLoadTask(position, directoryCategoryData).execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * position is the category's index in the strip, and index 0 also gets the bundled asset
     * border.
     */
    @SuppressLint("StaticFieldLeak")
    private class CategoryLoadTask extends AsyncTask<Void, Void, DirectoryCategoryData> {

        DirectoryCategoryData category;
        int position;
        /**
         * A per-task list, so the background thread never touches borderPaths.
         */
        ArrayList<String> paths = new ArrayList<>();

        CategoryLoadTask(final int position, DirectoryCategoryData category) {
            super();
            this.position = position;
            this.category = category;
        }

        /**
         * This runs off the main thread, so the cached paths go to the task's own list, and
         * onPostExecute puts them in the shared borderPaths list.
         */
        @Override
        protected DirectoryCategoryData doInBackground(final Void... params) {
            try {
                // If getPaths throws, paths stays empty, and onPostExecute falls through to the
                // network load.
                paths.addAll(cache.getPaths(category.category_id));
            } catch (Exception e) {
                Logger.logException(e);
            }
            return category;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress dialog shows before doInBackground starts and is hidden in
            // onPostExecute.
            showProgress(true);
        }

        @Override
        protected void onPostExecute(final DirectoryCategoryData category) {
            super.onPostExecute(category);
            showProgress(false);
            borderPaths.clear();
            borderPaths.addAll(paths);

            // Nothing cached for this category: fetch it from the server, unless the screen was
            // left meanwhile
            if (borderPaths.size() > 0) {
                // The first category also offers the bundled border
                if (position == 0) {
                    // Appended after the cached paths, so the bundled border is last: four cached
                    // paths give five grid items.
                    borderPaths.add("assets://border_00.png");
                }
                updateGridView();
            } else if (getActivity() != null) {
                loadBorders(position, category);
            }

        }
    }

    /**
     * When dir_path is present it is prefixed to category_id with no separator, e.g. "frames/" and
     * 7 give "frames/7". Without a network an alert is shown, and the grid shows the list
     * loadCategory emptied.
     */
    private void loadBorders(int position, DirectoryCategoryData directoryCategoryData) {
        // Without a network, no request is made and nothing is cached; the alert is not
        // cancelable.
        if (AppUtils.isNetworkAvailable(Objects.requireNonNull(getActivity()))) {
            try {
                RequestParams requestParams;
                if (directoryCategoryData.dir_path != null && directoryCategoryData.dir_path.length() != 0) {
                    requestParams = ApiConfig.buildParams(directoryCategoryData.dir_path + directoryCategoryData.category_id);
                } else {
                    requestParams = ApiConfig.buildParams(directoryCategoryData.category_id);
                }

                // Cancels every request tied to this activity, so only the most recently chosen
                // category's reply reaches the handler.
                if (httpClient != null) {
                    httpClient.cancelRequests(Objects.requireNonNull(getActivity()), true);
                }
                // A fresh client per request, using ports 80 and 443 for http and https.
                httpClient = new AsyncHttpClient(false, 80, 443);
                AppUtils.configureClient(Objects.requireNonNull(getActivity()), httpClient, true);
                // The handler carries position and category, so BorderLoadTask caches under the
                // right id and knows whether to add the bundled border.
                httpClient.post(Objects.requireNonNull(getActivity()), ApiConfig.getDirectoryUrl(), requestParams, new DirectoryResponseHandler(position, directoryCategoryData));
            } catch (Exception e) {
                Logger.logException(e);
            }
        } else {
            updateGridView();
            alertHelper.showAlert(Objects.requireNonNull(getActivity()), getString(R.string.title_connection), getString(R.string.msg_connection_not_available), false);
        }
    }

    /**
     * The library calls onSuccess or onFailure before onFinish, so the body, or null after a
     * failure, is already in the shared response field when BorderLoadTask starts.
     */
    private class DirectoryResponseHandler extends AsyncHttpResponseHandler {
        /**
         * Copied from loadBorders and forwarded unchanged to BorderLoadTask.
         */
        int position;
        DirectoryCategoryData category;

        DirectoryResponseHandler(final int position, DirectoryCategoryData category) {
            super();
            this.position = position;
            this.category = category;
        }

        /**
         * Shows progress for the duration of the request.
         */
        public void onStart() {
            super.onStart();
            showProgress(true);
        }

        // Parses the reply once the request is done; after a failure response is null
        public void onFinish() {
            super.onFinish();
            // Runs after both success and failure, so the grid is always refreshed once the
            // request ends.
            new BorderLoadTask(position, category).execute();
        }

        public void onSuccess(final int statusCode, final Header[] headers, final byte[] responseBody) {
            try {
                // The charset name comes from a string resource; a null body or a decoding error
                // is logged and leaves response as it was.
                response = new String(responseBody, getString(R.string.lbl_utf8));
                if (response.length() > 0) {
                    Logger.debug(TAG, "DirectoryResponceHandler response:" + response);
                }
            } catch (Exception e) {
                Logger.logException(e);
            }
        }

        /**
         * This empties response, so the BorderLoadTask that onFinish still starts finds no reply
         * and does not parse an older one.
         */
        public void onFailure(final int statusCode, final Header[] headers, final byte[] responseBody, final Throwable error) {
            try {
                Logger.debug(TAG, "error:" + error.getMessage());
                response = null;
                showProgress(false);
            } catch (Exception e) {
                Logger.logException(e);
            }
        }
    }

    /**
     * Parses response as a JSON array of path strings in the background, then publishes the paths
     * to borderPaths on the main thread.
     */
    @SuppressLint("StaticFieldLeak")
    private class BorderLoadTask extends AsyncTask<Void, Void, Void> {

        DirectoryCategoryData category;
        int position;
        ArrayList<String> paths = new ArrayList<>();

        BorderLoadTask(final int position, DirectoryCategoryData category) {
            super();
            this.position = position;
            this.category = category;
        }

        protected Void doInBackground(final Void... params) {
            try {
                if (response != null && response.length() > 0) {
                    Logger.debug(TAG, "response:" + response);
                    responseType = new TypeToken<ArrayList<String>>() {
                    }.getType();
                    ArrayList<String> directoryArrayList = new Gson().fromJson(response, responseType);
                    // An empty or unparsable array leaves borderPaths as it was, which
                    // loadCategory has already cleared. Otherwise onPostExecute replaces it.
                    if (directoryArrayList != null && !directoryArrayList.isEmpty()) {
                        Logger.debug(TAG, "directoryArrayList:" + directoryArrayList.size());
                        for (int i = 0; i < directoryArrayList.size(); i++) {
                            // Each path is stored under the category id, so the next
                            // CategoryLoadTask for that category finds it in the cache and skips
                            // the network.
                            cache.addPath(category.category_id, directoryArrayList.get(i));
                            paths.add(directoryArrayList.get(i));
                        }
                    }
                }
            } catch (Exception e) {
                Logger.logException(e);
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(true);
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            showProgress(false);
            // An empty result keeps borderPaths as it was.
            if (!paths.isEmpty()) {
                borderPaths.clear();
                borderPaths.addAll(paths);
            }

            // Added even when the download gave nothing, so the first category shows at least the
            // bundled border: a failed request leaves one item.
            if (position == 0) {
                borderPaths.add("assets://border_00.png");
            }
            updateGridView();
        }
    }

    /**
     * Returns a fixed literal, independent of TAG and getSimpleName.
     */
    public static String getFragmentName() {
        return "BorderFragment";
    }
}
