/*
 * Shows a scrolling list of shayari for one category, or the favourites when the category id is
 * "-999", and lets each row be shared, copied, edited, opened or toggled as a favourite.
 * LoadShayariTask first fills shayariList from the local database. If a normal category has no
 * stored rows, it calls fetchShayariPage, which posts a paged request. ShayariResponseHandler
 * keeps the response text in responseBody and, when the request finishes, starts FetchShayariTask
 * to parse it, store the rows and append them. The loadMoreEnabled flag links these steps: it is
 * cleared before each request, set again only when more pages may exist, and the scroll listener
 * asks for a page only while it is set.
 */
package com.hd.fashion.shayari;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.objects.ShayariData;
import com.android.objects.ShayariDataList;
import com.hd.fashion.MyApplication;
import com.hd.fashion.ShayariActivity;
import com.hd.fashion.adapter.ShayariListAdapter;
import com.hd.fashion.api.ApiConfig;
import com.hd.fashion.db.CacheCleaner;
import com.google.gson.Gson;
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

public class ShayariListFragment extends Fragment {

    public DialogHelper dialogHelper = new DialogHelper();
    private TextView emptyView;
    private RecyclerView recyclerView;
    private String logTag = ShayariListFragment.class.getSimpleName();
    private AsyncHttpClient httpClient;
    /**
     * categoryId comes from the "category_id" argument and selects both the database rows and the
     * server page. responseBody carries the last response text from onSuccess or onFailure to
     * FetchShayariTask.
     */
    private String categoryId, responseBody;
    private ShayariListAdapter adapter;
    private Type responseType;
    /**
     * Parsed form of responseBody, kept in a field until onDestroyView drops it.
     */
    private ShayariDataList shayariDataList;
    /**
     * Rows backing the adapter. Both tasks append to this list, and loadCachedShayari replaces its
     * content with what MyApplication returns.
     */
    private ArrayList<ShayariData> shayariList = new ArrayList<>();
    /**
     * Local store used for downloaded rows per category and for the favourite state of each row.
     */
    private CacheCleaner shayariDatabase;
    /**
     * Starts false, so no scroll can fetch until one of the tasks decides whether more pages
     * exist.
     */
    private boolean loadMoreEnabled = false;
    /**
     * Built once by showProgress and reused for every later show and hide.
     */
    private Dialog progressDialog;

    /**
     * Paging trigger. It casts the layout manager to LinearLayoutManager, so it relies on the
     * manager set in onCreateView.
     */
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            final LinearLayoutManager lm = (LinearLayoutManager) recyclerView.getLayoutManager();
            // getChildCount counts only the rows currently attached, which is about the number
            // visible on screen.
            final int visibleItemCount = recyclerView.getChildCount();
            final int totalItemCount = lm.getItemCount();
            final int firstVisibleItem = lm.findFirstVisibleItemPosition();

            // request the next page once the list is within 5 items of its end
            boolean loadMore = (visibleItemCount + firstVisibleItem >= totalItemCount - 5);

            // loadMoreEnabled is true only while another page is expected and no request is pending.
            // fetchShayariPage clears it before posting, so repeated scroll events near the end
            // send one request. Example: 6 visible rows starting at position 15 of 25 gives 21 >=
            // 20, so a page is requested.
            if (loadMore && isLoadMoreEnabled()) {
                fetchShayariPage();
            }

        }
    };

    /**
     * Picks the empty message for the category and shows emptyView only when shayariList has no
     * rows. It then hands the list to the adapter, so callers also use it to refresh the list
     * after new rows arrive or a favourite changes.
     */
    private void updateEmptyView() {
        try {
            if (categoryId != null && categoryId.equalsIgnoreCase("-999")) {
                emptyView.setText(getString(R.string.no_favourite_data));
            } else {
                emptyView.setText(getString(R.string.no_data_found));
            }

            if (shayariList != null && shayariList.size() > 0) {
                if (emptyView.getVisibility() == View.VISIBLE) {
                    emptyView.setVisibility(View.GONE);
                }
            } else {
                if (emptyView.getVisibility() == View.GONE) {
                    emptyView.setVisibility(View.VISIBLE);
                }
            }
            adapter.setData(shayariList);
        } catch (Exception e) {
            Logger.logError(e);
        }
    }

    /**
     * Requests the page numbered by adapter.getPageIndex() for categoryId. Without a network it
     * only shows an alert and leaves loadMoreEnabled unchanged.
     */
    private void fetchShayariPage() {
        if (AppUtils.isNetworkAvailable(getActivity())) {
            try {
                RequestParams requestParams = ApiConfig.buildShayariParams(getActivity(), categoryId, String.valueOf(adapter.getPageIndex()));
                // Cleared before posting so the scroll listener cannot start a second request, and
                // so onFinish knows to parse the response.
                disableLoadMore();

                // Any earlier request still in flight on the old client is cancelled before a new
                // client replaces it.
                if (httpClient != null) {
                    httpClient.cancelRequests(getActivity(), true);
                }
                httpClient = new AsyncHttpClient(false, 80, 443);
                AppUtils.configureClient(getActivity(), httpClient, true);
                httpClient.post(getActivity(), ApiConfig.getShayariUrl(), requestParams, new ShayariResponseHandler());
            } catch (Exception e) {
                Logger.logError(e);
            }
        } else {
            dialogHelper.showAlert(getActivity(), getString(R.string.title_connection), getString(R.string.msg_connection_not_available), false);
        }
    }

    /**
     * The list is kept across views, so it is cleared first; otherwise a recreated view would show
     * each row twice.
     */
    private void loadShayari() {
        try {
            shayariList.clear();
            new LoadShayariTask().execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean isLoadMoreEnabled() {
        return loadMoreEnabled;
    }

    private void enableLoadMore() {
        loadMoreEnabled = true;
    }

    private void disableLoadMore() {
        loadMoreEnabled = false;
    }

    @Override
    public void onDestroyView() {
        // This cancels the page request, closes the progress dialog, releases the parsed response
        // and detaches the adapter from the view. shayariList is kept, but loadShayari clears it on
        // the next onCreateView.
        try {
            if (httpClient != null) {
                httpClient.cancelRequests(getActivity(), true);
            }
            showProgress(false);
            responseBody = null;
            responseType = null;
            shayariDataList = null;
            adapter.clear();
            recyclerView.removeAllViewsInLayout();
            recyclerView.setAdapter(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroyView();
    }

    /**
     * Refills shayariList from the list MyApplication returns. Both tasks call it right after
     * cacheShayariList. Any exception, such as a context that is not MyApplication, is only
     * logged.
     */
    private void loadCachedShayari(Context context) {
        try {
            MyApplication app = (MyApplication) context.getApplicationContext();
            shayariList.clear();
            shayariList.addAll(app.getCachedShayari());
        } catch (Exception e) {
            Logger.logError(e);
        }
    }

    /**
     * With true, it builds the dialog on first use (untitled, not cancelable, transparent
     * background, loading text, ProgressDrawable spinner) and shows it if hidden. With false, it
     * cancels and hides the dialog if it exists. Exceptions are only logged.
     */
    private void showProgress(boolean isShow) {
        try {
            if (isShow) {
                if (progressDialog == null) {
                    progressDialog = new Dialog(getActivity());
                    progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    progressDialog.setContentView(R.layout.custom_dialog_progress);
                    progressDialog.setCancelable(false);

                    Window window = progressDialog.getWindow();
                    if (window != null) {
                        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        TextView txtDialog = window.findViewById(R.id.txt_message);
                        txtDialog.setText(getString(R.string.loading));

                        ProgressBar progressBar = window.findViewById(R.id.custom_progress);
                        progressBar.setIndeterminateDrawable(new ProgressDrawable());
                    }
                }

                // Several callbacks in a row ask for the dialog, such as onPreExecute after the
                // handler's onStart, so it is shown only when not already visible.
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
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a "category_id" argument the fragment uses category "17".
        if (getArguments() != null && getArguments().containsKey("category_id")) {
            categoryId = getArguments().getString("category_id");
        } else {
            categoryId = "17";
        }
    }

    /**
     * Turns the title's HTML into plain text by setting it on emptyView and reading it back. It
     * then asks ShayariActivity to share that text with the package "com.whatsapp". Under any
     * other activity nothing is shared.
     */
    private void shareToWhatsApp(ShayariData shayariData) {
        // The two-argument fromHtml with FROM_HTML_MODE_LEGACY exists from API 24 (N); older
        // versions use the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            emptyView.setText(Html.fromHtml(shayariData.title, Html.FROM_HTML_MODE_LEGACY));
        } else {
            emptyView.setText(Html.fromHtml(shayariData.title));
        }

        if (getActivity() instanceof ShayariActivity) {
            ShayariActivity activity = (ShayariActivity) getActivity();
            if (activity != null) {
                activity.shareText(getActivity(), emptyView.getText().toString(), "com.whatsapp");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_shayari_list, container, false);

        // Created per view and used by the item listener and both tasks.
        shayariDatabase = new CacheCleaner(getActivity());
        Logger.logDebug(logTag, "category_id:" + categoryId);

        emptyView = v.findViewById(R.id.imgNoMedia);
        emptyView.setVisibility(View.GONE);

        recyclerView = v.findViewById(R.id.list_shayari);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Added before any data arrives, but it does nothing until a task sets loadMoreEnabled.
        recyclerView.addOnScrollListener(scrollListener);

        adapter = new ShayariListAdapter(getActivity());
        recyclerView.setAdapter(adapter);

        // Each clicked view carries its ShayariData as its tag, and pos is its index in
        // shayariList. A view without a tag is ignored. The view id picks the action.
        adapter.setOnItemActionListener((pos, view) -> {
            ShayariData shayariData = (ShayariData) view.getTag();
            if (shayariData != null) {
                if (view.getId() == R.id.img_share) {
                    shareShayari(shayariData);
                } else if (view.getId() == R.id.img_share_whatup) {
                    // WhatsApp sharing runs only when that package is installed; otherwise a toast
                    // asks the user to install it first.
                    if (AppUtils.isAppInstalled(getActivity(), "com.whatsapp")) {
                        shareToWhatsApp(shayariData);
                    } else {
                        dialogHelper.showToast(getActivity(), getString(R.string.msg_install_application_first));
                    }
                } else if (view.getId() == R.id.img_edit_shayari) {

                    // Same HTML-to-plain-text step as in shareToWhatsApp, here feeding the edit
                    // screen in ShayariActivity.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        emptyView.setText(Html.fromHtml(shayariData.title, Html.FROM_HTML_MODE_LEGACY));
                    } else {
                        emptyView.setText(Html.fromHtml(shayariData.title));
                    }

                    if (getActivity() instanceof ShayariActivity) {
                        ShayariActivity activity = (ShayariActivity) getActivity();
                        if (activity != null) {
                            activity.editShayari(emptyView.getText().toString());
                        }
                    }
                } else if (view.getId() == R.id.img_favourite) {
                    // Flips the favourite state on the row object and in the database, writes the
                    // object back at pos, and refreshes the adapter through updateEmptyView.
                    if (shayariDatabase.isFavourite(shayariData)) {
                        shayariData.is_favourite = false;
                        shayariDatabase.removeFavourite(shayariData);
                    } else {
                        shayariData.is_favourite = true;
                        shayariDatabase.addFavourite(shayariData);
                    }
                    shayariList.set(pos, shayariData);
                    updateEmptyView();
                } else if (view.getId() == R.id.img_copy_to_clipboard) {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        emptyView.setText(Html.fromHtml(shayariData.title, Html.FROM_HTML_MODE_LEGACY));
                    } else {
                        emptyView.setText(Html.fromHtml(shayariData.title));
                    }

                    try {
                        // The plain-text title is copied under the R.string.lbl_message label. The
                        // toast is shown even when the clipboard service is null.
                        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText(getString(R.string.lbl_message), emptyView.getText().toString());
                        if (clipboard != null) {
                            clipboard.setPrimaryClip(clip);
                        }
                        Toast.makeText(getActivity(), getString(R.string.msg_caption_copied), Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        Logger.logError(e);
                    }
                } else if (view.getId() == R.id.lay_my_shayari) {
                    // Tapping the row body passes the chosen position to ShayariActivity.
                    if (getActivity() instanceof ShayariActivity) {
                        ShayariActivity activity = (ShayariActivity) getActivity();
                        if (activity != null) {
                            activity.onShayariClicked(pos);
                        }
                    }
                }
            }
        });

        // Sets the empty message up front; whether the view is shown is decided later by
        // updateEmptyView.
        if (categoryId != null && categoryId.equalsIgnoreCase("-999")) {
            emptyView.setText(getString(R.string.no_favourite_data));
        } else {
            emptyView.setText(getString(R.string.no_data_found));
        }

        // Loading starts only after the adapter, the listeners and emptyView exist, because the
        // tasks write to all of them.
        loadShayari();
        return v;
    }

    /**
     * Hands the list to MyApplication. If the context is not a MyApplication, the cast fails and
     * the error is only logged.
     */
    private void cacheShayariList(Context context, ArrayList<ShayariData> shayariList) {
        try {
            MyApplication application = (MyApplication) context.getApplicationContext();
            application.setCachedShayari(shayariList);
        } catch (Exception e) {
            Logger.logError(e);
        }
    }

    /**
     * Same HTML-to-text step as shareToWhatsApp, but passes an empty package name to shareText.
     */
    private void shareShayari(ShayariData shayariData) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            emptyView.setText(Html.fromHtml(shayariData.title, Html.FROM_HTML_MODE_LEGACY));
        } else {
            emptyView.setText(Html.fromHtml(shayariData.title));
        }

        if (getActivity() instanceof ShayariActivity) {
            ShayariActivity activity = (ShayariActivity) getActivity();
            if (activity != null) {
                activity.shareText(getActivity(), emptyView.getText().toString(), "");
            }
        }
    }

    public static String getFragmentTag() {
        return "ShayariListFragment";
    }

    /**
     * The library calls onStart, then onSuccess or onFailure, then onFinish, and parsing begins
     * only in onFinish.
     */
    private class ShayariResponseHandler extends AsyncHttpResponseHandler {
        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBytes, Throwable error) {
            try {
                Logger.logDebug(logTag, "error:" + error.getMessage());
                // A failed page has no body, so FetchShayariTask must not parse the previous one.
                responseBody = null;
                showProgress(false);
            } catch (Exception e) {
                Logger.logError(e);
            }
        }

        @Override
        public void onFinish() {
            super.onFinish();
            Logger.logDebug(logTag, "onFinish:Call");
            // fetchShayariPage cleared the flag before sending, so after a request this normally
            // starts parsing responseBody. That field holds the body stored by onSuccess, or null
            // after onFailure.
            if (!isLoadMoreEnabled()) {
                new FetchShayariTask().execute();
            } else {
                showProgress(false);
            }
        }

        @Override
        public void onStart() {
            super.onStart();
            showProgress(true);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBytes) {
            try {
                // Decodes the bytes with the charset name held in R.string.lbl_utf8 and keeps the
                // text for FetchShayariTask.
                responseBody = new String(responseBytes, getString(R.string.lbl_utf8));

                if (responseBody.length() > 0) {
                    Logger.logDebug(logTag, "ShayariResponceHandler response:" + responseBody);
                }
            } catch (Exception e) {
                Logger.logError(e);
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class FetchShayariTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {
            try {

                if (responseBody != null && responseBody.length() > 0) {
                    responseType = new TypeToken<ShayariDataList>() {
                    }.getType();
                    shayariDataList = new Gson().fromJson(responseBody, responseType);

                    // The result is false for statuscode 0, for any status other than 1, for a 1
                    // with no rows, for a null or empty body, and for any exception.
                    if (shayariDataList != null && shayariDataList.statuscode == 0) {
                        return false;
                    } else if (shayariDataList != null && shayariDataList.statuscode == 1) {
                        if (shayariDataList.shayariDatas != null && !shayariDataList.shayariDatas.isEmpty()) {
                            for (int i = 0; i < shayariDataList.shayariDatas.size(); i++) {
                                // Each downloaded row is stored under the current category, so a
                                // later LoadShayariTask for this category can show it without the
                                // network.
                                shayariDatabase.saveShayari(shayariDataList.shayariDatas.get(i), categoryId);

                                shayariDataList.shayariDatas.get(i).is_favourite = shayariDatabase.isFavourite(shayariDataList.shayariDatas.get(i));
                                shayariList.add(shayariDataList.shayariDatas.get(i));
                            }

                            cacheShayariList(getActivity(), shayariList);
                            loadCachedShayari(getActivity());

                            // a page shorter than 20 items is the last one
                            if (shayariDataList.shayariDatas.size() < 20) {
                                // For example, a page of 12 rows returns false and scrolling stops
                                // requesting pages; a page of 20 returns true below.
                                return false;
                            }
                            return true;
                        }
                    }
                    return false;
                }
            } catch (Exception e) {
                Logger.logError(e);
            }
            return false;
        }

        /**
         * On the main thread, hides progress and refreshes the adapter. It then sets
         * loadMoreEnabled in a message posted to recyclerView, so the flag changes only after the
         * refreshed list has been handed to the adapter.
         */
        @Override
        protected void onPostExecute(Boolean loadMore) {
            super.onPostExecute(loadMore);
            Logger.logDebug(logTag, "onPostExecute:Call");
            showProgress(false);
            updateEmptyView();

            recyclerView.post(() -> {
                if (!loadMore) {
                    disableLoadMore();
                } else {
                    enableLoadMore();
                }
            });
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Logger.logDebug(logTag, "onPreExecute:Call");
            showProgress(true);
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class LoadShayariTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                // "-999" is the favourites pseudo-category
                if (categoryId != null && categoryId.equalsIgnoreCase("-999")) {
                    shayariList.addAll(shayariDatabase.getFavourites());
                } else {
                    shayariList.addAll(shayariDatabase.getShayariByCategory(categoryId));
                    Logger.logDebug(logTag, "shayariDatas:" + shayariList.size());

                    if (shayariList.size() > 0) {
                        for (int i = 0; i < shayariList.size(); i++) {
                            // Each stored row gets its current favourite flag from the database,
                            // so the list matches toggles made earlier.
                            shayariList.get(i).is_favourite = shayariDatabase.isFavourite(shayariList.get(i));
                        }
                    }
                }

                cacheShayariList(getActivity(), shayariList);
                loadCachedShayari(getActivity());
            } catch (Exception e) {
                Logger.logError(e);
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            showProgress(false);
            boolean loadMore = result;

            try {
                // The favourites list never pages, so loading more stays off for "-999".
                if (categoryId != null && categoryId.equalsIgnoreCase("-999")) {
                    updateEmptyView();
                    disableLoadMore();
                } else {
                    if (shayariList.size() > 0) {
                        updateEmptyView();

                        recyclerView.post(() -> {
                            if (!loadMore) {
                                disableLoadMore();
                            } else {
                                enableLoadMore();
                            }
                        });
                    } else {
                        // A normal category with no stored rows fetches its first page from the
                        // server at once.
                        fetchShayariPage();
                    }
                }
            } catch (Exception e) {
                Logger.logError(e);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(true);
        }
    }

}
