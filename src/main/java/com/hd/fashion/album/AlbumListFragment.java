/*
 * Lists saved images in a vertical RecyclerView and routes each row's buttons to wallpaper,
 * sharing, deletion or the detail screen in the host AlbumActivity. onCreateView sets up the list
 * and adapter, then starts LoadAlbumTask. The task clears albumPaths and shows a progress dialog
 * on the UI thread, fills albumPaths from AppUtils.getSavedImages() on a background thread, then
 * hides the dialog and passes the list to updateList. A confirmed delete runs a new task to
 * refresh the rows. An empty result shows the no-media text instead of rows.
 */
package com.hd.fashion.album;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.hd.fashion.AlbumActivity;
import com.hd.fashion.adapter.AlbumListAdapter;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.hd.fashion.tattoo.name.my.photo.editor.R;
import com.hd.fashion.ui.DialogHelper;
import com.hd.fashion.util.AppUtils;
import com.hd.fashion.util.Logger;
import com.hd.fashion.widget.ProgressDrawable;

import java.io.File;
import java.util.ArrayList;
import java.util.Objects;

public class AlbumListFragment extends Fragment {

    private RecyclerView recyclerView;
    private AlbumListAdapter adapter;
    public DialogHelper toastHelper = new DialogHelper();
    /**
     * Shared by LoadAlbumTask and the adapter: written on a background thread, then read on the UI
     * thread after the task finishes.
     */
    private ArrayList<String> albumPaths = new ArrayList<String>();
    private TextView noMediaText;
    /**
     * Built by the first showProgress(true) and reused by every later load.
     */
    private Dialog progressDialog;
    private ImageLoader imageLoader;

    /**
     * Holds the delete confirmation currently shown, so a new one can dismiss it first.
     */
    private AlertDialog alertDialog;

    public AlbumListFragment() {
        // Required empty public constructor
    }

    public static String getFragmentName() {
        return "AlbumListFragment";
    }

    /**
     * Builds the non-cancellable loading dialog once and reuses it; hiding does nothing if it was
     * never built, and any exception is logged rather than thrown.
     */
    private void showProgress(boolean isShow) {
        try {
            if (isShow) {
                if (progressDialog == null) {
                    progressDialog = new Dialog(Objects.requireNonNull(getActivity()));
                    progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    progressDialog.setContentView(R.layout.custom_dialog_progress);
                    progressDialog.setCancelable(false);
                    Window dialogWindow = progressDialog.getWindow();

                    if (dialogWindow != null) {
                        dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        ((TextView) dialogWindow.findViewById(R.id.txt_message)).setText(getString(R.string.loading));
                        ((ProgressBar) dialogWindow.findViewById(R.id.custom_progress)).setIndeterminateDrawable(new ProgressDrawable());
                    }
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
            Logger.logException(e);
        }
    }

    /**
     * If getInstance fails, the field stays null and the adapter is created with a null loader.
     */
    private void initImageLoader() {
        try {
            imageLoader = ImageLoader.getInstance();
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_album_list, container, false);

        // Must run before the adapter is created below, because the adapter receives this loader.
        initImageLoader();
        // Initialize recycler view
        recyclerView = rootView.findViewById(R.id.list_my_album);
        recyclerView.setLayoutManager(new LinearLayoutManager(Objects.requireNonNull(getActivity()), RecyclerView.VERTICAL, false));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        adapter = new AlbumListAdapter(imageLoader);
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);
        // Each click passes the clicked view, whose tag carries the image path. A null or empty
        // tag is ignored, and a path no longer found on storage shows a message instead of acting.
        adapter.setOnItemClickListener((position, view) -> {
            String path = (String) view.getTag();
            if (null != path && path.length() != 0) {
                if (!AppUtils.fileExists(Objects.requireNonNull(getActivity()), path)) {
                    toastHelper.showMessage(Objects.requireNonNull(getActivity()), getString(R.string.msg_picture_exist_in_memory_card));
                    return;
                }
                // View ids map to shareImage type codes: 1 wallpaper, 2 generic share, and 3 and 4
                // app-specific shares that need the target package installed.
                if (view.getId() == R.id.img_setimageas) {
                    shareImage(path, 1);
                } else if (view.getId() == R.id.img_share) {
                    shareImage(path, 2);
                } else if (view.getId() == R.id.img_share_whatup) {
                    if (AppUtils.isAppInstalled(Objects.requireNonNull(getActivity()), "com.whatsapp")) {
                        shareImage(path, 3);
                    } else {
                        toastHelper.showMessage(Objects.requireNonNull(getActivity()), getString(R.string.msg_install_application_first));
                    }
                } else if (view.getId() == R.id.img_share_instagram) {
                    if (AppUtils.isAppInstalled(Objects.requireNonNull(getActivity()), "com.instagram.android")) {
                        shareImage(path, 4);
                    } else {
                        toastHelper.showMessage(Objects.requireNonNull(getActivity()), getString(R.string.msg_install_application_first));
                    }
                } else if (view.getId() == R.id.img_download) {
                    // Nothing is deleted here; deletion waits for confirmation in the dialog.
                    confirmDelete(path);
                } else if (view.getId() == R.id.lay_my_ideas) {
                    // Tapping the row itself opens the detail screen, and only when hosted by
                    // AlbumActivity.
                    if (getActivity() instanceof AlbumActivity) {
                        AlbumActivity activity = (AlbumActivity) getActivity();
                        if (activity != null) {
                            activity.openImageDetails(path);
                        }
                    }
                }
            }
        });

        noMediaText = rootView.findViewById(R.id.imgNoMedia);
        // Stays hidden until a load finishes with no paths.
        noMediaText.setVisibility(View.GONE);
        // A new task object is needed for each load, because an AsyncTask instance can execute
        // only once.
        new LoadAlbumTask().execute();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        try {
            // Data is cleared before the superclass call. If the adapter was never created, the
            // exception is only printed and super.onDestroyView() still runs.
            albumPaths.clear();
            adapter.clear();
            recyclerView.removeAllViewsInLayout();
            recyclerView.setAdapter(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroyView();
    }

    /**
     * Shows a confirmation dialog for deleting the file at path. Any earlier dialog is dismissed
     * first, so alertDialog holds at most one. On confirm, the file is deleted only if it still
     * exists, and then the list is reloaded with a new LoadAlbumTask. On cancel, the dialog only
     * closes.
     */
    private void confirmDelete(final String path) {

        try {

            dismissDialog();

            AlertDialog.Builder builder = new AlertDialog.Builder(AppUtils.getThemeWrapper(Objects.requireNonNull(getActivity())));
            builder.setTitle(R.string.title_image_delete);
            builder.setMessage(R.string.msg_image_delete);
            builder.setCancelable(true);
            builder.setPositiveButton(R.string.btn_del, (dialog, which) -> {
                try {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    if (AppUtils.fileExists(Objects.requireNonNull(getActivity()), path)) {
                        AppUtils.deleteFile(Objects.requireNonNull(getActivity()), new File(path));
                        new LoadAlbumTask().execute();
                    }
                } catch (Exception e) {
                    Logger.logException(e);
                }
            });
            builder.setNegativeButton(R.string.btn_cancel, (dialog, which) -> {
                if (dialog != null) {
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {
                        Logger.logException(e);
                    }
                }
            });
            alertDialog = builder.create();
            alertDialog.show();

            // The dialog's buttons exist only after show(), so their colours are applied
            // afterwards.
            Button positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            positiveButton.setTextColor(ContextCompat.getColor(Objects.requireNonNull(getActivity()), R.color.bg_theme_system));

            Button negativeButton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            negativeButton.setTextColor(ContextCompat.getColor(Objects.requireNonNull(getActivity()), R.color.txt_light_gray));

        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Does nothing when no dialog is held; otherwise it dismisses and cancels the dialog and
     * clears the field so confirmDelete can build a new one.
     */
    private void dismissDialog() {
        try {
            if (alertDialog != null) {
                if (alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }
                alertDialog.cancel();
                alertDialog = null;
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * A non-static inner class, so it reads the fragment's albumPaths and calls its showProgress
     * and updateList.
     */
    @SuppressLint("StaticFieldLeak")
    private class LoadAlbumTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // If getSavedImages throws, nothing is added and the exception is logged, so the
                // empty list then shows the no-media text.
                albumPaths.addAll(AppUtils.getSavedImages());
            } catch (Exception e) {
                Logger.logException(e);
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Clearing on the UI thread before the background step starts means repeated loads,
            // such as after a delete, replace the paths instead of adding duplicates.
            albumPaths.clear();
            showProgress(true);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            showProgress(false);
            // The adapter receives the same list instance that the next task run will clear and
            // refill.
            updateList(albumPaths);
        }
    }

    /**
     * A non-empty list hides the no-media text and sets the items. An empty list is still passed
     * to the adapter, so deleted rows disappear, and the text is shown. A null list only shows the
     * text.
     */
    private void updateList(ArrayList<String> updatedList) {
        if (null != updatedList && updatedList.size() > 0) {
            if (noMediaText.getVisibility() == View.VISIBLE) {
                noMediaText.setVisibility(View.GONE);
            }
            adapter.setItems(updatedList);
        } else {
            if (null != updatedList) {
                adapter.setItems(updatedList);
            }
            if (noMediaText.getVisibility() == View.GONE) {
                noMediaText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Uses the same type codes as the row buttons, with 5 for the Facebook package. It does
     * nothing unless the host is an AlbumActivity, and any other code is ignored.
     */
    private void shareImage(String path, int type) {
        if (getActivity() instanceof AlbumActivity) {
            AlbumActivity activity = (AlbumActivity) getActivity();
            if (activity != null) {
                if (type == 1) {
                    activity.shareImageTo(activity, path, "set_wallpaper");
                } else if (type == 2) {
                    activity.shareImage(activity, path);
                } else if (type == 3) {
                    activity.shareImageTo(activity, path, "com.whatsapp");
                } else if (type == 4) {
                    activity.shareImageTo(activity, path, "com.instagram.android");
                } else if (type == 5) {
                    activity.shareImageTo(Objects.requireNonNull(getActivity()), path, "com.facebook.katana");
                }
            }
        }
    }

}
