/*
 * Shows tattoo categories in a horizontal strip and the tattoo names of the chosen category in a
 * two-column grid; tapping a name hands it to MainActivity and closes the screen. Categories come
 * from JSON read through AppUtils.getString under the key meta_data. For each category,
 * LoadTattooNamesTask first reads names cached in CacheCleaner. When none are cached, fetchTattoos
 * posts a request, DirectoryResponseHandler keeps the reply text in the shared responseJson field,
 * and SaveTattooNamesTask parses it, caches each name and refreshes the grid. The fields
 * responseJson, responseType and tattooNames are shared by all these steps, and every grid update
 * goes through refreshTattooList.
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
import com.hd.fashion.db.CacheCleaner;
import com.google.gson.reflect.TypeToken;
import com.hd.fashion.adapter.TattooCategoryAdapter;
import com.hd.fashion.adapter.TattooAdapter;
import com.hd.fashion.api.ApiConfig;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.google.gson.Gson;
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

public class TattoosFragment extends Fragment {

    /**
     * Log tag passed to every Logger.debug call in this class.
     */
    private String TAG = TattoosFragment.class.getSimpleName();
    public DialogHelper dialogHelper = new DialogHelper();

    private TattooAdapter tattooAdapter;
    private ImageLoader imageLoader;
    private RecyclerView tattooList;
    private ArrayList<String> tattooNames = new ArrayList<>();

    /**
     * Created on the first showProgress(true) and reused afterwards, so the load task, the network
     * handler and the save task all show and hide this one dialog.
     */
    private Dialog progressDialog;

    /**
     * Replaced on each download. The previous client's requests are cancelled first, and
     * onDestroyView cancels the current one.
     */
    private AsyncHttpClient httpClient;

    private TattooCategoryAdapter categoryAdapter;
    private RecyclerView categoryList;
    private ArrayList<DirectoryCategoryData> categories = new ArrayList<>();

    /**
     * Holds the meta data JSON after loadMetaData, then the text of the last network reply, which
     * SaveTattooNamesTask parses.
     */
    private String responseJson;
    private Type responseType;
    private MetaDataCategory metaData;

    private TextView noMediaView;

    private CacheCleaner dbHelper;

    /**
     * Showing builds the dialog once, with no title, a transparent background and no cancel, and
     * shows it only if it is not already showing, so repeated calls from onPreExecute and onStart
     * do not stack. Hiding cancels and then hides it. Any exception is logged rather than thrown,
     * so the dialog never stops a load.
     */
    private void showProgress(boolean show) {
        try {
            if(show)
            {
                if (progressDialog == null)
                {
                    progressDialog = new Dialog(AppUtils.getThemedContext(getActivity()));
                    progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    progressDialog.setContentView(R.layout.custom_dialog_progress);
                    progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    progressDialog.setCancelable(false);
                }
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            }
            else
            {
                if (progressDialog != null)
                {
                    progressDialog.cancel();
                    progressDialog.hide();
                }
            }
        }catch (Exception e){
            Logger.logException(e);
        }
    }

    /**
     * Shows the no-media text when the list is null or empty and hides it otherwise, changing
     * visibility only when it differs. It then hands the shared list to the adapter.
     */
    private void refreshTattooList(){
        if (tattooNames != null && tattooNames.size() > 0){
            if(noMediaView.getVisibility() == View.VISIBLE) {
                noMediaView.setVisibility(View.GONE);
            }
        }else {
            if(noMediaView.getVisibility() == View.GONE) {
                noMediaView.setVisibility(View.VISIBLE);
            }
        }
        tattooAdapter.setItems(tattooNames);
    }

    private void initImageLoader() {
        try{
            // If getInstance throws, imageLoader stays null and is passed to TattooAdapter as
            // such.
            imageLoader = ImageLoader.getInstance();
        }catch (Exception e){
            Logger.logException(e);
        }
    }

    /**
     * Rebuilds categories from the stored JSON. A missing or empty string, a null parse result or
     * no tattoo categories leave the list empty, and onCreateView then leaves the screen.
     */
    private void loadMetaData(){
        categories.clear();
        responseJson = AppUtils.getString(getActivity(),
                "meta_data", "");
        if (responseJson != null && responseJson.length() > 0) {
            Logger.debug(TAG, "response:" + responseJson);
            responseType = new TypeToken<MetaDataCategory>() {
            }.getType();
            metaData = new Gson().fromJson(responseJson, responseType);
            if (metaData != null) {
                if (metaData.tattoos_categoryDatas != null &&
                        !metaData.tattoos_categoryDatas.isEmpty()) {
                    Logger.debug(TAG, "tattoos_categoryDatas:" +
                            metaData.tattoos_categoryDatas.size());
                    categories.addAll(metaData.tattoos_categoryDatas);
                }
            }
        }
    }

    /**
     * Returns a fixed name for this fragment, independent of any instance.
     */
    public static String getFragmentName() {
        return "TattoosFragment";
    }

    /**
     * Drops the data and adapters of both lists. Everything runs inside one try, so any exception
     * is printed and super.onDestroyView still runs.
     */
    @Override
    public void onDestroyView() {
        try {
            // A category download still in flight is cancelled, so its reply reaches no view.
            if (httpClient != null) {
                httpClient.cancelRequests(getActivity(), true);
            }
            // Cleared so the next onCreateView reloads the meta data from scratch.
            responseJson = null;
            responseType = null;
            metaData = null;
            tattooNames.clear();
            categories.clear();
            categoryAdapter.clear();

            // Removes the row views before the adapter is detached, so neither list keeps views or
            // an adapter from the old layout.
            categoryList.removeAllViewsInLayout();
            categoryList.setAdapter(null);

            tattooAdapter.clear();
            tattooList.removeAllViewsInLayout();
            tattooList.setAdapter(null);
        }catch (Exception e){
            e.printStackTrace();
        }
        super.onDestroyView();
    }

    /**
     * The order matters: the image loader and the categories must be ready before the adapters get
     * them, and tattooAdapter and noMediaView must exist before loadCategory, because its task
     * ends in refreshTattooList.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_tattoos, container, false);
        dbHelper = new CacheCleaner(getActivity());

        initImageLoader();
        loadMetaData();

        noMediaView = rootView.findViewById(R.id.imgNoMedia);
        // Hidden at first; refreshTattooList shows it once a category ends with no names.
        noMediaView.setVisibility(View.GONE);

        // Category View
        categoryList = rootView.findViewById(R.id.list_tattoos_category);
        categoryList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        categoryAdapter =
                new TattooCategoryAdapter(getActivity());
        categoryList.setAdapter(categoryAdapter);
        categoryAdapter.setItems(categories);
        categoryList.setHasFixedSize(true);
        // Expects the clicked view's tag to hold its category. A null tag is ignored; otherwise
        // that category is loaded, replacing the grid's contents.
        categoryAdapter.setOnItemClickListener((position, view) -> {
            DirectoryCategoryData directoryCategoryData = (DirectoryCategoryData)view.getTag();
            if (directoryCategoryData != null){
                Logger.debug(TAG, "directoryCategoryData category_id:" +
                        directoryCategoryData.category_id);
                Logger.debug(TAG, "directoryCategoryData category_name:" +
                        directoryCategoryData.category_name);
                loadCategory(directoryCategoryData);
            }
        });

        // Tattoo View
        tattooList = rootView.findViewById(R.id.list_tattoos);
        tattooList.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        // Gets null if initImageLoader failed.
        tattooAdapter = new TattooAdapter(imageLoader);
        tattooList.setAdapter(tattooAdapter);
        tattooList.setHasFixedSize(true);
        // Takes the name from the view's tag and ignores null or empty names. Only a MainActivity
        // host receives it, and the back press then closes this screen.
        tattooAdapter.setOnItemClickListener((position, view) -> {
            String tattoo = (String)view.getTag();
            if (tattoo != null && tattoo.length() != 0){
                if (getActivity() instanceof MainActivity){
                    MainActivity activity = (MainActivity)getActivity();
                    if (activity != null) {
                        activity.onTattooSelected(tattoo);
                        getActivity().onBackPressed();
                    }
                }
            }
        });

        // With one category the strip is hidden, as there is nothing to choose, and the first
        // category always loads at once. With none, the screen is left immediately.
        if(categories.size() != 0) {
            if(categories.size() == 1)
                categoryList.setVisibility(View.GONE);
            else
                categoryList.setVisibility(View.VISIBLE);

            loadCategory(categories.get(0));
        }
        else {
            getActivity().onBackPressed();
        }

        ImageView imgCancel = rootView.findViewById(R.id.img_cancel);
        imgCancel.setOnClickListener(v -> getActivity().onBackPressed());
        return rootView;
    }

    /**
     * Empties tattooNames before the task starts, but the grid is not redrawn until the task ends.
     * Each call starts a new task, and any exception from starting it is printed.
     */
    private void loadCategory(DirectoryCategoryData directoryCategoryData){
        try {
            tattooNames.clear();
            new LoadTattooNamesTask(directoryCategoryData).execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Reads cached tattoo names of a category; downloads them when none are cached.
    @SuppressLint("StaticFieldLeak")
    private class LoadTattooNamesTask extends AsyncTask<Void, Void, DirectoryCategoryData> {
        /**
         * Passed through doInBackground to onPostExecute, which needs it for a possible download.
         */
        DirectoryCategoryData category;
        ArrayList<String> names = new ArrayList<>();

        LoadTattooNamesTask(DirectoryCategoryData category) {
            this.category = category;
        }

        @Override
        protected DirectoryCategoryData doInBackground(Void... params) {
            try {
                // Runs off the main thread, so the names go to the task's own list, which
                // onPostExecute puts in the shared one. A failed read leaves it empty, which
                // triggers the download there.
                names.addAll(dbHelper.getTattoos(category.category_id));
            }catch (Exception e){
                Logger.logException(e);
            }
            return category;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The spinner covers the cache read; onPostExecute hides it before any download shows
            // it again.
            showProgress(true);
        }

        @Override
        protected void onPostExecute(DirectoryCategoryData category) {
            super.onPostExecute(category);
            showProgress(false);
            tattooNames.clear();
            tattooNames.addAll(names);
            // An empty cache for this category falls through to a network download, unless the
            // screen was left meanwhile. A non-empty cache is shown without contacting the server.
            if (tattooNames.size() > 0)
                refreshTattooList();
            else if (getActivity() != null)
                fetchTattoos(category);
        }
    }

    /**
     * The request key is dir_path followed by category_id when dir_path is non-empty, else
     * category_id alone; for example, dir_path "sets/" and id "7" give "sets/7". Without a
     * network, no request is sent and an alert is shown.
     */
    private void fetchTattoos(DirectoryCategoryData category) {
        if (AppUtils.isNetworkAvailable(getActivity())) {
            try {
                String key = category.dir_path != null &&
                        category.dir_path.length() != 0 ? category.dir_path + category.category_id :
                        category.category_id;

                RequestParams requestParams = ApiConfig.buildParams(key);
                // Cancels any request still running for this activity, so an older reply cannot
                // overwrite responseJson for the newly chosen category.
                if (httpClient != null) {
                    httpClient.cancelRequests(getActivity(), true);
                }
                // Uses ports 80 and 443 for plain and secure connections.
                httpClient = new AsyncHttpClient(false,
                        80,
                        443);
                AppUtils.configureClient(getActivity(), httpClient, true);
                // The handler keeps the category, so the reply is cached under that category's id.
                httpClient.post(getActivity(),
                        ApiConfig.getDirectoryUrl(),
                        requestParams,
                        new DirectoryResponseHandler(category));
            } catch (Exception e) {
                Logger.logException(e);
            }
        } else {
            // The grid shows the list loadCategory emptied.
            refreshTattooList();
            dialogHelper.showAlert(getActivity(),
                    getString(R.string.title_connection),
                    getString(R.string.msg_connection_not_available),
                    false);
        }
    }

    // Parses the downloaded tattoo names, caches them for the category and shows them.
    @SuppressLint("StaticFieldLeak")
    private class SaveTattooNamesTask extends AsyncTask<Void, Void, Void> {
        /**
         * The category whose id the parsed names are stored under.
         */
        DirectoryCategoryData category;
        ArrayList<String> names = new ArrayList<>();

        SaveTattooNamesTask(DirectoryCategoryData category) {
            this.category = category;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Reads the shared field set by onSuccess, or null after onFailure, in which case
                // nothing is parsed and names stays empty.
                if (responseJson != null && responseJson.length() > 0) {
                    Logger.debug(TAG, "response:" + responseJson);
                    // Overwrites the shared responseType, which loadMetaData set to the meta data
                    // type, with a list-of-strings type.
                    responseType = new TypeToken<ArrayList<String>>() {
                    }.getType();
                    ArrayList<String> directoryArrayList = new Gson().fromJson(responseJson, responseType);
                    // The list is replaced in onPostExecute, only when the reply parses to a
                    // non-empty array. Otherwise tattooNames keeps its previous content and
                    // refreshTattooList shows the no-media text if that is empty.
                    if (directoryArrayList != null && !directoryArrayList.isEmpty()) {
                        Logger.debug(TAG, "directoryArrayList:" + directoryArrayList.size());
                        // Each name is stored in the cache under the category id and added to
                        // names, in reply order. This loop does not skip duplicates.
                        for (int i = 0; i < directoryArrayList.size(); i++) {
                            dbHelper.addTattoo(category.category_id, directoryArrayList.get(i));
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
            // Runs on the main thread, so the shared list and the grid are changed only here.
            showProgress(false);
            if (!names.isEmpty()) {
                tattooNames.clear();
                tattooNames.addAll(names);
            }
            refreshTattooList();
        }
    }


    /**
     * The library calls onStart, then onSuccess or onFailure, then onFinish, so every reply, good
     * or bad, ends in a SaveTattooNamesTask.
     */
    private class DirectoryResponseHandler extends AsyncHttpResponseHandler {
        DirectoryCategoryData category;

        DirectoryResponseHandler(DirectoryCategoryData category) {
            this.category = category;
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBytes, Throwable throwable) {
            try {
                Logger.debug(TAG, "error:" + throwable.getMessage());
                // Hides the spinner opened in onStart. The save task still runs afterwards through
                // onFinish, and finds no reply to parse.
                responseJson = null;
                showProgress(false);
            } catch (Exception e) {
                Logger.logException(e);
            }
        }

        @Override
        public void onFinish() {
            super.onFinish();
            // onFinish runs after both onSuccess and onFailure, so the save task always starts and
            // parses whatever responseJson holds at that moment. After a failure that is null,
            // since onFailure empties it.
            new SaveTattooNamesTask(category).execute();
        }

        @Override
        public void onStart() {
            super.onStart();
            // Shows the spinner for the whole request. It is hidden by onFailure, or by the save
            // task after onFinish.
            showProgress(true);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBytes) {
            try {
                // Decodes the body with the charset named by the lbl_utf8 resource. Any exception
                // while decoding is logged, and onFinish still starts the save task.
                responseJson = new String(responseBytes, getString(R.string.lbl_utf8));
                if (responseJson.length() > 0) {
                    Logger.debug(TAG, "DirectoryResponceHandler response:" + responseJson);
                }
            } catch (Exception e) {
                Logger.logException(e);
            }
        }
    }
}
