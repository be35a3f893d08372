/*
 * Shows a saved image, given as an "image_path" argument, with pinch zoom, and offers share tiles
 * plus a done button that hand control back to MainActivity. onCreate reads the path, and
 * onCreateView wires the click listeners and the zoom attacher, then asks the image loader
 * singleton to decode the file if it exists. Loader callbacks toggle a lazily built progress
 * dialog and pass the decoded bitmap to showBitmap. Share requests and the done action go through
 * MainActivity methods and do nothing under any other host. onDestroyView clears the image and
 * closes the dialog.
 */
package com.hd.fashion.crop;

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

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.android.pinchzoom.PhotoViewAttacher;
import com.hd.fashion.MainActivity;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.hd.fashion.tattoo.name.my.photo.editor.R;
import com.hd.fashion.ui.DialogHelper;
import com.hd.fashion.util.AppUtils;
import com.hd.fashion.util.Logger;
import com.hd.fashion.widget.ProgressDrawable;

import java.io.File;

public class ShareFragment extends Fragment {

    /**
     * Created on the first request to show progress and reused after that; it stays null until a
     * load starts.
     */
    private Dialog progressDialog;

    private String tag = ShareFragment.class.getSimpleName();
    /**
     * Set in onCreate from the arguments; the initial load and every share tile read it.
     */
    private String imagePath;
    private ImageView imageView;
    /**
     * Wraps imageView for pinch zoom; it is created in onCreateView, so showBitmap relies on that
     * having run.
     */
    private PhotoViewAttacher photoAttacher;

    /**
     * Holds the loader singleton fetched in initImageLoader; it stays null if getInstance throws.
     */
    private ImageLoader imageLoader;

    private DialogHelper messageHelper=new DialogHelper();

    //onclick listener
    private View.OnClickListener doneClickListener=v->{
        // The instanceof test is false for a null activity, so a tap on a detached fragment does
        // nothing.
        if(getActivity() instanceof MainActivity){
            MainActivity mainActivity=(MainActivity)getActivity();
            if(mainActivity!=null){
                mainActivity.finishWithResult();
            }
        }
    };

    public static String getFragmentName()
    {
        return "ShareFragment";
    }

    /**
     * The dialog is built once, with no title, not cancellable, a transparent window background so
     * only the custom layout shows, a loading label and a custom spinner drawable. A repeated show
     * is skipped through isShowing, and a hide before any show does nothing because the dialog is
     * still null. Exceptions, such as one thrown when the activity is gone, are logged instead of
     * thrown.
     */
    private void setProgressVisible(boolean visible) {
        try {
            if (visible) {
                if (progressDialog == null) {
                    progressDialog = new Dialog(getActivity());
                    progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    progressDialog.setContentView(R.layout.custom_dialog_progress);
                    progressDialog.setCancelable(false);
                    Window window = progressDialog.getWindow();
                    if (window != null) {
                        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        ((TextView) window.findViewById(R.id.txt_message)).setText(getString(R.string.loading));
                        ((ProgressBar) window.findViewById(R.id.custom_progress)).setIndeterminateDrawable(new ProgressDrawable());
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
            try {
                Logger.logException(e);
            } catch (Exception ex) {
                Logger.logException(ex);
            }
        }
    }


    /**
     * Drops the bitmap, resource and tag from the view and cancels any display task the loader has
     * tied to that view; failures are only logged.
     */
    private void clearImage() {
        try {
            imageView.invalidate();
            imageView.setImageResource(0);
            imageView.setImageBitmap(null);
            imageView.setTag(null);
            imageLoader.cancelDisplayTask(imageView);
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    private void initImageLoader() {
        try {
            imageLoader = ImageLoader.getInstance();
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    @Override
    public void onDestroyView() {
        try {

            // The image is cleared and the progress dialog closed before the call is passed to the
            // superclass.
            clearImage();
            setProgressVisible(false);


        } catch (Exception e) {
            e.printStackTrace();
        }
        // Called outside the try, so the superclass still runs if cleanup throws.
        super.onDestroyView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the argument nothing can be shown, so the fragment backs out through the
        // activity's back handling and imagePath stays null.
        if (getArguments() != null && getArguments().containsKey("image_path")) {
            imagePath = getArguments().getString("image_path");
        } else {
            getActivity().onBackPressed();
        }
    }

    /**
     * The loader decodes the image asynchronously without binding it to a view. The dialog is
     * shown when loading starts and is hidden on cancel, failure or completion. Only completion
     * puts a bitmap on screen; after a failure the view stays empty.
     */
    private void loadImage(String uri) {
        Logger.debug(tag, "image_path:" + uri);
        imageLoader.loadImage(uri, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                Logger.debug(tag, "onLoadingStarted");
                setProgressVisible(true);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                Logger.debug(tag, "onLoadingCancelled");
                setProgressVisible(false);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                Logger.debug(tag, "onLoadingFailed");
                setProgressVisible(false);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                Logger.debug(tag, "Image Loaded");
                setProgressVisible(false);
                showBitmap(loadedImage);
            }


        });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_share, container, false);
        // Must run before loadImage further down, which reads imageLoader.
        initImageLoader();
        ImageView doneImageView = rootView.findViewById(R.id.img_share_done);
        doneImageView.setOnClickListener(doneClickListener);
        imageView =  rootView.findViewById(R.id.shareImageView);
        photoAttacher = new PhotoViewAttacher(imageView);
        // CENTER_INSIDE fits the whole image in the view and scales it down only when it is
        // larger.
        photoAttacher.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        LinearLayout facebookLayout =  rootView.findViewById(R.id.lay_share_facebook);
        facebookLayout.setOnClickListener(v -> {

            // Each app tile first checks that the target package is installed; if it is not, a
            // message asks the user to install it and no share starts.
            if(AppUtils.isAppInstalled(getActivity(),"com.facebook.katana"))
            {
                shareImage(imagePath, 5);
            }
            else {
                messageHelper.showMessage(getActivity(),getString(R.string.msg_install_application_first));
            }
        });

        LinearLayout whatsAppLayout =  rootView.findViewById(R.id.lay_share_whatup);
        whatsAppLayout.setOnClickListener(v -> {

            if(AppUtils.isAppInstalled(getActivity(),"com.whatsapp"))
            {
                shareImage(imagePath, 3);
            }
            else {
                messageHelper.showMessage(getActivity(),getString(R.string.msg_install_application_first));
            }

        });

        LinearLayout instagramLayout =  rootView.findViewById(R.id.lay_share_instagram);
        instagramLayout.setOnClickListener(v -> {
            if(AppUtils.isAppInstalled(getActivity(),"com.instagram.android"))
            {
                shareImage(imagePath, 4);
            }
            else {
                messageHelper.showMessage(getActivity(),getString(R.string.msg_install_application_first));
            }
        });

        LinearLayout otherLayout =  rootView.findViewById(R.id.lay_share_other);
        // The generic tile skips the install check because it shares without naming a package.
        otherLayout.setOnClickListener(v -> shareImage(imagePath, 2));


        // A missing file leaves the view empty and shows no dialog; a null imagePath makes new
        // File throw, and the exception is caught and logged here.
        try {
            File file = new File(imagePath);
            if (file.exists()) {
                // Builds a file URI from the absolute path for the loader.
                loadImage("file:///" + file.getAbsolutePath());
            }
        } catch (Exception ex) {
            Logger.logException(ex);
        }

        return rootView;
    }

    /**
     * Null bitmaps are ignored. After a new bitmap is set, the attacher's matrix is reset and
     * updated so that zoom and pan from the previous image do not carry over and the bounds match
     * the new size.
     */
    private void showBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            photoAttacher.resetMatrix();
            photoAttacher.update();
        }
    }

    // shareType: 1 use as wallpaper, 2 other apps, 3 WhatsApp, 4 Instagram, 5 Facebook
    private void shareImage(String imagePath, int shareType) {
        // Does nothing unless hosted by MainActivity. Type 1 passes a marker string and types 3 to
        // 5 pass a package name to shareImageToApp, type 2 uses the general share, and any other
        // value takes no action.
        if (getActivity() instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) getActivity();
            if(mainActivity!=null)
            {
                if(shareType== 1){
                    mainActivity.shareImageToApp(mainActivity, imagePath,"set_wallpaper");
                }
                else if(shareType== 2){
                    mainActivity.shareImage(mainActivity, imagePath);
                }
                else if(shareType== 3){
                    mainActivity.shareImageToApp(mainActivity, imagePath,"com.whatsapp");
                }
                else if(shareType== 4){
                    mainActivity.shareImageToApp(mainActivity, imagePath,"com.instagram.android");
                }
                else if(shareType== 5){
                    mainActivity.shareImageToApp(getActivity(), imagePath,"com.facebook.katana");
                }
            }
        }
    }

}
