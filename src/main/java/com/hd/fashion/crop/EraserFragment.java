/*
 * Runs a background-erasing screen: it loads an image from a URL, from a file in the app's own
 * storage or from another local path, scales it to the container, and stacks a green-tinted copy
 * beneath an erasable view. Toolbar click listeners switch the EraseImageView between its numbered
 * modes, show or hide the offset and threshold panels, and install a multitouch handler for
 * zooming. Seek bar listeners push offset, radius and threshold values into that same view. Undo
 * and redo run on short worker threads behind a progress dialog, and the view's callbacks
 * re-enable their buttons on the UI thread. Apply saves the final bitmap as a PNG on an AsyncTask,
 * then hands the path to MainActivity and leaves the screen. Every toolbar listener that touches
 * eraseView first checks it for null, so before an image loads they only toggle panels.
 */
package com.hd.fashion.crop;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.multitouch.MultiTouchHandler;
import com.hd.fashion.MainActivity;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.hd.fashion.eraser.BitmapUtils;
import com.hd.fashion.eraser.EraseImageView;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.hd.fashion.tattoo.name.my.photo.editor.R;
import com.hd.fashion.ui.DialogHelper;
import com.hd.fashion.util.AppUtils;
import com.hd.fashion.util.Logger;
import com.hd.fashion.widget.ProgressDrawable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class EraserFragment extends Fragment {
    private String logTag = EraserFragment.class.getSimpleName();
    private RelativeLayout mainRelLayout;
    private FrameLayout parentLayout;
    private SeekBar offsetRestoreSeek, radiusRestoreSeek;
    private SeekBar offsetThresholdSeek, thresholdSeek;
    private LinearLayout offsetPanel, thresholdPanel;
    private ImageView closeOffsetButton, closeThresholdButton;
    private LinearLayout undoLayout, redoLayout;
    private ImageView undoIcon, redoIcon;
    /**
     * Each image load creates both views again. overlayView holds the tinted copy and is added
     * beneath eraseView in mainRelLayout.
     */
    private EraseImageView eraseView, overlayView;
    private String imagePath;
    private ImageView settingButton;
    /**
     * Set in onCreateView. Images from URLs and app-owned files load through it, and
     * saveErasedImage evicts the saved path from its caches.
     */
    private ImageLoader imageLoader;
    {
        // the instance is created but not kept
        new DialogHelper();
    }
    /**
     * A single dialog, built on first use, covers both image loading and saving.
     */
    private Dialog progressDialog;
    /**
     * Assigned on the save worker thread just before saveErasedImage writes to it.
     */
    private File outputFile;

    private SeekBar.OnSeekBarChangeListener thresholdListener
            = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        // The threshold reaches the view only when the user releases the thumb, so setProgress
        // calls from autoEraseListener move the thumb without changing the view. Progress 0 gives
        // threshold 10, and progress 30 gives 40.
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            eraseView.setThreshold(seekBar.getProgress()+ 10);
        }
    };

    private SeekBar.OnSeekBarChangeListener radiusRestoreListener
            = new SeekBar.OnSeekBarChangeListener() {
        // Every progress change resizes the brush, including setProgress calls from code. For
        // example, progress 20 gives radius 30.
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            eraseView.setRadius(progress+10);
            eraseView.invalidate();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };
    /**
     * Both offset bars write the same erase offset on the view, so whichever panel is open moves
     * one shared value.
     */
    private SeekBar.OnSeekBarChangeListener offsetRestoreListener
            = new SeekBar.OnSeekBarChangeListener() {
        // Progress is shifted down by 300: progress 300 means no offset, 500 gives 200, and 0
        // gives -300.
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            eraseView.setOffsetErase(progress-300);
            eraseView.invalidate();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };
    private SeekBar.OnSeekBarChangeListener offsetThresholdListener
            = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            eraseView.setOffsetErase(progress-300);
            eraseView.invalidate();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };
    private View.OnClickListener applyClickListener
            = new View.OnClickListener() {
        @SuppressLint("StaticFieldLeak")
        @Override
        public void onClick(View v) {
            if(eraseView != null){
                try{
                    // onPreExecute and onPostExecute run on the UI thread around doInBackground,
                    // so the dialog stays up for the whole file write.
                    AsyncTask<String,String,String> task = new AsyncTask<String, String, String>() {
                        @Override
                        protected String doInBackground(String... strings) {
                            String savedPath = null;
                            try {
                                // After the fragment is detached, getActivity() returns null. The
                                // resulting exception is logged, null is returned, and nothing is
                                // saved.
                                File dir = getActivity().getFilesDir();
                                // The name uses whole seconds, so a clock of 12345678 ms yields
                                // erased_12345.png. Two saves within the same second therefore
                                // share one name.
                                String name = "erased_" + System.currentTimeMillis()/1000 + ".png";
                                outputFile = new File(dir, name);
                                savedPath = saveErasedImage();
                            }catch (Exception e){
                                Logger.logException(e);
                            }
                            return savedPath;
                        }

                        // Shows the shared dialog built by showProgress, which onPostExecute hides
                        // again whatever the result.
                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();
                            showProgress(true);
                        }

                        @Override
                        protected void onPostExecute(String savedPath) {
                            super.onPostExecute(savedPath);
                            showProgress(false);
                            // A null result, meaning an exception before a path was returned or a
                            // PNG that could not be written, closes the progress dialog without
                            // returning to the caller.
                            if (savedPath != null && savedPath.length() != 0) {
                                returnResult(savedPath);
                            }
                        }
                    };
                    task.execute();
                }catch (Exception e){
                    Logger.logException(e);
                }
            }
        }
    };
    private View.OnClickListener closeThresholdListener
            = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The identity check makes this listener act only for its own close button.
            if(v == closeThresholdButton){
                if(thresholdPanel.getVisibility() == View.VISIBLE){
                    thresholdPanel.setVisibility(View.GONE);
                }
            }
        }
    };

    private View.OnClickListener closeOffsetListener
            = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Same identity check as closeThresholdListener, applied to the offset panel's close
            // button.
            if(v == closeOffsetButton){
                if(offsetPanel.getVisibility() == View.VISIBLE){
                    offsetPanel.setVisibility(View.GONE);
                }
            }
        }
    };

    private View.OnClickListener undoClickListener
            = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Both panels are closed before the undo runs, as redo does too.
            if(thresholdPanel.getVisibility() == View.VISIBLE){
                thresholdPanel.setVisibility(View.GONE);
            }
            if(offsetPanel.getVisibility() == View.VISIBLE){
                offsetPanel.setVisibility(View.GONE);
            }
            if(eraseView != null){
                // The dialog is not cancelable, so it blocks the screen until UndoTask dismisses
                // it.
                ProgressDialog pd = ProgressDialog.show(AppUtils.getDialogContext(getActivity()), "",
                        getString(R.string.btn_manual_undo) + "...", true);
                pd.setCancelable(false);
                new Thread(new UndoTask(pd)).start();
            }
        }
    };

    private View.OnClickListener redoClickListener
            = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(thresholdPanel.getVisibility() == View.VISIBLE){
                thresholdPanel.setVisibility(View.GONE);
            }
            if(offsetPanel.getVisibility() == View.VISIBLE){
                offsetPanel.setVisibility(View.GONE);
            }
            if(eraseView != null){
                // The dialog is not cancelable, so it blocks the screen until RedoTask dismisses
                // it.
                ProgressDialog pd = ProgressDialog.show(AppUtils.getDialogContext(getActivity()), "",
                        getString(R.string.btn_manual_redo) + "...", true);
                pd.setCancelable(false);
                new Thread(new RedoTask(pd)).start();
            }
        }
    };

    private View.OnClickListener manualEraseListener
            = new View.OnClickListener() {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public void onClick(View v) {
            // Manual erase opens the offset panel and closes the threshold panel, because only
            // offset and radius apply to this mode.
            if(offsetPanel.getVisibility() == View.GONE){
                offsetPanel.setVisibility(View.VISIBLE);
            }
            if(thresholdPanel.getVisibility() == View.VISIBLE){
                thresholdPanel.setVisibility(View.GONE);
            }
            if(eraseView != null){
                // The seek bars are synced by inverting their listener mappings. An offset of -50
                // becomes progress 250, and the listener maps that straight back to -50, so the
                // view's value survives the round trip.
                offsetRestoreSeek.setProgress(eraseView.getOffsetErase() + 300);
                // A radius of 30 becomes progress 20, which the radius listener turns back into
                // 30.
                radiusRestoreSeek.setProgress(eraseView.getRadiusErase() - 10);
                if(overlayView.getVisibility() == View.VISIBLE){
                    overlayView.setVisibility(View.GONE);
                }
                eraseView.setEraseEnabled(true);
                // Clearing the touch listener removes the MultiTouchHandler that zoom mode
                // installs on the container.
                mainRelLayout.setOnTouchListener(null);
                eraseView.setEraseMode(101);
                eraseView.invalidate();
            }
        }
    };

    private View.OnClickListener autoEraseListener
            = new View.OnClickListener() {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public void onClick(View v) {
            if(offsetPanel.getVisibility() == View.VISIBLE){
                offsetPanel.setVisibility(View.GONE);
            }
            // Auto erase shows the threshold panel instead of the offset panel.
            if(thresholdPanel.getVisibility() == View.GONE){
                thresholdPanel.setVisibility(View.VISIBLE);
            }
            if(eraseView != null){
                offsetThresholdSeek.setProgress(eraseView.getOffsetErase() + 300);
                // thresholdListener acts only on release, so this setProgress moves the thumb and
                // leaves the view's threshold as it is.
                thresholdSeek.setProgress(eraseView.getThreshold() - 10);
                if(overlayView.getVisibility() == View.VISIBLE){
                    overlayView.setVisibility(View.GONE);
                }
                eraseView.setEraseEnabled(true);
                mainRelLayout.setOnTouchListener(null);
                eraseView.setEraseMode(103);
                eraseView.invalidate();
            }
        }
    };

    private View.OnClickListener restoreEraserListener
            = new View.OnClickListener() {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public void onClick(View v) {
            if(offsetPanel.getVisibility() == View.GONE){
                offsetPanel.setVisibility(View.VISIBLE);
            }
            if(thresholdPanel.getVisibility() == View.VISIBLE){
                thresholdPanel.setVisibility(View.GONE);
            }
            if(eraseView != null){
                offsetRestoreSeek.setProgress(eraseView.getOffsetErase() + 300);
                radiusRestoreSeek.setProgress(eraseView.getRadiusErase() - 10);
                // Restore is the only mode that shows the tinted overlay beneath the erasable
                // view; every other mode hides it.
                if(overlayView.getVisibility() == View.GONE){
                    overlayView.setVisibility(View.VISIBLE);
                }
                eraseView.setEraseEnabled(true);
                mainRelLayout.setOnTouchListener(null);
                eraseView.setEraseMode(102);
                eraseView.invalidate();
            }
        }
    };

    private View.OnClickListener zoomEraserListener
            = new View.OnClickListener() {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public void onClick(View v) {
            if(offsetPanel.getVisibility() == View.VISIBLE){
                offsetPanel.setVisibility(View.GONE);
            }
            if(thresholdPanel.getVisibility() == View.VISIBLE){
                thresholdPanel.setVisibility(View.GONE);
            }
            if(eraseView != null){
                eraseView.setEraseEnabled(false);
                // Each tap on the zoom button installs a new handler, built with a null argument,
                // on the container.
                MultiTouchHandler touchHandler = new MultiTouchHandler(null);
                mainRelLayout.setOnTouchListener(touchHandler);
                if(overlayView.getVisibility() == View.VISIBLE){
                    overlayView.setVisibility(View.GONE);
                }
                // The container's current horizontal scale, left by earlier pinches, is passed to
                // the view. Loading an image resets that scale to 1.
                eraseView.setZoomScale(mainRelLayout.getScaleX());
                eraseView.setEraseMode(0);
                eraseView.invalidate();
            }
        }
    };

    private View.OnClickListener settingClickListener
            = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(settingButton != null){
                // For any other mode, including 0 set by zoom or on load, a tap on settings
                // changes nothing.
                if(eraseView != null){
                    // 101 manual erase, 102 restore, 103 auto erase
                    if(eraseView.getEraseMode() == 101){
                        if(offsetPanel.getVisibility() == View.VISIBLE){
                            offsetPanel.setVisibility(View.GONE);
                        }else{
                            offsetPanel.setVisibility(View.VISIBLE);
                        }
                        if(thresholdPanel.getVisibility() == View.VISIBLE){
                            thresholdPanel.setVisibility(View.GONE);
                        }
                    }else if(eraseView.getEraseMode() == 102){
                        if(offsetPanel.getVisibility() == View.VISIBLE){
                            offsetPanel.setVisibility(View.GONE);
                        }else{
                            offsetPanel.setVisibility(View.VISIBLE);
                        }
                        if(thresholdPanel.getVisibility() == View.VISIBLE){
                            thresholdPanel.setVisibility(View.GONE);
                        }
                    }else if(eraseView.getEraseMode() == 103){
                        if(thresholdPanel.getVisibility() == View.VISIBLE){
                            thresholdPanel.setVisibility(View.GONE);
                        }else{
                            thresholdPanel.setVisibility(View.VISIBLE);
                        }
                        if(offsetPanel.getVisibility() == View.VISIBLE){
                            offsetPanel.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
    };

    /**
     * Returns a literal, so it does not follow the class's simple name that logTag uses.
     */
    public static String getFragmentName(){
        return "EraserFragment";
    }

    /**
     * Runs on the AsyncTask worker thread. It returns null when the PNG cannot be written, and
     * the path even when the exif or cache step throws; those errors are only printed.
     */
    private String saveErasedImage(){
        // getFinalBitmap is called on the worker thread, not the UI thread.
        Bitmap bitmap = eraseView.getFinalBitmap();
        try (FileOutputStream out = new FileOutputStream(outputFile)) {
            // PNG is lossless, so the quality argument of 100 has no effect. A false return means
            // the image was not written.
            if (!bitmap.compress(Bitmap.CompressFormat.PNG,100,out)) {
                return null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        // The path is computed only after the stream has closed without error.
        String savedPath = outputFile.getAbsolutePath();
        try {
            AppUtils.refreshGallery(getActivity(),outputFile);
            Logger.log(logTag,"crop_path:" + savedPath);
            // Entries keyed by the new path are dropped from the loader's memory and disk caches.
            // If initImageLoader failed, imageLoader is null, and the exception is caught below.
            MemoryCacheUtils.removeFromCache(savedPath, imageLoader.getMemoryCache());
            DiskCacheUtils.removeFromCache(savedPath, imageLoader.getDiskCache());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return savedPath;
    }

    /**
     * Posts the undo to the UI thread, sleeps one second, then dismisses the dialog. The dialog's
     * lifetime is that fixed second, not the time the undo takes.
     */
    private class UndoTask implements Runnable{
        final ProgressDialog pd;
        UndoTask(ProgressDialog pd) {
            this.pd = pd;
        }

        @Override
        public void run() {
            try{
                getActivity().runOnUiThread(() -> eraseView.undo());
                Thread.sleep(1000);
            }catch (Exception e){
                e.printStackTrace();
            }
            // The dismiss call sits outside the try, so the dialog closes even when getActivity()
            // is null or the sleep is interrupted.
            pd.dismiss();
        }
    }

    /**
     * Same sequence as UndoTask, but posts redo instead of undo.
     */
    private class RedoTask implements Runnable{
        final ProgressDialog pd;
        RedoTask(ProgressDialog pd) {
            this.pd = pd;
        }

        @Override
        public void run() {
            try{
                getActivity().runOnUiThread(() -> eraseView.redo());
                Thread.sleep(1000);
            }catch (Exception e){
                e.printStackTrace();
            }
            pd.dismiss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without an image_path argument, imagePath stays null. The loader posted in onCreateView
        // then throws, the exception is only logged, and the container stays empty.
        if (getArguments() != null) {
            if(getArguments().containsKey("image_path")) {
                imagePath = getArguments().getString("image_path");
            }
        }
    }

    /**
     * Called from the loader's completion callback with the decoded bitmap. It builds fresh views,
     * scales the bitmap to the container and wires the undo and redo callbacks. If scaling or
     * overlay creation throws, the views are still added with whatever was set before the failure.
     */
    private void showEraseBitmap(Bitmap bitmap){
        eraseView = new EraseImageView(getActivity());
        overlayView = new EraseImageView(getActivity());
        try{
            bitmap = BitmapUtils.fitToSize(bitmap, mainRelLayout.getWidth(),
                    mainRelLayout.getHeight());

            eraseView.setImageBitmap(bitmap);
            Bitmap overlayBitmap = createOverlay(bitmap);
            overlayView.setImageBitmap(overlayBitmap);

            eraseView.setEraseEnabled(false);
            eraseView.setEraseMode(0);
            eraseView.invalidate();
            // setProgress goes through the seek bar listeners, so the new view gets offset
            // 500-300=200 and radius 20+10=30, as far as each bar's maximum allows.
            offsetRestoreSeek.setProgress(500);
            radiusRestoreSeek.setProgress(20);
        }catch (Exception e){
            e.printStackTrace();
        }

        // The params are read here and set back unchanged after the children are swapped, which
        // makes the parent request a new layout.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) parentLayout.getLayoutParams();

        // The old views are dropped and any zoom is reset. overlayView is added first, so it draws
        // beneath eraseView.
        mainRelLayout.removeAllViews();
        mainRelLayout.setScaleX(1f);
        mainRelLayout.setScaleY(1f);
        mainRelLayout.addView(overlayView);
        mainRelLayout.addView(eraseView);

        parentLayout.setLayoutParams(params);

        // The overlay gets mode 101 but is never enabled for erasing, and it stays hidden until
        // restore mode shows it.
        overlayView.setEraseMode(101);
        overlayView.setEraseEnabled(false);
        eraseView.invalidate();
        overlayView.setVisibility(View.GONE);

        // The view reports whether undo or redo is possible. Each change swaps the icon between
        // its active and plain selector and enables or disables the button; both buttons start
        // disabled in onCreateView.
        eraseView.setUndoRedoListener(new EraseImageView.UndoRedoListener() {
            @Override
            public void onRedoStateChanged(boolean active) {
                if(!active){
                    setButtonState(redoLayout,redoIcon,
                            R.drawable.ic_erase_redo_selector,false);

                }else{
                    setButtonState(redoLayout,redoIcon,
                            R.drawable.ic_erase_redo_active_selector,true);
                }
            }

            @Override
            public void onUndoStateChanged(boolean active) {
                if(!active){
                    setButtonState(undoLayout,undoIcon,
                            R.drawable.ic_erase_undo_selector,false);

                }else{
                    setButtonState(undoLayout,undoIcon,
                            R.drawable.ic_erase_undo_active_selector,true);
                }
            }
        });
    }

    /**
     * Carries one icon change and one enabled-state change to the UI thread.
     */
    private class ButtonStateTask implements Runnable{
        final ImageView icon;
        final LinearLayout layout;
        final int resId;
        final boolean enabled;
        ButtonStateTask(LinearLayout layout, ImageView icon, int resId, boolean enabled) {
            this.icon = icon;
            this.layout = layout;
            this.resId  = resId;
            this.enabled = enabled;
        }

        @Override
        public void run() {
            icon.setImageResource(resId);
            layout.setEnabled(enabled);
        }
    }

    private void setButtonState(final LinearLayout layout, final ImageView icon,
                                final int resId, final boolean enabled){
        // Going through runOnUiThread lets the undo and redo callbacks update buttons whatever
        // thread they fire on. It needs an attached activity.
        getActivity().runOnUiThread(new ButtonStateTask(layout,icon,resId,enabled));
    }

    /**
     * Copies the bitmap at the same size and config, then floods the copy with green at alpha 80
     * of 255, about 31% cover, giving a tinted version of the image.
     */
    private Bitmap createOverlay(Bitmap oldBitmap){
        Bitmap overlay = Bitmap.createBitmap(oldBitmap.getWidth(), oldBitmap.getHeight(),
                oldBitmap.getConfig());

        Canvas canvas = new Canvas(overlay);
        Paint overlayPaint = new Paint();
        overlayPaint.setColor(Color.GREEN);
        overlayPaint.setAlpha(80);
        canvas.drawBitmap(oldBitmap, 0, 0, null);
        canvas.drawPaint(overlayPaint);

        return overlay;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_eraser, container, false);

        // The loader is fetched before the post below, which may use it.
        initImageLoader();
        mainRelLayout = view.findViewById(R.id.main_rel);
        parentLayout = view.findViewById(R.id.main_rel_parent);

        thresholdPanel = view.findViewById(R.id.lay_threshold_seek);
        // Both panels start hidden, and the toolbar buttons open them.
        thresholdPanel.setVisibility(View.GONE);
        closeThresholdButton = view.findViewById(R.id.img_close_threshold_seek);
        closeThresholdButton.setOnClickListener(closeThresholdListener);

        offsetPanel = view.findViewById(R.id.lay_offset_seek);
        offsetPanel.setVisibility(View.GONE);
        closeOffsetButton = view.findViewById(R.id.img_close_offset_seek);
        closeOffsetButton.setOnClickListener(closeOffsetListener);

        ImageView applyButton = view.findViewById(R.id.img_applay);
        applyButton.setOnClickListener(applyClickListener);

        LinearLayout manualEraseButton = view.findViewById(R.id.lay_main_manual_erase);
        manualEraseButton.setOnClickListener(manualEraseListener);

        LinearLayout autoEraseButton = view.findViewById(R.id.lay_main_auto_erase);
        autoEraseButton.setOnClickListener(autoEraseListener);

        LinearLayout restoreEraserButton
                = view.findViewById(R.id.lay_main_restore_eraser);
        restoreEraserButton.setOnClickListener(restoreEraserListener);


        ImageView zoomEraserButton = view.findViewById(R.id.lay_main_zoom_eraser);
        zoomEraserButton.setOnClickListener(zoomEraserListener);

        settingButton = view.findViewById(R.id.lay_main_setting_eraser);
        settingButton.setOnClickListener(settingClickListener);

        undoLayout = view.findViewById(R.id.lay_main_undo_eraser);
        undoLayout.setOnClickListener(undoClickListener);

        redoLayout = view.findViewById(R.id.lay_main_redo_eraser);
        redoLayout.setOnClickListener(redoClickListener);

        undoIcon = view.findViewById(R.id.btn_undo_erase);
        redoIcon = view.findViewById(R.id.btn_redo_erase);

        // Undo and redo stay disabled until the view's callbacks report a state.
        undoLayout.setEnabled(false);
        redoLayout.setEnabled(false);

        offsetRestoreSeek = view.findViewById(R.id.seek_bar_offset_restore);
        offsetRestoreSeek.setOnSeekBarChangeListener(offsetRestoreListener);

        radiusRestoreSeek = view.findViewById(R.id.seek_bar_radius_restore);
        radiusRestoreSeek.setOnSeekBarChangeListener(radiusRestoreListener);

        offsetThresholdSeek = view.findViewById(R.id.seek_bar_offset_threshold);
        offsetThresholdSeek.setOnSeekBarChangeListener(offsetThresholdListener);

        thresholdSeek = view.findViewById(R.id.seek_bar_threshold);
        thresholdSeek.setOnSeekBarChangeListener(thresholdListener);

        // Loading is posted so that it runs after the container is laid out, when its width and
        // height can size the bitmap for fitToSize.
        mainRelLayout.post(() -> {
            try{
                // URLs starting with http or https go straight to the loader.
                if(imagePath.startsWith("https://") || imagePath.startsWith("http://")){
                    loadRemoteImage(imagePath);
                }else {
                    if(imagePath.contains(getActivity().getPackageName())){
                        loadRemoteImage("file:///" + imagePath);
                    }else {
                        // Any other local path is decoded directly on the UI thread, inside this
                        // posted runnable.
                        loadLocalImage(imagePath);
                    }
                }
            }catch (Exception e){
                Logger.logException(e);
            }
        });

        return view;
    }

    private void initImageLoader(){
        // If this call throws, imageLoader stays null. Later loads and saveErasedImage's cache
        // eviction then throw, and their own catch blocks log the exception.
        try {
            imageLoader = ImageLoader.getInstance();
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * The progress dialog covers the load. Only onLoadingComplete builds the erase views, so a
     * failed or cancelled load leaves the container as it was.
     */
    private void loadRemoteImage(String uri){
        Logger.log(logTag,"file_path:" + uri);
        imageLoader.loadImage(uri, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                Logger.log(logTag,"onLoadingStarted");
                showProgress(true);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                Logger.log(logTag,"onLoadingCancelled");
                showProgress(false);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                Logger.log(logTag,"onLoadingFailed");
                showProgress(false);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                Logger.log(logTag,"Image Loaded");
                showProgress(false);
                showEraseBitmap(bitmap);
            }
        });
    }

    /**
     * Does the same work as showEraseBitmap, but decodes the file itself. When loadBitmap returns
     * null, the views are still installed with no image, and the seek bars are not reset.
     */
    private void loadLocalImage(String filePath){
        eraseView = new EraseImageView(getActivity());
        overlayView = new EraseImageView(getActivity());
        try{
            Bitmap bmpSrc = BitmapUtils.loadBitmap(filePath, getActivity());
            if(bmpSrc != null){
                Bitmap bitmap = BitmapUtils.fitToSize(
                        bmpSrc, mainRelLayout.getWidth(), mainRelLayout.getHeight());
                eraseView.setImageBitmap(bitmap);
                Bitmap overlayBitmap = createOverlay(bitmap);
                overlayView.setImageBitmap(overlayBitmap);
                eraseView.setEraseEnabled(false);
                eraseView.setEraseMode(0);
                eraseView.invalidate();
                offsetRestoreSeek.setProgress(500);
                radiusRestoreSeek.setProgress(20);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) parentLayout.getLayoutParams();

        mainRelLayout.removeAllViews();
        mainRelLayout.setScaleX(1f);
        mainRelLayout.setScaleY(1f);
        mainRelLayout.addView(overlayView);
        mainRelLayout.addView(eraseView);

        parentLayout.setLayoutParams(params);

        overlayView.setEraseMode(101);
        overlayView.setEraseEnabled(false);
        eraseView.invalidate();
        overlayView.setVisibility(View.GONE);

        eraseView.setUndoRedoListener(new EraseImageView.UndoRedoListener() {
            @Override
            public void onRedoStateChanged(boolean active) {
                if(!active){
                    setButtonState(redoLayout,redoIcon,
                            R.drawable.ic_erase_redo_selector,false);

                }else{
                    setButtonState(redoLayout,redoIcon,
                            R.drawable.ic_erase_redo_active_selector,true);
                }
            }

            @Override
            public void onUndoStateChanged(boolean active) {
                if(!active){
                    setButtonState(undoLayout,undoIcon,
                            R.drawable.ic_erase_undo_selector,false);

                }else{
                    setButtonState(undoLayout,undoIcon,
                            R.drawable.ic_erase_undo_active_selector,true);
                }
            }
        });
    }

    private void showProgress(boolean show) {
        try {
            if(show){
                // The dialog is built lazily and then reused. Its message text and progress bar
                // are found through the dialog's window, which is checked for null first.
                if(progressDialog == null){
                    progressDialog = new Dialog(getActivity());

                    progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    progressDialog.setContentView(R.layout.custom_dialog_progress);
                    progressDialog.setCancelable(false);
                    Window window = progressDialog.getWindow();
                    if (window != null) {
                        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        TextView progressText = window.findViewById(R.id.txt_message);
                        progressText.setText(getString(R.string.loading));
                        ProgressBar progressBar = window.findViewById(R.id.custom_progress);
                        progressBar.setIndeterminateDrawable(new ProgressDrawable());
                    }
                }
                if(!progressDialog.isShowing()){
                    progressDialog.show();
                }
            }else{
                // The dialog object is kept after hiding, so the next show reuses it instead of
                // building a new one.
                if(progressDialog != null){
                    progressDialog.cancel();
                    progressDialog.hide();
                }
            }
        }catch (Exception e){
            // Failures are logged rather than thrown, so the loader and task callbacks that call
            // this method carry on.
            Logger.logException(e);
        }
    }

    private void returnResult(String savedPath){
        // Only a MainActivity host receives the path. It gets onEraseCompleted first and then a
        // back press that leaves this screen. With any other host, nothing happens and the screen
        // stays open.
        if(getActivity() instanceof MainActivity){
            MainActivity activity = (MainActivity) getActivity();
            if(activity != null){
                activity.onEraseCompleted(savedPath);
                getActivity().onBackPressed();
            }
        }
    }
}
