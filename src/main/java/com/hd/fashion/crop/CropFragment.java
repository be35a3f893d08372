/*
 * Lets the user pick a crop frame and rotation for one image, then writes the crop as a PNG and
 * hands its path to the host activity. onCreate reads the path argument. onCreateView wires every
 * control to one shared click listener and chooses a loader from the form of that path: an
 * app-owned file or an http(s) URL goes through the Universal Image Loader singleton, and any
 * other path is first registered with the media scanner and then loaded by the crop view from the
 * returned Uri. One lazily built, non-cancelable progress dialog is opened and closed by the
 * loaders and by the save task. The done button starts an AsyncTask that sets croppedFile, writes
 * the bitmap through saveCroppedImage off the main thread, and on success calls
 * MainActivity.onCropCompleted before leaving the screen.
 */
package com.hd.fashion.crop;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.hd.fashion.MainActivity;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.hd.fashion.tattoo.name.my.photo.editor.R;
import com.hd.fashion.ui.DialogHelper;
import com.hd.fashion.util.AppUtils;
import com.hd.fashion.util.Logger;
import com.hd.fashion.widget.ProgressDrawable;
import com.isseiaoki.simplecropview.CropImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Crops the image named by the "image_path" argument in free or fixed-ratio mode, with rotation.
 * It saves the result as a PNG in the app's files directory and passes that path to
 * MainActivity.onCropCompleted.
 */
public class CropFragment extends Fragment {

    /**
     * Target of the current save: doInBackground assigns it just before saveCroppedImage reads it,
     * so it must be set before that call, and it holds the last file written.
     */
    private File croppedFile;
    /**
     * Log tag for the debug lines below; it equals the simple class name.
     */
    private String tag = CropFragment.class.getSimpleName();
    private ImageView doneButton;
    private ImageView rotateClockwiseButton;
    private ImageView rotateCounterClockwiseButton;
    private LinearLayout freeLayout;
    private LinearLayout ratio11Layout;
    private LinearLayout ratio43Layout;
    private LinearLayout ratio34Layout;
    private LinearLayout ratio169Layout;
    private LinearLayout ratio916Layout;
    private TextView freeLabel;
    private TextView ratio11Label;
    private TextView ratio43Label;
    private TextView ratio34Label;
    private TextView ratio169Label;
    private TextView ratio916Label;
    private ImageView freeCheck;
    private ImageView ratio11Check;
    private ImageView ratio43Check;
    private ImageView ratio34Check;
    private ImageView ratio169Check;
    private ImageView ratio916Check;
    private CropImageView cropImageView;
    /**
     * Set in onCreateView through initImageLoader; used to load app-file and URL images and to
     * purge cache entries after a save, and stays null if getInstance throws.
     */
    private ImageLoader imageLoader;
    /**
     * Built by the first showProgress(true) and reused from then on; the loaders and the save task
     * all open and close this same instance.
     */
    private Dialog progressDialog;
    /**
     * Shows the load-failure message on the local-file path.
     */
    public DialogHelper messageHelper = new DialogHelper();
    /**
     * Stays null unless the "image_path" argument was supplied.
     */
    private String imagePath;

    /**
     * Returns a fixed name, the same text as tag.
     */
    public static String getFragmentName() {
        return "CropFragment";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the key imagePath stays null; onCreateView then throws on imagePath.contains,
        // its catch logs that, and the screen appears with no image.
        if (getArguments() != null && getArguments().containsKey("image_path")) {
            imagePath = getArguments().getString("image_path");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_crop, container,
                false);
        // Must run before the loading branch below, which uses imageLoader.
        initImageLoader();
        rotateClockwiseButton = view
                .findViewById(R.id.img_rotate_clockwise);
        rotateClockwiseButton.setOnClickListener(clickListener);
        rotateCounterClockwiseButton = view
                .findViewById(R.id.img_rotate_counter_clockwise);
        rotateCounterClockwiseButton.setOnClickListener(clickListener);
        doneButton = view
                .findViewById(R.id.img_crop_done);
        doneButton.setOnClickListener(clickListener);

        cropImageView = view
                .findViewById(R.id.crop_image_view);
        // Free mode is the start state, the same mode the free option sets; handles stay visible,
        // while guide lines appear only during a touch.
        cropImageView.setCropMode(CropImageView.CropMode.FREE);
        cropImageView.setHandleShowMode(CropImageView.ShowMode.SHOW_ALWAYS);
        cropImageView.setGuideShowMode(CropImageView.ShowMode.SHOW_ON_TOUCH);

        freeLayout = view
                .findViewById(R.id.lay_crop_free);
        ratio11Layout = view
                .findViewById(R.id.lay_crop_11);
        ratio43Layout = view
                .findViewById(R.id.lay_crop_4_3);
        ratio34Layout = view
                .findViewById(R.id.lay_crop_3_4);
        ratio169Layout = view
                .findViewById(R.id.lay_crop_16_9);
        ratio916Layout = view
                .findViewById(R.id.lay_crop_9_16);
        freeLabel = view
                .findViewById(R.id.txt_crop_free);
        ratio11Label = view
                .findViewById(R.id.txt_crop_11);
        ratio43Label = view
                .findViewById(R.id.txt_crop_4_3);
        ratio34Label = view
                .findViewById(R.id.txt_crop_3_4);
        ratio169Label = view
                .findViewById(R.id.txt_crop_16_9);
        ratio916Label = view
                .findViewById(R.id.txt_crop_9_16);
        freeCheck = view
                .findViewById(R.id.img_crop_free);
        ratio11Check = view
                .findViewById(R.id.img_crop_11);
        ratio43Check = view
                .findViewById(R.id.img_crop_4_3);
        ratio34Check = view
                .findViewById(R.id.img_crop_3_4);
        ratio169Check = view
                .findViewById(R.id.img_crop_16_9);
        ratio916Check = view
                .findViewById(R.id.img_crop_9_16);
        // All six ratio rows, both rotate buttons and done share clickListener, which tells them
        // apart by reference.
        freeLayout.setOnClickListener(clickListener);
        ratio11Layout.setOnClickListener(clickListener);
        ratio43Layout.setOnClickListener(clickListener);
        ratio34Layout.setOnClickListener(clickListener);
        ratio169Layout.setOnClickListener(clickListener);
        ratio916Layout.setOnClickListener(clickListener);

        try {
            // A path containing the package name is treated as a file the app owns and is loaded
            // from disk only if it exists; when it is missing, no loader runs and no dialog opens.
            if (imagePath.contains(getActivity().getPackageName())) {
                File imgFile = new File(imagePath);
                if (imgFile.exists()) {
                    loadImage("file:///" + imgFile.getAbsolutePath());
                }
            } else if (imagePath.startsWith("https://") || imagePath.startsWith("http://")) {
                // URLs are passed unchanged to the image loader, which fetches them.
                loadImage(imagePath);
            } else {
                // Every other path, such as one in shared storage, goes through the media scanner
                // instead.
                loadLocalImage();
            }

        } catch (Exception error) {
            // Any failure in this block, including a null imagePath or a detached activity, is
            // only logged, and the view is still returned.
            Logger.error(error);
        }

        return view;
    }

    /**
     * Unlike loadImage, the bitmap here is decoded by the crop view's own loadAsync, with a
     * ShareLoadCallback that is given this fragment.
     */
    private void loadLocalImage() {
        Logger.debug(tag, "file_path:" + imagePath);
        try {
            // The progress dialog opens before the scan starts. It is closed here when there is no
            // file or no Uri, and by the catch blocks on failure; on the success path, closing it
            // is left to the load callback passed to the crop view.
            showProgress(true);
            File f = new File(imagePath);
            if (f.isFile()) {
                // The file is scanned first so that it is addressed by the Uri the scanner
                // returns, not by its raw path. A null Uri ends the attempt without a message; the
                // dialog is then closed on the main thread, as the scanner calls back off it.
                MediaScannerConnection.scanFile(getActivity(), new String[]{f.toString()}, null, (path, uri) -> {
                    if (uri != null) {
                        try {
                            // load image view
                            getActivity().runOnUiThread(() -> {
                                Logger.debug(tag, "picUri : " + uri);
                                try {
                                    cropImageView.loadAsync(uri, new ShareLoadCallback(CropFragment.this));
                                } catch (Exception error) {
                                    Logger.error(error);
                                }
                            });

                        } catch (Exception error) {
                            Logger.error(error);
                            showProgress(false);
                            // Once the screen is left there is no activity left to show it on.
                            if (getActivity() != null) {
                                messageHelper.showMessage(getActivity(), getString(R.string.msg_fail_to_load_image));
                            }
                        }
                    } else {
                        new Handler(Looper.getMainLooper()).post(() -> showProgress(false));
                    }
                });
            } else {
                // A path that is not a regular file, such as a directory or a missing file, ends
                // quietly once the dialog is closed.
                showProgress(false);
            }

        } catch (Exception error) {
            // Reached when the scan cannot be started, for example when getActivity() returns
            // null; the dialog is closed and a failure message is attempted.
            Logger.error(error);
            showProgress(false);
            messageHelper.showMessage(getActivity(), getString(R.string.msg_fail_to_load_image));
        }
    }

    /**
     * One listener serves every control and compares the clicked view by identity with the stored
     * fields, so a view must be assigned to its field before it can match. Done is handled apart
     * from the rest because its work runs off the main thread.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @SuppressLint("StaticFieldLeak")
        @Override
        public void onClick(View v) {
            if (v == doneButton) {
                try {
                    // A new task is built on each click, since an AsyncTask can be executed only
                    // once; onPreExecute and onPostExecute run on the main thread around the
                    // background save.
                    new AsyncTask<String, String, String>() {
                        @Override
                        protected String doInBackground(String... strings) {
                            String croppedImagePath = null;
                            try {
                                File appDir = getActivity().getFilesDir();
                                // Seconds, not milliseconds, name the file: 5999 ms gives 5 and so
                                // cropped_5.png. Two saves within the same second therefore share
                                // a name, and the second overwrites the first.
                                long time = System.currentTimeMillis() / 1000;
                                String fileName = "cropped_" + time + ".png";
                                // Assigned here because saveCroppedImage writes to this field
                                // rather than taking a parameter.
                                croppedFile = new File(appDir, fileName);
                                // Any exception, such as a null activity or a null cropped bitmap
                                // failing in compress, is logged and leaves the result null.
                                croppedImagePath = saveCroppedImage();
                            } catch (Exception error) {
                                Logger.error(error);
                            }
                            return croppedImagePath;
                        }

                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();
                            showProgress(true);
                        }

                        @Override
                        protected void onPostExecute(String croppedImagePath) {
                            super.onPostExecute(croppedImagePath);
                            showProgress(false);
                            // A null or empty result, meaning the save failed, only closes the
                            // dialog: no message is shown and the screen stays open.
                            if (croppedImagePath != null && croppedImagePath.length() != 0) {
                                // Only a MainActivity host receives the result; under any other
                                // host the crop is saved but not delivered, and the screen stays.
                                if (getActivity() instanceof MainActivity) {
                                    MainActivity activity = (MainActivity) getActivity();
                                    if (activity != null) {
                                        // The path is delivered before onBackPressed, so the
                                        // activity already has it when this screen is popped.
                                        activity.onCropCompleted(croppedImagePath);
                                        getActivity().onBackPressed();
                                    }
                                }
                            }
                        }
                    }.execute();

                } catch (Exception error) {
                    Logger.error(error);
                }
            } else {
                // Each ratio branch follows the same pattern. Its label gets the active color and
                // the other five the normal color. Its check mark becomes visible and the other
                // five INVISIBLE, which keeps their space in the row. Then the crop frame mode is
                // set. Adding an option means updating every branch.
                if (v == freeLayout) {
                    try {
                        freeLabel.setTextColor(ContextCompat.getColor(getActivity(), R.color.txt_crop_active));
                        ratio11Label.setTextColor(ContextCompat.getColor(getActivity(), R.color.txt_crop_normal));
                        ratio43Label.setTextColor(ContextCompat.getColor(getActivity(), R.color.txt_crop_normal));
                        ratio34Label.setTextColor(ContextCompat.getColor(getActivity(), R.color.txt_crop_normal));
                        ratio169Label.setTextColor(ContextCompat.getColor(getActivity(), R.color.txt_crop_normal));
                        ratio916Label.setTextColor(ContextCompat.getColor(getActivity(), R.color.txt_crop_normal));
                        freeCheck.setVisibility(View.VISIBLE);
                        ratio11Check.setVisibility(View.INVISIBLE);
                        ratio43Check.setVisibility(View.INVISIBLE);
                        ratio34Check.setVisibility(View.INVISIBLE);
                        ratio169Check.setVisibility(View.INVISIBLE);
                        ratio916Check.setVisibility(View.INVISIBLE);

                        cropImageView.setCropMode(CropImageView.CropMode.FREE);
                    } catch (Exception error) {
                        Logger.error(error);
                    }
                } else if (v == ratio11Layout) {
                    try {
                        freeLabel.setTextColor(ContextCompat.getColor(getActivity(), R.color.txt_crop_normal));
                        ratio11Label.setTextColor(ContextCompat.getColor(getActivity(), R.color.txt_crop_active));
                        ratio43Label.setTextColor(ContextCompat.getColor(getActivity(), R.color.txt_crop_normal));
                        ratio34Label.setTextColor(ContextCompat.getColor(getActivity(), R.color.txt_crop_normal));
                        ratio169Label.setTextColor(ContextCompat.getColor(getActivity(), R.color.txt_crop_normal));
                        ratio916Label.setTextColor(ContextCompat.getColor(getActivity(), R.color.txt_crop_normal));
                        freeCheck.setVisibility(View.INVISIBLE);
                        ratio11Check.setVisibility(View.VISIBLE);
                        ratio43Check.setVisibility(View.INVISIBLE);
                        ratio34Check.setVisibility(View.INVISIBLE);
                        ratio169Check.setVisibility(View.INVISIBLE);
                        ratio916Check.setVisibility(View.INVISIBLE);
                        // The 1:1 option maps to the library's SQUARE mode.
                        cropImageView.setCropMode(CropImageView.CropMode.SQUARE);
                    } catch (Exception error) {
                        Logger.error(error);
                    }
                } else if (v == ratio43Layout) {
                    try {
                        freeLabel.setTextColor(ContextCompat.getColor(getActivity(), R.color.txt_crop_normal));
                        ratio11Label.setTextColor(ContextCompat.getColor(getActivity(), R.color.txt_crop_normal));
                        ratio43Label.setTextColor(ContextCompat.getColor(getActivity(), R.color.txt_crop_active));
                        ratio34Label.setTextColor(ContextCompat.getColor(getActivity(), R.color.txt_crop_normal));
                        ratio169Label.setTextColor(ContextCompat.getColor(getActivity(), R.color.txt_crop_normal));
                        ratio916Label.setTextColor(ContextCompat.getColor(getActivity(), R.color.txt_crop_normal));
                        freeCheck.setVisibility(View.INVISIBLE);
                        ratio11Check.setVisibility(View.INVISIBLE);
                        ratio43Check.setVisibility(View.VISIBLE);
                        ratio34Check.setVisibility(View.INVISIBLE);
                        ratio169Check.setVisibility(View.INVISIBLE);
                        ratio916Check.setVisibility(View.INVISIBLE);
                        cropImageView.setCropMode(CropImageView.CropMode.RATIO_4_3);
                    } catch (Exception error) {
                        Logger.error(error);
                    }
                } else if (v == ratio34Layout) {
                    try {
                        freeLabel.setTextColor(ContextCompat.getColor(getActivity(), R.color.txt_crop_normal));
                        ratio11Label.setTextColor(ContextCompat.getColor(getActivity(), R.color.txt_crop_normal));
                        ratio43Label.setTextColor(ContextCompat.getColor(getActivity(), R.color.txt_crop_normal));
                        ratio34Label.setTextColor(ContextCompat.getColor(getActivity(), R.color.txt_crop_active));
                        ratio169Label.setTextColor(ContextCompat.getColor(getActivity(), R.color.txt_crop_normal));
                        ratio916Label.setTextColor(ContextCompat.getColor(getActivity(), R.color.txt_crop_normal));
                        freeCheck.setVisibility(View.INVISIBLE);
                        ratio11Check.setVisibility(View.INVISIBLE);
                        ratio43Check.setVisibility(View.INVISIBLE);
                        ratio34Check.setVisibility(View.VISIBLE);
                        ratio169Check.setVisibility(View.INVISIBLE);
                        ratio916Check.setVisibility(View.INVISIBLE);
                        cropImageView.setCropMode(CropImageView.CropMode.RATIO_3_4);
                    } catch (Exception error) {
                        Logger.error(error);
                    }
                } else if (v == ratio169Layout) {
                    try {
                        freeLabel.setTextColor(ContextCompat.getColor(getActivity(), R.color.txt_crop_normal));
                        ratio11Label.setTextColor(ContextCompat.getColor(getActivity(), R.color.txt_crop_normal));
                        ratio43Label.setTextColor(ContextCompat.getColor(getActivity(), R.color.txt_crop_normal));
                        ratio34Label.setTextColor(ContextCompat.getColor(getActivity(), R.color.txt_crop_normal));
                        ratio169Label.setTextColor(ContextCompat.getColor(getActivity(), R.color.txt_crop_active));
                        ratio916Label.setTextColor(ContextCompat.getColor(getActivity(), R.color.txt_crop_normal));
                        freeCheck.setVisibility(View.INVISIBLE);
                        ratio11Check.setVisibility(View.INVISIBLE);
                        ratio43Check.setVisibility(View.INVISIBLE);
                        ratio34Check.setVisibility(View.INVISIBLE);
                        ratio169Check.setVisibility(View.VISIBLE);
                        ratio916Check.setVisibility(View.INVISIBLE);
                        cropImageView.setCropMode(CropImageView.CropMode.RATIO_16_9);
                    } catch (Exception error) {
                        Logger.error(error);
                    }
                } else if (v == ratio916Layout) {
                    try {
                        freeLabel.setTextColor(ContextCompat.getColor(getActivity(), R.color.txt_crop_normal));
                        ratio11Label.setTextColor(ContextCompat.getColor(getActivity(), R.color.txt_crop_normal));
                        ratio43Label.setTextColor(ContextCompat.getColor(getActivity(), R.color.txt_crop_normal));
                        ratio34Label.setTextColor(ContextCompat.getColor(getActivity(), R.color.txt_crop_normal));
                        ratio169Label.setTextColor(ContextCompat.getColor(getActivity(), R.color.txt_crop_normal));
                        ratio916Label.setTextColor(ContextCompat.getColor(getActivity(), R.color.txt_crop_active));
                        freeCheck.setVisibility(View.INVISIBLE);
                        ratio11Check.setVisibility(View.INVISIBLE);
                        ratio43Check.setVisibility(View.INVISIBLE);
                        ratio34Check.setVisibility(View.INVISIBLE);
                        ratio169Check.setVisibility(View.INVISIBLE);
                        ratio916Check.setVisibility(View.VISIBLE);
                        cropImageView.setCropMode(CropImageView.CropMode.RATIO_9_16);
                    } catch (Exception error) {
                        Logger.error(error);
                    }
                } else if (v == rotateClockwiseButton) {
                    try {
                        // Each tap turns the image a quarter turn; four taps one way, or one tap
                        // each way, bring it back to the start.
                        cropImageView.rotateImage(CropImageView.RotateDegrees.ROTATE_90D);
                    } catch (Exception error) {
                        Logger.error(error);
                    }
                } else if (v == rotateCounterClockwiseButton) {
                    try {
                        cropImageView.rotateImage(CropImageView.RotateDegrees.ROTATE_M90D);
                    } catch (Exception error) {
                        Logger.error(error);
                    }
                }
            }
        }
    };

    /**
     * Runs on the AsyncTask worker thread. PNG is lossless, so the quality argument of 100 has no
     * effect on the output. Returns null when the PNG cannot be written.
     */
    private String saveCroppedImage() {
        // Runs on the worker thread; if this returns null, compress throws a NullPointerException
        // that the IOException catch does not handle, so it reaches the catch in doInBackground.
        Bitmap croppedBitmap = cropImageView.getCroppedBitmap();
        // try-with-resources closes the stream on every exit, including the early returns.
        try (FileOutputStream out = new FileOutputStream(croppedFile)) {
            // A false result from compress means the PNG was not written, and it is reported as
            // null just like an I/O error.
            if (!croppedBitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                return null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        String croppedImagePath = croppedFile.getAbsolutePath();
        // The steps after the write only refresh listings and caches; their failures are printed,
        // and the path is still returned.
        try {
            AppUtils.refreshGallery(getActivity(), croppedFile);
            Logger.debug(tag, "crop_path:" + croppedImagePath);
            // Drops any entries keyed by the saved path from both the memory and the disk cache of
            // the shared loader.
            MemoryCacheUtils.removeFromCache(croppedImagePath, imageLoader.getMemoryCache());
            DiskCacheUtils.removeFromCache(croppedImagePath, imageLoader.getDiskCache());
        } catch (Exception error) {
            error.printStackTrace();
        }

        return croppedImagePath;
    }

    private void initImageLoader() {
        try {
            // Returns the process-wide loader singleton; no configuration is applied here.
            imageLoader = ImageLoader.getInstance();
        } catch (Exception error) {
            Logger.error(error);
        }
    }

    /**
     * Loads into memory rather than into a view, so the crop view gets the bitmap only when
     * onLoadingComplete fires. The start and end callbacks open and close the shared dialog, and a
     * failure or cancel only closes it, with no message.
     */
    private void loadImage(String uri) {
        Logger.debug(tag, "file_path:" + uri);
        imageLoader.loadImage(uri, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                Logger.debug(tag, "onLoadingStarted");
                showProgress(true);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                Logger.debug(tag, "onLoadingCancelled");
                showProgress(false);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                Logger.debug(tag, "onLoadingFailed");
                showProgress(false);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                Logger.debug(tag, "Image Loaded");
                showProgress(false);
                // The decoded bitmap replaces whatever the crop view held before.
                cropImageView.setImageBitmap(bitmap);
            }
        });
    }

    /**
     * Opens or closes the single shared dialog, and calls do not nest: two opens followed by one
     * close leave it closed. It is package-private, so other classes in this package can drive the
     * same dialog. Any exception, such as a null activity while building the dialog, is logged and
     * swallowed.
     */
    void showProgress(boolean show) {
        try {
            if (show) {
                if (progressDialog == null) {
                    progressDialog = new Dialog(getActivity());
                    progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    progressDialog.setContentView(R.layout.custom_dialog_progress);
                    // Not cancelable, so back presses and outside touches cannot dismiss it; only
                    // showProgress(false) closes it.
                    progressDialog.setCancelable(false);

                    Window window = progressDialog.getWindow();
                    if (window != null) {
                        // The transparent window background leaves only the layout's own content
                        // visible.
                        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        TextView messageText = window
                                .findViewById(R.id.txt_message);
                        messageText.setText(getString(R.string.loading));
                        ProgressBar progressBar = window
                                .findViewById(R.id.custom_progress);
                        progressBar.setIndeterminateDrawable(new ProgressDrawable());
                    }

                }
                // The isShowing check lets repeated opens pass without effect.
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }

            } else {
                if (progressDialog != null) {
                    // The dialog object is kept after closing, so the next open reuses it without
                    // rebuilding.
                    progressDialog.cancel();
                    progressDialog.hide();
                }
            }

        } catch (Exception error) {
            Logger.error(error);
        }
    }
}
