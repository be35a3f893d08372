/*
 * Lets the user pick a background image: categories come from metadata JSON cached under
 * "meta_data" and fill a horizontal bar, and the chosen category's images fill a two-column grid.
 * A category's paths are first read from the local store on a worker thread; when none are stored
 * they are fetched with an HTTP POST, then parsed, saved to the store and shown. The tasks and the
 * response handler pass data through shared fields, mainly backgroundPaths (what the grid shows)
 * and responseBody (the latest reply). Tapping a grid image hands its path to MainActivity and
 * closes the screen, and the caller's current background is put first in the first category.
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
import com.hd.fashion.db.CacheCleaner;
import com.hd.fashion.ui.DialogHelper;
import com.hd.fashion.util.Logger;
import com.hd.fashion.util.AppUtils;
import com.hd.fashion.widget.ProgressDrawable;
import com.hd.fashion.tattoo.name.my.photo.editor.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.hd.fashion.adapter.StringGridAdapter;
import com.hd.fashion.adapter.CategoryAdapter;
import com.hd.fashion.api.ApiConfig;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Objects;

public class BackgroundFragment extends Fragment {
    private CacheCleaner store;
    public DialogHelper dialogHelper;
    private ImageLoader imageLoader;
    private Dialog progressDialog;
    /**
     * Holds the metadata JSON during loadMetaData, then the body of the latest category reply;
     * ParseDirectoryTask reads it on its worker thread.
     */
    private String responseBody;
    private Type responseType;
    private MetaDataCategory metaData;
    private AsyncHttpClient httpClient;
    private RecyclerView backgroundList;
    private StringGridAdapter backgroundAdapter;
    private RecyclerView categoryList;
    private CategoryAdapter categoryAdapter;
    /**
     * The background already in use, read from the "background_path" argument; an http(s) URL or a
     * local file path.
     */
    private String selectedPath;
    private TextView emptyView;
    /**
     * The list the grid shows. Both tasks rebuild it in place on the main thread and then call
     * refreshViews.
     */
    private ArrayList<String> backgroundPaths;
    private ArrayList<DirectoryCategoryData> categories;
    private String TAG = BackgroundFragment.class.getSimpleName();

    public static String getFragmentName() {
        return "BackgroundFragment";
    }

    /**
     * The lists are created once per fragment instance rather than per view, so onDestroyView
     * clears them instead of replacing them.
     */
    public BackgroundFragment() {
        this.dialogHelper = new DialogHelper();
        this.backgroundPaths = new ArrayList<>();
        this.categories = new ArrayList<>();
    }

    /**
     * One Dialog is created lazily and reused; hiding keeps the instance for the next show.
     * Exceptions, for example from a detached fragment, are logged and not rethrown.
     */
    private void showProgress(boolean show) {
        if (show) {
            try {
                if (this.progressDialog == null) {
                    progressDialog = new Dialog(Objects.requireNonNull(this.getActivity()));
                    // It must be requested before setContentView.
                    progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    progressDialog.setContentView(R.layout.custom_dialog_progress);
                    progressDialog.setCancelable(false);

                    Window window = progressDialog.getWindow();
                    if (window != null) {
                        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        ((TextView) window.findViewById(R.id.txt_message)).setText(getString(R.string.loading));
                        ProgressBar progressBar = window.findViewById(R.id.custom_progress);
                        progressBar.setIndeterminateDrawable(new ProgressDrawable());
                    }
                }

                // Loading calls showProgress(true) several times in a row (task start, request
                // start, parse start), and this check keeps an already visible dialog from being
                // shown again.
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            } catch (Exception e) {
                Logger.logError(e);
            }
        } else {
            try {
                if (this.progressDialog != null) {
                    progressDialog.cancel();
                    progressDialog.hide();
                }
            } catch (Exception e) {
                Logger.logError(e);
            }
        }
    }

    /**
     * The empty label follows the list size, for example an empty list makes it VISIBLE and three
     * paths make it GONE, and the adapter then gets the same list.
     */
    private void refreshViews() {
        if (this.backgroundPaths != null && this.backgroundPaths.size() > 0) {
            if (this.emptyView.getVisibility() == View.VISIBLE) {
                this.emptyView.setVisibility(View.GONE);
            }
        } else if (this.emptyView.getVisibility() == View.GONE) {
            this.emptyView.setVisibility(View.VISIBLE);
        }

        backgroundAdapter.setItems(this.backgroundPaths);
    }

    private void initImageLoader() {
        try {
            // If getInstance throws, imageLoader stays null and the grid adapter is built with null.
            this.imageLoader = ImageLoader.getInstance();
        } catch (Exception e) {
            Logger.logError(e);
        }
    }

    /**
     * The default is an empty string, so with nothing cached no parsing happens and categories
     * stays empty, which makes onCreateView close the screen.
     */
    private void loadMetaData() {
        responseBody = AppUtils.getString(Objects.requireNonNull(getActivity()), "meta_data", "");
        if (responseBody != null && responseBody.length() > 0) {
            Logger.logInfo(TAG, "response:" + responseBody);
            responseType = new TypeToken<MetaDataCategory>() {
            }.getType();
            metaData = new Gson().fromJson(responseBody, responseType);
            if (metaData != null && metaData.background_categoryDatas != null
                    && !metaData.background_categoryDatas.isEmpty()) {
                Logger.logInfo(TAG, "background_categoryDatas:" + metaData.background_categoryDatas.size());
                // Categories are appended, not replaced; repeat calls on a recreated view get no
                // duplicates only because onDestroyView clears this list.
                categories.addAll(metaData.background_categoryDatas);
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
            responseBody = null;
            responseType = null;
            metaData = null;

            // Data lists are cleared before the adapters are detached, so the RecyclerViews are
            // left holding no items once the view is gone.
            backgroundPaths.clear();
            backgroundAdapter.clear();
            backgroundList.removeAllViewsInLayout();
            backgroundList.setAdapter(null);

            categories.clear();
            categoryAdapter.clear();
            categoryList.removeAllViewsInLayout();
            categoryList.setAdapter(null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroyView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The argument is optional; without it selectedPath stays null and no image is put first.
        if (getArguments() != null
                && getArguments().containsKey("background_path")) {
            this.selectedPath = getArguments().getString("background_path");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater
                .inflate(R.layout.fragment_background, container, false);
        // The store serves as a cache of image paths per category id for both tasks, so it must
        // exist before the first loadBackgrounds call below.
        this.store = new CacheCleaner(Objects.requireNonNull(this.getActivity()));
        initImageLoader();
        // Must run before categoryAdapter.setItems and the size check further down, which both
        // read categories.
        loadMetaData();
        this.emptyView = root.findViewById(R.id.imgNoMedia);
        this.emptyView.setVisibility(View.GONE);
        categoryList = root.findViewById(R.id.list_background_category);
        categoryList
                .setLayoutManager(new LinearLayoutManager(Objects.requireNonNull(getActivity()), RecyclerView.HORIZONTAL, false));
        categoryAdapter = new CategoryAdapter(Objects.requireNonNull(getActivity()));
        categoryList.setAdapter(categoryAdapter);
        categoryAdapter.setItems(categories);
        categoryList.setHasFixedSize(true);
        // The clicked category comes from the item view's tag and its position is passed on, so
        // only position 0 gets the selected background prepended.
        categoryAdapter.setOnItemClickListener((position, view) -> {
            DirectoryCategoryData directoryData = (DirectoryCategoryData) view
                    .getTag();
            if (directoryData != null) {
                Logger.logInfo(TAG, "directoryCategoryData category_id:" + directoryData.category_id);
                Logger.logInfo(TAG, "directoryCategoryData category_name:" + directoryData.category_name);
                loadBackgrounds(position, directoryData);
            }
        });
        this.backgroundList = root.findViewById(R.id.list_background);
        backgroundList.setLayoutManager(new GridLayoutManager(Objects.requireNonNull(getActivity()), 2));
        // Uses the loader set by initImageLoader, which therefore has to run first.
        backgroundAdapter = new StringGridAdapter(this.imageLoader);
        backgroundList.setAdapter(backgroundAdapter);
        backgroundList.setHasFixedSize(true);
        backgroundAdapter.setOnItemClickListener((position, view) -> {
            String backPath = (String) view
                    .getTag();
            // An empty or missing tag is ignored. A valid path is handed to MainActivity, and
            // onBackPressed then closes this screen; requireNonNull throws if the fragment is
            // detached.
            if (backPath != null && backPath.length() != 0
                    && Objects.requireNonNull(getActivity()) instanceof MainActivity) {
                MainActivity mainActivity = (MainActivity) getActivity();
                if (mainActivity != null) {
                    mainActivity.onBackgroundSelected(backPath);
                    Objects.requireNonNull(getActivity()).onBackPressed();
                }
            }
        });
        if (categories.size() != 0) {
            // The category bar is only useful with more than one category
            if (categories.size() == 1) {
                categoryList.setVisibility(View.GONE);
            } else {
                categoryList.setVisibility(View.VISIBLE);
            }
            // The first category loads at once with position 0, so the current background can be
            // shown first.
            loadBackgrounds(0, categories.get(0));
        } else {
            // With no categories there is nothing to choose from, so the screen closes right away.
            Objects.requireNonNull(getActivity()).onBackPressed();
        }
        ImageView cancelView = root.findViewById(R.id.img_cancel);
        // The cancel icon closes the screen without selecting anything.
        cancelView.setOnClickListener(v -> Objects.requireNonNull(getActivity()).onBackPressed());
        return root;
    }

    /**
     * The shown list is emptied at once, but the grid keeps its old items until the task's
     * onPostExecute calls refreshViews.
     */
    private void loadBackgrounds(int position, DirectoryCategoryData directoryCategoryData) {
        try {
            backgroundPaths.clear();
            new LoadBackgroundsTask(position, directoryCategoryData).execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * onPreExecute shows the progress dialog on the main thread, doInBackground reads the store,
     * and onPostExecute shows the result or starts a download.
     */
    @SuppressLint("StaticFieldLeak")
    private class LoadBackgroundsTask extends AsyncTask<Void, Void, DirectoryCategoryData> {
        int position;
        DirectoryCategoryData category;
        ArrayList<String> paths = new ArrayList<>();

        LoadBackgroundsTask(int position, DirectoryCategoryData category) {
            this.position = position;
            this.category = category;
        }

        @Override
        protected DirectoryCategoryData doInBackground(Void... voids) {
            try {
                // Runs off the main thread, so the stored paths go to the task's own list and
                // onPostExecute puts them in the shown one. If reading the store fails, the list
                // stays empty, which leads to a download.
                paths.addAll(store.getPaths(category.category_id));
            } catch (Exception e) {
                Logger.logError(e);
            }

            return category;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(true);
        }

        @Override
        protected void onPostExecute(DirectoryCategoryData result) {
            super.onPostExecute(result);
            showProgress(false);
            backgroundPaths.clear();
            backgroundPaths.addAll(paths);
            // A non-empty store result is shown directly; the network is only used when the store
            // had nothing.
            if (backgroundPaths.size() > 0) {
                // The current background goes first in the first category
                if (this.position == 0
                        && (selectedPath != null)
                        && (selectedPath.length() != 0)) {
                    if (selectedPath.startsWith("https://")
                            || selectedPath.startsWith("http://")) {
                        backgroundPaths.add(0, selectedPath);
                    } else {
                        backgroundPaths.add(0, "file:///" + selectedPath);
                    }
                }
                refreshViews();
            } else if (getActivity() != null) {
                // Nothing stored for this category yet, fetch it from the server, unless the
                // screen was left meanwhile.
                downloadCategory(this.position, result);
            }
        }
    }

    /**
     * The POST parameter is dir_path joined to the category id when dir_path is set, for example
     * "bg/" and "7" give "bg/7", and just the id otherwise.
     */
    private void downloadCategory(int position, DirectoryCategoryData directoryCategoryData) {
        if (AppUtils.isNetworkAvailable(Objects.requireNonNull(getActivity()))) {
            try {
                RequestParams params;
                if (directoryCategoryData.dir_path != null && directoryCategoryData.dir_path.length() != 0) {
                    params = ApiConfig
                            .buildParams(directoryCategoryData.dir_path + directoryCategoryData.category_id);
                } else {
                    params = ApiConfig.buildParams(directoryCategoryData.category_id);
                }
                // Requests of the previous client are cancelled, so after fast category taps only
                // the newest category's reply comes in.
                if (httpClient != null) {
                    httpClient.cancelRequests(Objects.requireNonNull(getActivity()), true);
                }
                DirectoryResponseHandler responseHandler = new DirectoryResponseHandler(position,
                        directoryCategoryData);
                // A fresh client per download, with port 80 for http and port 443 for https.
                httpClient = new AsyncHttpClient(false, 80, 443);
                AppUtils.configureClient(Objects.requireNonNull(getActivity()), httpClient, true);
                httpClient.post(Objects.requireNonNull(getActivity()), ApiConfig.getBaseUrl(),
                        params, responseHandler);
            } catch (Exception e) {
                Logger.logError(e);
            }
        } else {
            // No request is made while offline. A message dialog is shown, and the grid shows the
            // list loadBackgrounds emptied.
            refreshViews();
            dialogHelper.showAlert(Objects.requireNonNull(getActivity()),
                    getString(R.string.title_connection),
                    getString(R.string.msg_connection_not_available),
                    false);
        }
    }

    /**
     * Callback order per request: onStart shows progress, then onSuccess or onFailure sets
     * responseBody, then onFinish starts parsing with the position and category captured here.
     */
    private class DirectoryResponseHandler extends AsyncHttpResponseHandler {
        int position;
        DirectoryCategoryData category;

        DirectoryResponseHandler(int position, DirectoryCategoryData directoryCategoryData) {
            this.position = position;
            this.category = directoryCategoryData;
        }

        @Override
        public void onFailure(int statusCode, Header[] headers,
                              byte[] responseBody, Throwable error) {
            try {
                Logger.logInfo(TAG, "error:" + error.getMessage());
                // A failed request has no reply, so ParseDirectoryTask must not parse an older one.
                BackgroundFragment.this.responseBody = null;
                showProgress(false);
            } catch (Exception e) {
                Logger.logError(e);
            }
        }

        @Override
        public void onFinish() {
            super.onFinish();
            // onFinish runs after either onSuccess or onFailure, so parsing always follows a
            // request. It reads the shared responseBody field, which onSuccess overwrites and
            // onFailure empties.
            new ParseDirectoryTask(position, category).execute();
        }

        @Override
        public void onStart() {
            super.onStart();
            showProgress(true);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
            try {
                // The charset name comes from a string resource; if decoding throws, the exception
                // is only logged.
                responseBody = new String(bytes, getString(R.string.lbl_utf8));
                if (responseBody.length() > 0) {
                    Logger.logInfo(TAG, "DirectoryResponceHandler response:" + responseBody);
                }
            } catch (Exception e) {
                Logger.logError(e);
            }
        }
    }

    /**
     * Parses responseBody as a JSON array of path strings, saves each under the category id so the
     * next LoadBackgroundsTask finds them without the network, then shows them.
     */
    @SuppressLint("StaticFieldLeak")
    private class ParseDirectoryTask extends AsyncTask<Void, Void, Void> {
        int position;
        DirectoryCategoryData category;
        ArrayList<String> paths = new ArrayList<>();

        ParseDirectoryTask(int position, DirectoryCategoryData directoryCategoryData) {
            this.position = position;
            this.category = directoryCategoryData;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                if (responseBody != null && responseBody.length() > 0) {
                    Logger.logInfo(TAG, "response:" + responseBody);
                    // Also overwrites the shared responseType field, which loadMetaData set for
                    // the metadata type.
                    responseType = new TypeToken<ArrayList<String>>() {
                    }.getType();
                    ArrayList<String> directoryArrayList = new Gson().fromJson(responseBody,responseType);
                    if (directoryArrayList != null && !directoryArrayList.isEmpty()) {
                        Logger.logInfo(TAG, "directoryArrayList:" + directoryArrayList.size());
                        // The shown list is replaced in onPostExecute, and only when the response
                        // parses to a non-empty list. Otherwise the paths already present stay.
                        for (int i = 0; i < directoryArrayList.size(); i++) {
                            // Writes run on the worker thread, one store call per path.
                            store.savePath(category.category_id, directoryArrayList.get(i));
                            paths.add(directoryArrayList.get(i));
                        }
                    }
                }
            } catch (Exception e) {
                Logger.logError(e);
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(true);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            showProgress(false);
            if (!paths.isEmpty()) {
                backgroundPaths.clear();
                backgroundPaths.addAll(paths);
            }
            // Unlike LoadBackgroundsTask this prepends the selected background even when nothing
            // was parsed, so a failed reply for the first category leaves a grid holding only that
            // one image.
            if (position == 0 && (selectedPath != null) && (selectedPath.length() != 0)) {
                if (selectedPath.startsWith("https://") || selectedPath.startsWith("http://")) {
                    backgroundPaths.add(0, selectedPath);
                } else {
                    backgroundPaths.add(0, "file:///" + selectedPath);
                }
            }
            refreshViews();
        }
    }
}
