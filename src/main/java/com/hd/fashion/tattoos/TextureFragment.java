/*
 * Shows texture categories parsed from a JSON string that AppUtils.getString returns for the key
 * meta_data, and a two-column grid of image URLs for the chosen category. Choosing a category
 * starts CategoryLoadTask, which reads cached paths from CacheCleaner. If there are none,
 * fetchDirectory posts a request, and DirectoryResponseHandler stores the body in the shared
 * response field. Its onFinish then starts TextureLoadTask, which parses that body, caches each
 * URL and fills directoryPaths for the grid. Tapping a texture hands its URL to
 * MainActivity.onTextureSelected and leaves the screen.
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

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.objects.DirectoryCategoryData;
import com.android.objects.MetaDataCategory;
import com.hd.fashion.MainActivity;
import com.hd.fashion.db.CacheCleaner;
import com.hd.fashion.ui.DialogHelper;
import com.hd.fashion.util.AppUtils;
import com.hd.fashion.util.Logger;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.hd.fashion.api.ApiConfig;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.hd.fashion.adapter.CategoryAdapter;
import com.hd.fashion.adapter.TextureAdapter;
import com.hd.fashion.tattoo.name.my.photo.editor.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Objects;

public class TextureFragment extends Fragment {
    private TextView emptyView;
    private ImageLoader imageLoader;
    private RecyclerView categoryList, textureList;
    private String logTag = TextureFragment.class.getSimpleName();
    private CategoryAdapter categoryAdapter;
    private TextureAdapter textureAdapter;
    /**
     * Used to show the no-connection alert in fetchDirectory.
     */
    public DialogHelper alertHelper = new DialogHelper();
    private Dialog progressDialog;
    /**
     * The list shown by the texture grid. Work on background threads never touches it; it changes
     * only in loadTextures and in the onPostExecute methods, which run on the main thread.
     */
    private ArrayList<String> directoryPaths = new ArrayList<>();
    /**
     * Replaced on each fetch. The previous client's requests for this activity are cancelled
     * first, so only the newest handler writes response.
     */
    private AsyncHttpClient httpClient;
    /**
     * Raw body of the latest directory reply. onStart sets it to null, onSuccess writes it, and
     * TextureLoadTask reads it on a background thread.
     */
    private String response;
    /**
     * Reused for two shapes: a MetaDataCategory in loadMetaData and a list of strings in
     * TextureLoadTask.
     */
    private Type responseType;
    private CacheCleaner cache;
    /**
     * Filled by loadMetaData and handed to categoryAdapter in onCreateView.
     */
    private ArrayList<DirectoryCategoryData> categories = new ArrayList<>();
    private MetaDataCategory metaData;

    /**
     * Keeps a single dialog that is created the first time it is needed and reused afterwards.
     * Showing it again while it is already visible does nothing, and hiding it leaves the instance
     * in place. setCancelable(false) stops the user from dismissing it while loading.
     */
    private void showProgress(boolean show) {
        try {
            try {
                if (show) {
                    if (progressDialog == null) {
                        // requireNonNull throws once the fragment is detached; the inner catch
                        // logs that and no dialog is built.
                        progressDialog = new Dialog(AppUtils.getThemedContext(Objects.requireNonNull(getActivity())));
                        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        progressDialog.setContentView(R.layout.custom_dialog_progress);
                        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        progressDialog.setCancelable(false);
                    }
                    if (!progressDialog.isShowing()) {
                        progressDialog.show();
                    }
                } else {
                    if (progressDialog != null) {
                        progressDialog.cancel();
                        progressDialog.hide();
                    }
                }
            } catch (Exception e) {
                Logger.logError(e);
            }
        } catch (Exception e) {
            // logging the first failure may itself fail; log that one too
            Logger.logError(e);
        }
    }

    /**
     * A null or empty directoryPaths counts as empty and shows the empty view; a non-empty one
     * hides it. Visibility is changed only when it differs. The adapter always receives the list,
     * even when it is empty.
     */
    private void refreshList() {
        if (directoryPaths != null && directoryPaths.size() > 0) {
            if (emptyView.getVisibility() == View.VISIBLE) {
                emptyView.setVisibility(View.GONE);
            }
        } else {
            if (emptyView.getVisibility() == View.GONE) {
                emptyView.setVisibility(View.VISIBLE);
            }
        }
        textureAdapter.setItems(directoryPaths);
    }

    private void initImageLoader() {
        try {
            imageLoader = ImageLoader.getInstance();
        } catch (Exception e) {
            Logger.logError(e);
        }
    }

    /**
     * Missing or empty stored metadata, or metadata without texture categories, leaves categories
     * empty. onCreateView then presses back instead of showing the screen.
     */
    private void loadMetaData() {
        categories.clear();
        response = AppUtils.getString(Objects.requireNonNull(getActivity()), "meta_data", "");
        if (response != null && response.length() > 0) {
            Logger.logDebug(logTag, "response:" + response);
            // The anonymous TypeToken subclass captures the generic type for Gson.
            responseType = new TypeToken<MetaDataCategory>() {
            }.getType();
            metaData = new Gson().fromJson(response, responseType);
            if (metaData != null) {
                if (metaData.texture_categoryDatas != null && !metaData.texture_categoryDatas.isEmpty()) {
                    Logger.logDebug(logTag, "texture_categoryDatas:" + metaData.texture_categoryDatas.size());
                    categories.addAll(metaData.texture_categoryDatas);
                }
            }
        }
    }



    /**
     * If any step throws, for example requireNonNull when the activity is gone, the remaining
     * clears are skipped. super.onDestroyView still runs because it sits outside the try.
     */
    @Override
    public void onDestroyView() {
        try {
            // A directory request still in flight is cancelled, so its reply reaches no view.
            if (httpClient != null) {
                httpClient.cancelRequests(Objects.requireNonNull(getActivity()), true);
            }
            response = null;
            responseType = null;
            metaData = null;
            directoryPaths.clear();
            categories.clear();
            // Adapters are emptied and detached so the recycler views drop their item views along
            // with the fragment's view.
            categoryAdapter.clearItems();
            categoryList.removeAllViewsInLayout();
            categoryList.setAdapter(null);
            textureAdapter.clearItems();
            textureList.removeAllViewsInLayout();
            textureList.setAdapter(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroyView();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // loadMetaData runs before the adapters are built, so categories is already filled when
        // setItems is called.
        View view = inflater.inflate(R.layout.fragment_texture, container, false);
        cache = new CacheCleaner(Objects.requireNonNull(getActivity()));
        initImageLoader();
        loadMetaData();
        emptyView = view.findViewById(R.id.imgNoMedia);
        emptyView.setVisibility(View.GONE);
        categoryList = view.findViewById(R.id.list_texture_category);
        categoryList.setLayoutManager(new LinearLayoutManager(Objects.requireNonNull(getActivity()), LinearLayoutManager.HORIZONTAL, false));
        categoryAdapter = new CategoryAdapter(Objects.requireNonNull(getActivity()));
        categoryList.setAdapter(categoryAdapter);
        categoryAdapter.setItems(categories);
        categoryList.setHasFixedSize(true);
        // Each category item carries its DirectoryCategoryData as the view tag. An item without a
        // tag is ignored.
        categoryAdapter.setOnItemClickListener((position, v) -> {
            DirectoryCategoryData directoryCategoryData = (DirectoryCategoryData) v.getTag();
            if (directoryCategoryData != null) {
                Logger.logDebug(logTag, "directoryCategoryData category_id:" + directoryCategoryData.category_id);
                Logger.logDebug(logTag, "directoryCategoryData category_name:" + directoryCategoryData.category_name);

                loadTextures(directoryCategoryData);
            }
        });
        textureList = view.findViewById(R.id.list_texture);
        // Textures are laid out in a grid two columns wide.
        textureList.setLayoutManager(new GridLayoutManager(Objects.requireNonNull(getActivity()), 2));
        textureAdapter = new TextureAdapter(imageLoader);
        textureList.setAdapter(textureAdapter);
        textureList.setHasFixedSize(true);
        // The tag holds the texture's image URL. A missing or empty URL does nothing.
        textureAdapter.setOnItemClickListener((position, v) -> {
            String imageUrl = (String) v.getTag();
            if (imageUrl == null || imageUrl.length() == 0) {
                return;
            }
            if (Objects.requireNonNull(getActivity()) instanceof MainActivity) {
                MainActivity mainActivity = (MainActivity) Objects.requireNonNull(getActivity());
                if (mainActivity != null) {
                    mainActivity.onTextureSelected(imageUrl);
                    // After the URL is handed over, the back press closes this screen.
                    Objects.requireNonNull(getActivity()).onBackPressed();
                }
            }
        });
        // With exactly one category the category strip is hidden, because there is nothing to
        // choose between. The first category is always loaded straight away. With no categories
        // the screen closes at once.
        if (categories.size() != 0) {
            if (categories.size() == 1) {
                categoryList.setVisibility(View.GONE);
            } else {
                categoryList.setVisibility(View.VISIBLE);
            }
            loadTextures(categories.get(0));
        } else {
            Objects.requireNonNull(getActivity()).onBackPressed();
        }

        ImageView imgBack = view.findViewById(R.id.img_cancel);
        imgBack.setOnClickListener(v -> Objects.requireNonNull(getActivity()).onBackPressed());
        return view;
    }

    /**
     * The grid list is cleared before the task starts, so a cache miss followed by an empty or
     * failed fetch leaves nothing from the previous category. Any exception raised while starting
     * the task is only printed.
     */
    private void loadTextures(DirectoryCategoryData category) {
        try {
            directoryPaths.clear();
            new CategoryLoadTask(category).execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The request path is dir_path and category_id joined with no separator. For example, dir_path
     * "tex/" and category_id "12" give "tex/12", while an empty or null dir_path gives just "12".
     */
    private void fetchDirectory(DirectoryCategoryData directoryCategoryData) {
        if (AppUtils.isNetworkAvailable(Objects.requireNonNull(getActivity()))) {
            try {
                String path;
                if (directoryCategoryData.dir_path != null && directoryCategoryData.dir_path.length() != 0) {
                    path = directoryCategoryData.dir_path + directoryCategoryData.category_id;
                } else {
                    path = directoryCategoryData.category_id;
                }
                RequestParams params = ApiConfig.buildParams(path);
                // Cancelling the earlier request means a reply for a previously chosen category
                // cannot overwrite response after the new one is sent.
                if (httpClient != null) {
                    httpClient.cancelRequests(Objects.requireNonNull(getActivity()), true);
                }
                // The arguments set the ports used for http and https.
                httpClient = new AsyncHttpClient(80, 443);
                AppUtils.configureClient(Objects.requireNonNull(getActivity()), httpClient, true);
                httpClient.post(Objects.requireNonNull(getActivity()), ApiConfig.getBaseUrl(), params, new DirectoryResponseHandler(directoryCategoryData));
            } catch (Exception e) {
                Logger.logError(e);
            }
        } else {
            // With no network nothing is fetched and the grid shows the list loadTextures
            // emptied; the progress dialog was already hidden in onPostExecute.
            refreshList();
            alertHelper.showAlert(Objects.requireNonNull(getActivity()), getString(R.string.title_connection), getString(R.string.msg_connection_not_available), false);
        }
    }

    /**
     * Reads the cached paths on a background thread, then decides on the main thread whether the
     * network is needed.
     */
    @SuppressLint("StaticFieldLeak")
    private class CategoryLoadTask extends AsyncTask<Void, Void, DirectoryCategoryData> {
        DirectoryCategoryData category;
        ArrayList<String> paths = new ArrayList<>();

        CategoryLoadTask(DirectoryCategoryData category) {
            this.category = category;
        }

        @Override
        protected DirectoryCategoryData doInBackground(Void... voids) {
            try {
                // This runs on a background thread, so the cached paths go to the task's own list;
                // onPostExecute puts them in the list the adapter shows.
                paths.addAll(cache.getCachedPaths(category.category_id));
            } catch (Exception e) {
                Logger.logError(e);
            }
            // The category is returned so that onPostExecute can pass it on to fetchDirectory.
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
            directoryPaths.clear();
            directoryPaths.addAll(paths);
            // An empty cache falls through to a network fetch, unless the screen was left
            // meanwhile; a non-empty one is shown without asking the server again.
            if (directoryPaths.size() > 0) {
                refreshList();
            } else if (getActivity() != null) {
                fetchDirectory(result);
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class TextureLoadTask extends AsyncTask<Void, Void, Void> {
        DirectoryCategoryData category;
        ArrayList<String> paths = new ArrayList<>();

        TextureLoadTask(DirectoryCategoryData category) {
            this.category = category;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // A null response, which is the case after a failed request because onStart
                // cleared it, skips parsing, so paths stays empty.
                if (response != null && response.length() > 0) {
                    Logger.logDebug(logTag, "response:" + response);
                    responseType = new TypeToken<ArrayList<String>>() {
                    }.getType();
                    ArrayList<String> directoryArrayList = new Gson().fromJson(response, responseType);
                    if (directoryArrayList != null && !directoryArrayList.isEmpty()) {
                        Logger.logDebug(logTag, "directoryArrayList:" + directoryArrayList.size());
                        // The shared list is replaced in onPostExecute only when the reply parses
                        // to a non-empty list; otherwise it keeps what loadTextures left, which is
                        // empty, so refreshList shows the empty view.
                        for (int i = 0; i < directoryArrayList.size(); i++) {
                            // Each URL is stored under the category id, so the next
                            // CategoryLoadTask for this category finds it and skips the network.
                            cache.cachePath(category.category_id, directoryArrayList.get(i));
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
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            showProgress(false);
            if (!paths.isEmpty()) {
                directoryPaths.clear();
                directoryPaths.addAll(paths);
            }
            refreshList();
        }
    }

    /**
     * The library calls onStart first, then onSuccess or onFailure, then onFinish. Parsing is
     * therefore deferred to onFinish, after response has been set.
     */
    private class DirectoryResponseHandler extends AsyncHttpResponseHandler {
        DirectoryCategoryData category;

        DirectoryResponseHandler(DirectoryCategoryData category) {
            this.category = category;
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            try {
                // The bytes are decoded with the charset named by the string resource lbl_utf8. If
                // decoding throws, the error is logged, and response keeps the null set in
                // onStart.
                response = new String(responseBody, getString(R.string.lbl_utf8));
                if (response.length() > 0) {
                    Logger.logDebug(logTag, "DirectoryResponceHandler response:" + response);
                }
            } catch (Exception e) {
                Logger.logError(e);
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            try {
                Logger.logDebug(logTag, "error:" + error.getMessage());
                // Only the dialog is hidden here. onFinish still starts TextureLoadTask, which
                // finds no response and refreshes the grid with the empty list.
                showProgress(false);
            } catch (Exception e) {
                Logger.logError(e);
            }
        }

        @Override
        public void onFinish() {
            super.onFinish();
            // Runs after both success and failure, so every fetch ends with a grid refresh.
            new TextureLoadTask(category).execute();
        }

        @Override
        public void onStart() {
            super.onStart();
            // drop any earlier body so a failed request is not cached under this category
            response = null;
            // The dialog stays up until TextureLoadTask finishes or onFailure hides it.
            showProgress(true);
        }
    }

    /**
     * Returns a fixed name for this fragment that does not depend on class-name reflection.
     */
    public static String getFragmentName() {
        return "TextureFragment";
    }
}
