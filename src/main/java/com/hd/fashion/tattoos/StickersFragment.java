/*
 * Lets the user pick a sticker by name from a two-column grid, grouped into categories shown in a
 * horizontal strip. The categories come from the metadata JSON stored in preferences. For each
 * category, a background task first reads the names cached locally, and only when it finds none
 * does the fragment ask the server. The server's JSON array reply is parsed on a second task,
 * written to the cache and shown. The fragment, both tasks and the HTTP handler share
 * directoryNames, responseJson and one progress dialog. Picking a sticker passes its name to
 * MainActivity and goes back.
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
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.objects.DirectoryCategoryData;
import com.android.objects.MetaDataCategory;
import com.hd.fashion.MainActivity;
import com.hd.fashion.adapter.StickerCategoryAdapter;
import com.hd.fashion.adapter.StickerAdapter;
import com.hd.fashion.api.ApiConfig;
import com.hd.fashion.db.CacheCleaner;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.google.gson.reflect.TypeToken;
import com.hd.fashion.tattoo.name.my.photo.editor.R;
import com.hd.fashion.ui.DialogHelper;
import com.hd.fashion.util.AppUtils;
import com.hd.fashion.util.Logger;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Objects;

public class StickersFragment extends Fragment {
    /**
     * A new client is made for each server request. The old client's requests for this activity
     * are cancelled first, both before a new request and in onDestroyView.
     */
    private AsyncHttpClient httpClient;
    private ImageLoader imageLoader;
    private StickerAdapter stickerAdapter;
    private StickerCategoryAdapter categoryAdapter;
    private CacheCleaner directoryCache;

    private RecyclerView stickerGrid;
    private RecyclerView categoryList;
    public DialogHelper alertHelper = new DialogHelper();
    private String logTag = StickersFragment.class.getSimpleName();

    private Dialog progressDialog;
    private TextView noMediaView;
    /**
     * Holds the last JSON text read: the stored metadata after loadMetaData, then the server reply
     * after onSuccess. DirectoryListTask parses whatever it holds when that task runs.
     */
    private String responseJson;
    private Type responseType;
    private MetaDataCategory metaData;
    /**
     * Names of the current category's stickers, the list given to stickerAdapter. It is emptied
     * when a category starts loading and refilled by the onPostExecute of either task.
     */
    private ArrayList<String> directoryNames = new ArrayList<String>();
    private ArrayList<DirectoryCategoryData> categories = new ArrayList<DirectoryCategoryData>();

    /**
     * Builds the dialog on the first show and reuses it afterwards. Showing it while it is visible
     * does nothing, and hiding it before it exists does nothing. Any exception is only logged,
     * including requireNonNull failing once the fragment has no activity.
     */
    private void showProgress(boolean show) {
        try {
            if (show) {
                if (progressDialog == null) {
                    progressDialog = new Dialog(AppUtils
                            .getThemedContext(Objects.requireNonNull(getActivity())));
                    progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    progressDialog
                            .setContentView(R.layout.custom_dialog_progress);
                    progressDialog.getWindow().setBackgroundDrawable(
                            new ColorDrawable(Color.TRANSPARENT));
                    // Not cancelable, so the back key cannot close the dialog while a load runs.
                    progressDialog.setCancelable(false);
                }
                if (!progressDialog.isShowing())
                    progressDialog.show();
            } else {
                if (progressDialog != null) {
                    progressDialog.cancel();
                    progressDialog.hide();
                }
            }
        } catch (Exception e) {
            try {
                Logger.logException(e);
            } catch (Exception e2) {
                Logger.logException(e2);
            }
        }
    }

    /**
     * Shows the no-media view only when there are no names, and passes the list to the adapter in
     * both cases. Needs noMediaView and stickerAdapter, which onCreateView sets.
     */
    private void refreshStickerList() {
        if (directoryNames != null && directoryNames.size() > 0) {
            if (noMediaView.getVisibility() == View.VISIBLE) {
                noMediaView.setVisibility(View.GONE);
            }
        } else {
            if (noMediaView.getVisibility() == View.GONE) {
                noMediaView.setVisibility(View.VISIBLE);
            }
        }
        stickerAdapter.setData(directoryNames);
    }

    private void initImageLoader() {
        try {
            imageLoader = ImageLoader.getInstance();
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    // Reads the sticker categories from the stored metadata JSON
    private void loadMetaData() {
        // Cleared first so that a second call does not add the same categories twice.
        categories.clear();
        // An empty default means no metadata is stored. The categories list then stays empty, and
        // onCreateView goes back at once.
        responseJson = AppUtils.getString(Objects.requireNonNull(getActivity()),
                "meta_data", "");
        if (responseJson != null && responseJson.length() > 0) {
            Logger.debug(logTag, "response:" + responseJson);
            responseType = new TypeToken<MetaDataCategory>() {
            }.getType();
            // Gson maps the JSON object onto MetaDataCategory. Only its stickers_categoryDatas
            // list is used here.
            metaData = new Gson().fromJson(responseJson, responseType);
            if (metaData != null && metaData.stickers_categoryDatas != null
                    && !metaData.stickers_categoryDatas.isEmpty()) {
                Logger.debug(
                        logTag,
                        "stickers_categoryDatas:"
                                + metaData.stickers_categoryDatas.size());
                categories.addAll(metaData.stickers_categoryDatas);
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Every step sits in one try block, so super.onDestroyView() still runs if an adapter or view is null.
        // Detaching the adapters drops their references to the cleared lists.
        try {
            // A category download still in flight is cancelled, so its reply reaches no view.
            if (httpClient != null) {
                httpClient.cancelRequests(Objects.requireNonNull(getActivity()), true);
            }
            // With responseJson cleared, a DirectoryListTask that runs after this finds no reply
            // to parse.
            responseJson = null;
            responseType = null;
            metaData = null;
            directoryNames.clear();
            categories.clear();

            categoryAdapter.clear();
            categoryList.removeAllViewsInLayout();
            categoryList.setAdapter(null);

            stickerAdapter.clear();
            stickerGrid.removeAllViewsInLayout();
            stickerGrid.setAdapter(null);

        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_sticker, container, false);

        directoryCache = new CacheCleaner(Objects.requireNonNull(getActivity()));
        // Must run before the StickerAdapter is built, because the adapter gets imageLoader. If
        // getInstance throws, the adapter gets null.
        initImageLoader();
        // Must run before the category count is checked below, because that check decides what
        // loads first.
        loadMetaData();

        noMediaView = v.findViewById(R.id.imgNoMedia);
        noMediaView.setVisibility(View.GONE);

        categoryList = v.findViewById(R.id.list_sticker_category);
        categoryList.setLayoutManager(new LinearLayoutManager(Objects.requireNonNull(getActivity()), LinearLayoutManager.HORIZONTAL, false));
        categoryAdapter = new StickerCategoryAdapter(Objects.requireNonNull(getActivity()));
        categoryList.setAdapter(categoryAdapter);
        categoryAdapter.setData(categories);
        categoryList.setHasFixedSize(true);
        // The clicked item's tag is read as its DirectoryCategoryData, and a null tag is ignored.
        // Clicking a category repeats the cache-then-server load for it.
        categoryAdapter.setOnItemClickListener((position, view) -> {
            DirectoryCategoryData categoryData = (DirectoryCategoryData) view.getTag();
            if (categoryData != null) {
                Logger.debug(logTag,
                        "directoryCategoryData category_id:"
                                + categoryData.category_id);
                Logger.debug(logTag,
                        "directoryCategoryData category_name:"
                                + categoryData.category_name);
                loadDirectory(categoryData);
            }
        });
        stickerGrid = v.findViewById(R.id.list_sticker);
        stickerGrid.setLayoutManager(new GridLayoutManager(Objects.requireNonNull(getActivity()),
                2));
        // Gets whatever initImageLoader left in imageLoader, which may be null.
        stickerAdapter = new StickerAdapter(imageLoader);
        stickerGrid.setAdapter(stickerAdapter);
        stickerGrid.setHasFixedSize(true);
        stickerAdapter.setOnItemClickListener((position, view) -> {
            // The tag is taken as the sticker's name. A null or empty name ignores the click.
            String stickerName = (String) view.getTag();
            if (stickerName == null || stickerName.length() == 0) {
                return;
            }
            if (Objects.requireNonNull(getActivity()) instanceof MainActivity) {
                MainActivity mainActivity = (MainActivity) Objects.requireNonNull(getActivity());
                if (mainActivity != null) {
                    // Passes the name to MainActivity and then goes back, as the cancel button
                    // does. With any other activity the click does nothing.
                    mainActivity.onStickerSelected(stickerName);
                    Objects.requireNonNull(getActivity()).onBackPressed();
                }
            }
        });
        // With one category the strip is hidden, since there is nothing to switch to. For example,
        // 1 category gives GONE and 3 give VISIBLE. The first category loads in both cases. With
        // no categories the screen goes back straight away.
        if (categories.size() != 0) {
            if (categories.size() == 1) {
                categoryList.setVisibility(View.GONE);
            } else {
                categoryList.setVisibility(View.VISIBLE);
            }
            loadDirectory(categories.get(0));
        } else {
            Objects.requireNonNull(getActivity()).onBackPressed();
        }

        ImageView imgCancel = v.findViewById(R.id.img_cancel);
        imgCancel.setOnClickListener(view -> Objects.requireNonNull(getActivity()).onBackPressed());
        return v;
    }

    /**
     * Each call starts a new task, and earlier tasks are not cancelled. The list therefore ends up
     * as set by whichever task's onPostExecute runs last.
     */
    private void loadDirectory(DirectoryCategoryData category) {
        try {
            // Cleared before the task starts; its onPostExecute fills the list for the new
            // category.
            directoryNames.clear();
            new CategoryLoadTask(category).execute();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void fetchFromServer(DirectoryCategoryData category) {
        if (AppUtils.isNetworkAvailable(Objects.requireNonNull(getActivity()))) {
            try {
                // The request path is the category id, with dir_path put in front when it is not
                // empty. No separator is added, so dir_path "stickers/" and id "12" give
                // "stickers/12".
                String dirPath = category.category_id;
                if (category.dir_path != null && category.dir_path.length() != 0) {
                    dirPath = category.dir_path + category.category_id;
                }
                RequestParams requestParams = ApiConfig
                        .buildParams(dirPath);
                // Cancelling the earlier requests (with interruption allowed) stops a slower reply
                // for a previous category from being handled after this one.
                if (httpClient != null) {
                    httpClient.cancelRequests(Objects.requireNonNull(getActivity()), true);
                }
                // Passing false leaves out the library's NoHttpResponseException workaround, so SSL
                // certificates are still checked. 80 and 443 are the HTTP and HTTPS ports.
                httpClient = new AsyncHttpClient(false, 80, 443);
                AppUtils.configureClient(Objects.requireNonNull(getActivity()), httpClient, true);
                httpClient.post(Objects.requireNonNull(getActivity()),
                        ApiConfig.getUrl(), requestParams,
                        new DirectoryResponseHandler(category));
            } catch (Exception e) {
                Logger.logException(e);
            }
        } else {
            // The grid shows the list loadDirectory emptied.
            refreshStickerList();
            alertHelper.showAlert(
                    Objects.requireNonNull(getActivity()),
                    getString(R.string.title_connection),
                    getString(R.string.msg_connection_not_available),
                    false);
        }
    }

    /**
     * Tied to one category, so the list task it starts stores names under that category's id.
     */
    private class DirectoryResponseHandler extends AsyncHttpResponseHandler {
        DirectoryCategoryData category;

        DirectoryResponseHandler(DirectoryCategoryData category) {
            super();
            this.category = category;
        }

        // called when response HTTP status is "200 OK"
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
            try {
                // The charset name comes from a string resource. If that name is not supported,
                // the exception is logged and responseJson keeps its old value.
                responseJson = new String(response,
                        getString(R.string.lbl_utf8));
                if (responseJson.length() > 0) {
                    Logger.debug(logTag, "DirectoryResponceHandler response:"
                            + responseJson);
                }
            } catch (Exception e) {
                Logger.logException(e);
            }
        }

        @Override
        public void onStart() {
            super.onStart();
            // The progress dialog comes back here, because CategoryLoadTask hid it in its
            // onPostExecute just before calling fetchFromServer.
            showProgress(true);
        }

        @Override
        public void onFinish() {
            super.onFinish();
            // The library calls onFinish after both onSuccess and onFailure, so the list task runs
            // either way. It parses the reply in responseJson, which onFailure empties.
            new DirectoryListTask(category).execute();
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable error) {
            try {
                Logger.debug(logTag, "error:"
                        + error.getMessage());
                // A failed request has no reply, so DirectoryListTask must not parse an older one.
                responseJson = null;
                // This hide lasts only briefly: onFinish then starts DirectoryListTask, whose
                // onPreExecute shows the dialog again.
                showProgress(false);

            } catch (Exception e) {
                Logger.logException(e);
            }
        }
    }

    /**
     * The cache-first step. Its background work fills only the task's own list, and the shared
     * list is replaced on the main thread.
     */
    @SuppressLint("StaticFieldLeak")
    private class CategoryLoadTask extends AsyncTask<Void, Void, DirectoryCategoryData> {

        DirectoryCategoryData category;
        ArrayList<String> names = new ArrayList<>();

        CategoryLoadTask(DirectoryCategoryData category) {
            this.category = category;
        }

        @Override
        protected DirectoryCategoryData doInBackground(Void... params) {
            try {
                // Loads names cached for this category id into the task's own list, as this runs
                // off the main thread. An exception is logged and leaves the list empty.
                names.addAll(directoryCache.loadNames(category.category_id));
            } catch (Exception e) {
                Logger.logException(e);
            }
            // Returns the same category so that onPostExecute can pass it to fetchFromServer.
            return category;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(true);
        }

        @Override
        protected void onPostExecute(DirectoryCategoryData category) {
            super.onPostExecute(category);
            showProgress(false);
            // Clearing before addAll replaces any names another task left, instead of adding to
            // them.
            directoryNames.clear();
            directoryNames.addAll(names);
            // Only an empty cache leads to a network request, unless the screen was left meanwhile.
            if (directoryNames.size() > 0) {
                refreshStickerList();
            } else if (getActivity() != null) {
                fetchFromServer(category);
            }
        }
    }

    /**
     * The server step. It parses the reply off the main thread, stores every name in the cache
     * under the category id, and then shows the names.
     */
    @SuppressLint("StaticFieldLeak")
    private class DirectoryListTask extends AsyncTask<Void, Void, Void> {
        DirectoryCategoryData category;
        ArrayList<String> names = new ArrayList<>();

        DirectoryListTask(DirectoryCategoryData category) {
            this.category = category;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                if (responseJson != null && responseJson.length() > 0) {
                    Logger.debug(logTag, "response:" + responseJson);
                    // responseType is reused here for a different type than in loadMetaData.
                    responseType = new TypeToken<ArrayList<String>>() {
                    }.getType();
                    // The reply must be a JSON array of strings. For example, ["a.png","b.png"]
                    // gives two names, and both are cached and shown.
                    ArrayList<String> directoryArrayList = new Gson()
                            .fromJson(responseJson, responseType);
                    if (directoryArrayList != null
                            && !directoryArrayList.isEmpty()) {
                        Logger.debug(logTag, "directoryArrayList:"
                                + directoryArrayList.size());
                        // directoryNames is replaced in onPostExecute, only when the parsed list
                        // is non-empty. Otherwise it keeps its earlier contents.
                        for (int i = 0; i < directoryArrayList.size(); i++) {
                            // Each name is saved to the cache before it is added to names. If
                            // saveName throws partway through, the names added before it stay and
                            // are still shown after the exception is logged.
                            directoryCache.saveName(category.category_id, directoryArrayList.get(i));
                            names.add(directoryArrayList.get(i));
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
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            showProgress(false);
            if (!names.isEmpty()) {
                directoryNames.clear();
                directoryNames.addAll(names);
            }
            // Always runs, so the grid and the no-media view match directoryNames even when
            // nothing new was parsed.
            refreshStickerList();
        }
    }

    /**
     * Returns a fixed name, which is not the same as the class name.
     */
    public static String getFragmentName() {
        return "TattoosFragment";
    }
}
