/*
 * Displays one saved image file in a pinch-zoomable view and offers buttons that pass its path to
 * the host AlbumActivity for sharing. onCreate reads the path from the arguments. onCreateView
 * builds the view, attaches the zoom helper and starts an asynchronous load through the image
 * loader singleton. The load listener shows a progress dialog when loading starts and hides it on
 * completion, failure or cancel; on completion it also puts the bitmap into the zoomable view.
 * onDestroyView undoes this by clearing the image, cancelling any pending display task and hiding
 * the dialog.
 */
package com.hd.fashion.album;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.pinchzoom.PhotoViewAttacher;
import com.hd.fashion.AlbumActivity;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.hd.fashion.tattoo.name.my.photo.editor.R;
import com.hd.fashion.ui.DialogHelper;
import com.hd.fashion.util.AppUtils;
import com.hd.fashion.util.Logger;
import com.hd.fashion.widget.ProgressDrawable;

import java.io.File;
import java.util.Objects;

/**
 * Shows one saved image with pinch zoom and share buttons. The file comes from the "image_path"
 * argument read in onCreate().
 */
public class AlbumDetailsFragment extends Fragment {

    /**
     * Log tag used by loadImage and its listener callbacks.
     */
    private String tag = AlbumDetailsFragment.class.getSimpleName();
    private ImageView shareImage;
    /**
     * Built on the first showProgress(true) and kept for reuse; stays null until then.
     */
    private Dialog progressDialog;

    private ImageLoader imageLoader;
    /**
     * Adds pinch zoom to shareImage; its matrix is reset each time a new bitmap is shown.
     */
    private PhotoViewAttacher photoViewAttacher;
    private DialogHelper toastHelper = new DialogHelper();
    /**
     * Set only in onCreate; stays null when the argument is missing.
     */
    private String imagePath;

    public AlbumDetailsFragment() {
        // Required empty public constructor
    }


    /**
     * Returns a fixed string rather than the class name, so renaming the class does not change it.
     */
    public static String getFragmentName() {
        return "AlbumDetailsFragment";
    }

    /**
     * On show, the dialog is built once with a transparent background, the loading text and a
     * custom indeterminate drawable, and the user cannot cancel it; later calls reuse it and show
     * it only if it is not already showing. On hide, nothing happens if it was never built. Any
     * exception, such as requireNonNull failing once the fragment has no activity, is logged and
     * swallowed.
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
     * Empties the view and cancels any display task the image loader has bound to it; if the view
     * was never created, the call throws inside the try and is only logged.
     */
    private void releaseImage() {
        try {
            shareImage.invalidate();
            shareImage.setImageResource(0);
            shareImage.setImageBitmap(null);
            shareImage.setTag(null);
            imageLoader.cancelDisplayTask(shareImage);
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * If getInstance fails, the field stays null, and the later loadImage call throws inside
     * onCreateView's try, where it is logged.
     */
    private void initImageLoader() {
        try {
            imageLoader = ImageLoader.getInstance();
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    @Override
    public void onDestroyView() {
        try{
            // The image and the progress dialog are released before the superclass call. Failures
            // are only printed, so super.onDestroyView() always runs.
            releaseImage();
            showProgress(false);

        }catch(Exception e){
            e.printStackTrace();
        }

        super.onDestroyView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without an "image_path" argument the fragment asks the activity to go back and leaves
        // imagePath null.
        if (getArguments() != null && getArguments().containsKey("image_path")) {
            imagePath = getArguments().getString("image_path");
        } else
            getActivity().onBackPressed();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view =  inflater.inflate(R.layout.fragment_album_details, container, false);
        // Must run before loadImage below, which reads the imageLoader field.
        initImageLoader();

        shareImage = view.findViewById(R.id.shareImageView);
        // The attacher wraps the same ImageView that later receives the bitmap, so it is created
        // right after the lookup.
        photoViewAttacher = new PhotoViewAttacher(shareImage);
        photoViewAttacher.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        LinearLayout facebookShare = view.findViewById(R.id.lay_share_facebook);
        // Each app-specific button first checks that the target package is installed and otherwise
        // shows an install-first message; the numbers passed are shareImage type codes.
        facebookShare.setOnClickListener(v -> {
            if (AppUtils.isAppInstalled(Objects.requireNonNull(getActivity()), "com.facebook.katana")) {
                shareImage(imagePath, 5);
            } else {
                toastHelper.showMessage(Objects.requireNonNull(getActivity()), getString(R.string.msg_install_application_first));
            }
        });

        LinearLayout whatsAppShare = view.findViewById(R.id.lay_share_whatup);
        whatsAppShare.setOnClickListener(v -> {
            if (AppUtils.isAppInstalled(Objects.requireNonNull(getActivity()), "com.whatsapp")) {
                shareImage(imagePath, 3);
            } else {
                toastHelper.showMessage(Objects.requireNonNull(getActivity()), getString(R.string.msg_install_application_first));
            }
        });

        LinearLayout instagramShare = view.findViewById(R.id.lay_share_instagram);
        instagramShare.setOnClickListener(v -> {
            if (AppUtils.isAppInstalled(Objects.requireNonNull(getActivity()), "com.instagram.android")) {
                shareImage(imagePath, 4);
            } else {
                toastHelper.showMessage(Objects.requireNonNull(getActivity()), getString(R.string.msg_install_application_first));
            }
        });

        LinearLayout otherShare = view.findViewById(R.id.lay_share_other);
        // The generic share has no installed-app check.
        otherShare.setOnClickListener(v -> shareImage(imagePath, 2));

        try {
            // A null imagePath makes the File constructor throw; the exception is caught and
            // logged, and the view is returned with no image.
            File imageFile = new File(imagePath);
            if (imageFile.exists()) {
                loadImage("file:///" + imageFile.getAbsolutePath());
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
        return view;
    }

    /**
     * The bitmap is loaded without binding it to a view; the listener places it through
     * showBitmap, so this fragment controls both the progress dialog and the zoom reset.
     */
    private void loadImage(String path) {
        Logger.log(tag, "image_path:" + path);
        imageLoader.loadImage(path, new ImageLoadingListener()
        {
            @Override
            public void onLoadingStarted(String s, View view)
            {
                Logger.log(tag, "onLoadingStarted");
                showProgress(true);

            }

            @Override
            public void onLoadingCancelled(String s, View view)
            {
                Logger.log(tag, "onLoadingCancelled");
                showProgress(false);
            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason)
            {
                Logger.log(tag, "onLoadingFailed");
                showProgress(false);
            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap)
            {
                Logger.log(tag, "Image Loaded");
                showProgress(false);
                // A null bitmap leaves the view unchanged; the dialog is already hidden either
                // way.
                showBitmap(bitmap);

            }
        });
    }

    private void showBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            shareImage.setImageBitmap(bitmap);
            // Resetting before update makes a new image start at the base scale instead of keeping
            // the previous zoom.
            photoViewAttacher.resetMatrix();
            photoViewAttacher.update();
        }
    }

    /**
     * Type codes: 1 sets wallpaper, 2 generic share, 3 WhatsApp, 4 Instagram, 5 Facebook. Other
     * values, or a host activity that is not an AlbumActivity, do nothing.
     */
    private void shareImage(String path, int type) {
        // The instanceof test is false for a null activity as well as for other host types, so
        // both cases do nothing.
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
