/*
 * Runs the photo editing screen. A main photo, a background, a border overlay, sticker and text
 * entities and one snap text are layered in a frame and saved to a file. Image paths come from the
 * launching intent, the system picker or the public on...Selected and on...Completed callbacks.
 * They are stored in imagePath and cropPath, and loadCurrentImage turns them into bitmaps through
 * ImageLoader. The field currentView holds the selected entity: touch and click listeners set it,
 * updateEditPanels shows the matching panel and icons, and clearSelection resets everything. Tool
 * fragments go into fragment_container on the back stack, back unwinds them before offering to
 * save, and SaveImageTask captures mainFrame off the UI thread before opening a share fragment.
 */
package com.hd.fashion;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.multitouch.MultiTouchCallback;
import com.android.multitouch.MultiTouchHandler;
import com.android.objects.MetaDataCategory;
import com.android.snapTextView.SnapTextListener;
import com.android.snapTextView.SnapTextView;
import com.hd.fashion.adapter.FontListAdapter;
import com.hd.fashion.color.ColorPickerShape;
import com.hd.fashion.colorpicker.ColorPickerDialogBuilder;
import com.hd.fashion.crop.CropFragment;
import com.hd.fashion.crop.EraserFragment;
import com.hd.fashion.crop.ShareFragment;
import com.hd.fashion.entity.StickerImageView;
import com.hd.fashion.entity.TextEntityView;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.google.gson.reflect.TypeToken;
import com.hd.fashion.tattoo.name.my.photo.editor.R;
import com.hd.fashion.tattoos.BackgroundFragment;
import com.hd.fashion.tattoos.BorderFragment;
import com.hd.fashion.tattoos.DefaultGalleryFragment;
import com.hd.fashion.tattoos.StickersFragment;
import com.hd.fashion.tattoos.TattoosFragment;
import com.hd.fashion.tattoos.TextureFragment;
import com.hd.fashion.ui.DialogHelper;
import com.hd.fashion.util.AppUtils;
import com.hd.fashion.util.Constants;
import com.hd.fashion.util.FileUtils;
import com.hd.fashion.util.FontManager;
import com.hd.fashion.util.Logger;
import com.hd.fashion.widget.ProgressDrawable;

import java.io.File;
import java.lang.reflect.Type;
import java.util.List;

public class MainActivity extends LocalBaseActivity {
    /**
     * The entity being edited, or null when nothing is selected. Touch and click listeners write
     * it; the edit panels, seek bars, pickers and delete dialogs read it and branch on its runtime
     * type: TextEntityView, StickerImageView or SnapTextView.
     */
    protected View currentView;
    /**
     * Created lazily in setMainImage when the first main photo loads, and reused after that. Until
     * then it is null, and the zoom and rotate lock buttons change nothing.
     */
    private MultiTouchHandler multiTouchHandler;
    /**
     * File chosen in the system picker. onActivityResult sets it only when the returned URI
     * resolves to a non-empty path, and openSelectedFile reads it.
     */
    private File pickedFile;
    /**
     * Path of the photo that cropping and erasing start from. It is passed to CropFragment and
     * EraserFragment, and the crop and erase buttons do nothing while it is null or empty.
     */
    private String imagePath;
    /**
     * Path of the photo as currently shown: a crop or erase result, or the same value as imagePath
     * after onImageSelected. loadCurrentImage needs both this and imagePath non-empty, otherwise
     * it shows the preview drawable.
     */
    private String cropPath;
    private ImageLoader imageLoader;
    /**
     * Lock buttons for the main photo. lockClick toggles multiTouchHandler through them and swaps
     * their icons to show the current state.
     */
    private ImageView rotateLockButton;
    private ImageView zoomLockButton;
    private FrameLayout mainFrame;
    /**
     * Shows the main photo. setMainImage puts each loaded bitmap here and attaches the multi-touch
     * handler to this view.
     */
    private ImageView mainForeground;
    /**
     * Shows the background: either a chosen image or a bitmap filled with the picked colour.
     */
    private ImageView mainBackground;
    /**
     * Parent of every sticker and text entity. New entities are added to it, deletion removes from
     * it, and bring-to-front reorders children within it.
     */
    protected FrameLayout stickerContainer;
    protected View textEditPanel;
    protected View imageEditPanel;
    /**
     * Opacity bar for text entities and the snap text. It shares opacityChangeListener with
     * alphaSeekBar, and the listener tells them apart by view id.
     */
    protected SeekBar opacitySeekBar;
    private SeekBar alphaSeekBar;
    protected FontManager fontManager;
    /**
     * The single snap text. It is part of the layout, so deleting it only empties and hides it
     * instead of removing it.
     */
    private SnapTextView snapTextView;
    /**
     * Holds tool fragments. clearSelection hides it without popping the back stack, and
     * onBackPressed shows it again before popping.
     */
    private FrameLayout fragmentContainer;
    /**
     * Toolbar for the selected entity, holding the delete, visibility, zoom-lock, rotate-lock and
     * close buttons.
     */
    private LinearLayout stickerEditPanel;
    private ImageView stickerDeleteButton;
    private ImageView stickerVisibleButton;
    private ImageView stickerCloseButton;
    private ImageView stickerRotateButton;
    private ImageView stickerZoomButton;
    /**
     * Built once, on first use in showProgress, and then reused for every load and save.
     */
    private Dialog progressDialog;
    /**
     * Frame size recorded on the first canvas-size click while the field is zero. It is kept
     * afterwards, so every preset is scaled from that first size, not from an earlier resize.
     */
    private int mainHeight;
    private int mainWidth;
    /**
     * The one tracked AlertDialog; dismissActiveDialog closes it before a new one is assigned.
     * Colour pickers and the font list are shown directly and are not stored here.
     */
    private AlertDialog activeDialog;
    private String logTag = MainActivity.class.getSimpleName();
    private DialogHelper dialogHelper = new DialogHelper();
    /**
     * A click and a long click both select the snap text and refresh the panels, so either shows
     * its text edit panel.
     */
    SnapTextListener snapTextListener = new SnapTextListener() {

        @Override
        public void onSnapTextClick(SnapTextView snapText) {
            currentView = snapText;
            updateEditPanels();
        }

        @Override
        public void onSnapTextLongClick(SnapTextView snapText) {
            currentView = snapText;
            updateEditPanels();
        }

    };
    /**
     * Clears the selection, then reopens the text dialog pre-filled with the current snap text so
     * the user edits it rather than retyping it.
     */
    View.OnClickListener snapTextEditClick = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            try {
                clearSelection();
                showTextInputDialog(
                        snapTextView.getSnapText(),
                        215);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Marks the canvas changed and starts the shayari screen. Its text comes back in
     * onActivityResult and is added as a new text entity.
     */
    View.OnClickListener shayariClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                hasUnsavedChanges = true;
                clearSelection();
                runAction(() -> {
                    Intent intent = new Intent(getActivity(),
                            ShayariActivity.class);
                    MainActivity.this
                            .startActivityForResult(intent, 319);
                }, 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Opens the text dialog with no default text; a non-empty entry becomes a new text entity
     * centred in stickerContainer.
     */
    View.OnClickListener addTextClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                hasUnsavedChanges = true;
                clearSelection();
                showTextInputDialog("", 214);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Clears the selection first so no entity panel stays open under the colour wheel.
     */
    View.OnClickListener bgColorClick = view -> {
        clearSelection();
        showBackgroundColorPicker();
    };
    /**
     * Depending on stored meta data and the network, opens the default gallery fragment or the
     * system image picker.
     */
    View.OnClickListener addPhotoClick = view -> {
        clearSelection();
        openCategoryOrGallery();
    };
    /**
     * Opens the crop screen on imagePath, not on cropPath. onCropCompleted leaves imagePath
     * unchanged, so each crop starts again from the source photo rather than from an earlier crop
     * result.
     */
    View.OnClickListener cropPhotoClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                clearSelection();
                runAction(() -> {
                    // With no photo path the click only clears the selection; no message is shown.
                    if (imagePath != null
                            && imagePath.length() != 0) {
                        Fragment fragment = new CropFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("image_path",
                                imagePath);
                        fragment.setArguments(bundle);
                        showFragment(fragment,
                                CropFragment.getFragmentName());
                    }
                }, 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Like the crop button, but opens the eraser on imagePath. onEraseCompleted stores whatever
     * path it receives in cropPath and reloads the photo.
     */
    View.OnClickListener erasePhotoClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                clearSelection();
                runAction(() -> {
                    if (imagePath != null
                            && imagePath.length() != 0) {
                        Fragment fragment = new EraserFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("image_path",
                                imagePath);
                        fragment.setArguments(bundle);
                        showFragment(fragment,
                                EraserFragment.getFragmentName());
                    }
                }, 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Records the frame size, if not yet known, before showing the size presets, because the
     * presets are computed from these two fields.
     */
    View.OnClickListener canvasSizeClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Zero means the size is not yet recorded or the frame was not laid out yet. A zero
            // read here is tried again on the next click.
            if (mainHeight == 0) {
                mainHeight = mainFrame.getHeight();
            }
            if (mainWidth == 0) {
                mainWidth = mainFrame.getWidth();
            }
            Logger.debug(logTag, "newLayout frm_main_lHeight:"
                    + mainHeight);
            Logger.debug(logTag, "newLayout frm_main_lWeight:"
                    + mainWidth);
            clearSelection();
            showCanvasSizeDialog();
        }
    };
    /**
     * Set by most edits, loads and selections, and cleared by SaveImageTask. When it is true and
     * no entity panel is open, back asks whether to save.
     */
    boolean hasUnsavedChanges = false;
    /**
     * Opens the border chooser; onBorderSelected later loads the chosen border into mainFrame's
     * foreground.
     */
    View.OnClickListener borderClick = view -> {
        clearSelection();
        runAction(() -> showFragment(new BorderFragment(),
                BorderFragment.getFragmentName()), 1);
    };
    /**
     * Opens the background chooser. It passes the current photo path under "background_path" when
     * there is one; otherwise the bundle is empty.
     */
    View.OnClickListener bgBackgroundClick = view -> {
        clearSelection();
        runAction(() -> {
            Fragment fragment = new BackgroundFragment();
            Bundle bundle = new Bundle();
            // Only a non-empty cropPath is passed, so before any photo is loaded the fragment gets
            // no path.
            if (cropPath != null
                    && cropPath.length() != 0) {
                bundle.putString(
                        "background_path", cropPath);
            }
            fragment.setArguments(bundle);
            showFragment(fragment, BackgroundFragment
                    .getFragmentName());
        }, 1);
    };
    /**
     * Opens the tattoo chooser; onTattooSelected loads the chosen image as a sticker.
     */
    View.OnClickListener tattooClick = view -> {
        clearSelection();
        runAction(() -> showFragment(new TattoosFragment(),
                TattoosFragment.getFragmentName()), 1);
    };
    /**
     * Opens the sticker chooser; onStickerSelected adds the chosen image to stickerContainer.
     */
    View.OnClickListener stickerClick = view -> {
        clearSelection();
        runAction(() -> showFragment(new StickersFragment(),
                StickersFragment.getFragmentName()), 1);
    };
    /**
     * Handles the five stickerEditPanel buttons by comparing the clicked view with each field.
     * Every branch acts on currentView by runtime type. With no selection or an unknown type it
     * falls back to clearSelection.
     */
    View.OnClickListener stickerActionClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The snap text gets its own confirmation, which empties and hides it. Any other
            // selection is removed from stickerContainer once confirmed.
            if (v == MainActivity.this.stickerDeleteButton) {
                if (MainActivity.this.currentView instanceof SnapTextView) {
                    confirmDeleteSnapText();
                } else if (MainActivity.this.currentView != null) {
                    confirmDeleteSticker(getActivity());
                }
                return;
            }

            // Visibility toggle. The choice depends on whether the entity's edit panel is shown,
            // not on the entity itself. The same state is written to the entity with
            // setViewVisibility, so updateEditPanels restores it on the next selection.
            if (v == MainActivity.this.stickerVisibleButton) {
                if (MainActivity.this.currentView == null) {
                    clearSelection();
                    return;
                }
                if (MainActivity.this.currentView instanceof TextEntityView) {
                    TextEntityView textEntityView = (TextEntityView) MainActivity.this.currentView;
                    // Panel shown means the entity is treated as visible: hide both panel and
                    // entity and show the invisible icon, or the reverse. The image panel is
                    // closed either way.
                    if (textEditPanel.getVisibility() == View.VISIBLE) {
                        textEditPanel.setVisibility(View.GONE);
                        stickerVisibleButton.setImageResource(R.drawable.ic_menu_invisible);
                        textEntityView.setViewVisibility(View.GONE);
                    } else {
                        textEditPanel.setVisibility(View.VISIBLE);
                        stickerVisibleButton.setImageResource(R.drawable.ic_menu_visible);
                        textEntityView.setViewVisibility(View.VISIBLE);
                    }
                    if (imageEditPanel.getVisibility() == View.VISIBLE) {
                        imageEditPanel.setVisibility(View.GONE);
                    }
                    return;
                } else if (MainActivity.this.currentView instanceof StickerImageView) {
                    StickerImageView stickerImageView = (StickerImageView) MainActivity.this.currentView;
                    // Stickers use imageEditPanel as the state to flip; the text panel is closed
                    // in both cases.
                    if (imageEditPanel.getVisibility() == View.VISIBLE) {
                        imageEditPanel.setVisibility(View.GONE);
                        stickerVisibleButton.setImageResource(R.drawable.ic_menu_invisible);
                        stickerImageView.setViewVisibility(View.GONE);
                    } else {
                        imageEditPanel.setVisibility(View.VISIBLE);
                        stickerVisibleButton.setImageResource(R.drawable.ic_menu_visible);
                        stickerImageView.setViewVisibility(View.VISIBLE);
                    }
                    if (textEditPanel.getVisibility() == View.VISIBLE) {
                        textEditPanel.setVisibility(View.GONE);
                    }
                    return;
                } else if (MainActivity.this.currentView instanceof SnapTextView) {
                    SnapTextView snapText = (SnapTextView) MainActivity.this.currentView;
                    // The snap text follows the same rule as a text entity, using textEditPanel.
                    if (textEditPanel.getVisibility() == View.VISIBLE) {
                        textEditPanel.setVisibility(View.GONE);
                        stickerVisibleButton.setImageResource(R.drawable.ic_menu_invisible);
                        snapText.setViewVisibility(View.GONE);
                    } else {
                        textEditPanel.setVisibility(View.VISIBLE);
                        stickerVisibleButton.setImageResource(R.drawable.ic_menu_visible);
                        snapText.setViewVisibility(View.VISIBLE);
                    }
                    if (imageEditPanel.getVisibility() == View.VISIBLE) {
                        imageEditPanel.setVisibility(View.GONE);
                    }
                    return;
                } else {
                    clearSelection();
                    return;
                }
            }

            // Zoom lock flips the selected entity's scale flag and swaps the icon. The snap text
            // has no such flag here, so it ends in clearSelection.
            if (v == MainActivity.this.stickerZoomButton) {
                if (MainActivity.this.currentView == null) {
                    clearSelection();
                    return;
                }
                if (MainActivity.this.currentView instanceof TextEntityView) {
                    TextEntityView textEntityView = (TextEntityView) MainActivity.this.currentView;
                    // An enabled flag becomes disabled and shows the lock icon; a disabled one
                    // becomes enabled and shows the plain zoom icon.
                    if (textEntityView.getScaleEnabled()) {
                        textEntityView.setScaleEnabled(false);
                        stickerZoomButton.setImageResource(R.drawable.ic_menu_zoom_lock_enable);
                    } else {
                        textEntityView.setScaleEnabled(true);
                        stickerZoomButton.setImageResource(R.drawable.ic_menu_zoom);
                    }
                    return;
                } else if (MainActivity.this.currentView instanceof StickerImageView) {
                    StickerImageView stickerImageView = (StickerImageView) MainActivity.this.currentView;
                    if (stickerImageView.getScaleEnabled()) {
                        stickerImageView.setScaleEnabled(false);
                        stickerZoomButton.setImageResource(R.drawable.ic_menu_zoom_lock_enable);
                    } else {
                        stickerImageView.setScaleEnabled(true);
                        stickerZoomButton.setImageResource(R.drawable.ic_menu_zoom);
                    }
                } else {
                    clearSelection();
                }
                return;
            }

            // Rotate lock works like the zoom lock, on the rotate flag; the snap text again ends
            // in clearSelection.
            if (v == MainActivity.this.stickerRotateButton) {
                if (MainActivity.this.currentView == null) {
                    clearSelection();
                    return;
                }
                if (MainActivity.this.currentView instanceof TextEntityView) {
                    TextEntityView textEntityView = (TextEntityView) MainActivity.this.currentView;
                    if (textEntityView.getRotateEnabled()) {
                        textEntityView.setRotateEnabled(false);
                        stickerRotateButton.setImageResource(R.drawable.ic_menu_rotate_lock_enable);
                    } else {
                        textEntityView.setRotateEnabled(true);
                        stickerRotateButton.setImageResource(R.drawable.ic_menu_rotate_lock);
                    }
                    return;
                } else if (MainActivity.this.currentView instanceof StickerImageView) {
                    StickerImageView stickerImageView = (StickerImageView) MainActivity.this.currentView;
                    if (stickerImageView.getRotateEnabled()) {
                        stickerImageView.setRotateEnabled(false);
                        stickerRotateButton.setImageResource(R.drawable.ic_menu_rotate_lock_enable);
                    } else {
                        stickerImageView.setRotateEnabled(true);
                        stickerRotateButton.setImageResource(R.drawable.ic_menu_rotate_lock);
                    }
                } else {
                    clearSelection();
                }
                return;
            }

            // Close hides every panel. If the entity's own panel was showing, the entity is also
            // marked GONE with setViewVisibility and the icon switched, so reselecting it shows
            // its panel closed. currentView stays set in these branches.
            if (v == MainActivity.this.stickerCloseButton) {
                if (MainActivity.this.currentView == null) {
                    clearSelection();
                    return;
                }
                if (MainActivity.this.currentView instanceof TextEntityView) {
                    TextEntityView textEntityView = (TextEntityView) MainActivity.this.currentView;
                    if (textEditPanel.getVisibility() == View.VISIBLE) {
                        textEditPanel.setVisibility(View.GONE);
                        stickerVisibleButton.setImageResource(R.drawable.ic_menu_invisible);
                        textEntityView.setViewVisibility(View.GONE);
                    }
                    if (imageEditPanel.getVisibility() == View.VISIBLE) {
                        imageEditPanel.setVisibility(View.GONE);
                    }
                    if (stickerEditPanel.getVisibility() == View.VISIBLE) {
                        stickerEditPanel.setVisibility(View.GONE);
                    }
                    return;
                } else if (MainActivity.this.currentView instanceof StickerImageView) {
                    StickerImageView stickerImageView = (StickerImageView) MainActivity.this.currentView;
                    if (imageEditPanel.getVisibility() == View.VISIBLE) {
                        imageEditPanel.setVisibility(View.GONE);
                        stickerVisibleButton.setImageResource(R.drawable.ic_menu_invisible);
                        stickerImageView.setViewVisibility(View.GONE);
                    }
                    if (textEditPanel.getVisibility() == View.VISIBLE) {
                        textEditPanel.setVisibility(View.GONE);
                    }
                    if (stickerEditPanel.getVisibility() == View.VISIBLE) {
                        stickerEditPanel.setVisibility(View.GONE);
                    }
                    return;
                } else if (MainActivity.this.currentView instanceof SnapTextView) {
                    SnapTextView snapText = (SnapTextView) MainActivity.this.currentView;
                    if (textEditPanel.getVisibility() == View.VISIBLE) {
                        textEditPanel.setVisibility(View.GONE);
                        stickerVisibleButton.setImageResource(R.drawable.ic_menu_invisible);
                        snapText.setViewVisibility(View.GONE);
                    }
                    if (imageEditPanel.getVisibility() == View.VISIBLE) {
                        imageEditPanel.setVisibility(View.GONE);
                    }
                    if (stickerEditPanel.getVisibility() == View.VISIBLE) {
                        stickerEditPanel.setVisibility(View.GONE);
                    }
                    return;
                } else {
                    clearSelection();
                }
            }
        }
    };
    /**
     * One listener serves both seek bars. Only changes made by the user are applied, so the
     * setProgress calls in updateEditPanels do not write back to the entity.
     */
    SeekBar.OnSeekBarChangeListener opacityChangeListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser) {
            int id = seekBar.getId();
            // The progress becomes the layer alpha, and the view alpha is that value over 255. For
            // example, progress 128 gives alpha 128 / 255, about 0.50.
            if (id == R.id.sb_alpha) {
                if (fromUser) {
                    View view = MainActivity.this.currentView;
                    if (view instanceof StickerImageView) {
                        StickerImageView stickerImageView = (StickerImageView) view;
                        stickerImageView.setLayerAlpha(progress);
                        stickerImageView.setAlpha(stickerImageView
                                .getLayerAlpha() / 255.0f);
                    }
                }
            } else if (id == R.id.opacity_seek) {
                if (fromUser) {
                    View view = MainActivity.this.currentView;
                    if (view instanceof TextEntityView) {
                        TextEntityView textEntityView = (TextEntityView) view;
                        textEntityView
                                .setLayerAlpha(progress);
                        textEntityView.setAlpha(textEntityView.getLayerAlpha() / 255.0f);
                    } else if (view instanceof SnapTextView) {
                        SnapTextView snapText = (SnapTextView) view;
                        snapText
                                .setLayerAlpha(progress);
                        snapText.setAlpha(snapText
                                .getLayerAlpha() / 255.0f);
                    }
                }
            }
        }
    };
    /**
     * Touch callback shared by stickers, text entities and the main photo's handler. Every touch
     * makes the touched view the selection.
     */
    MultiTouchCallback touchCallback = new MultiTouchCallback() {
        @Override
        public void onViewTouched(View v, MotionEvent event) {
            Logger.debug(MainActivity.this.logTag, "::myTouchListener :: " + event.getAction());
            MainActivity.this.currentView = v;
            // For ACTION_DOWN the action is 0, so the AND is 0. For any other masked action m, the
            // low byte of the action equals m, so the AND is m, which is non-zero. The panels
            // therefore refresh once per gesture, on the first finger down.
            if ((event.getAction() & event.getActionMasked()) == 0) {
                MainActivity.this.updateEditPanels();
            }
        }
    };
    /**
     * Clears the selection before the save task captures mainFrame, so the selection state and
     * panels are reset first.
     */
    View.OnClickListener saveClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            clearSelection();
            new SaveImageTask().execute(mainFrame);
        }
    };
    /**
     * Computed once, when the activity object is created, as seconds since the epoch. Every save
     * from the same activity instance uses this name.
     */
    private String saveFileName = "Tattoo Maker App_" + (System.currentTimeMillis() / 1000);
    /**
     * Current background colour. It seeds the background colour picker and is replaced by each
     * colour confirmed there.
     */
    private int backgroundColor = -2130728849;
    /**
     * Zoom and rotate locks for the main photo. Locking zoom also disables translation; unlocking
     * zoom leaves translation off, and it is turned back on only when rotation is unlocked.
     */
    View.OnClickListener lockClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v == zoomLockButton) {
                try {
                    hasUnsavedChanges = true;
                    clearSelection();
                    if (multiTouchHandler != null) {
                        // Enabled scale means lock: scale and translation both go off and the lock
                        // icon shows. Otherwise only scale is turned back on.
                        if (multiTouchHandler.isScaleEnabled()) {
                            multiTouchHandler.setScaleEnabled(false);
                            multiTouchHandler.setTranslateEnabled(false);
                            zoomLockButton.setImageResource(R.drawable.ic_menu_zoom_lock_enable);
                        } else {
                            multiTouchHandler.setScaleEnabled(true);
                            zoomLockButton.setImageResource(R.drawable.ic_menu_zoom);
                        }
                    }
                } catch (Exception e) {
                    Logger.logException(e);
                }
            } else if (v == rotateLockButton) {
                try {
                    hasUnsavedChanges = true;
                    clearSelection();
                    if (multiTouchHandler != null) {
                        // Enabled rotation means lock. Unlocking sets both rotation and
                        // translation on.
                        if (multiTouchHandler.isRotateEnabled()) {
                            multiTouchHandler.setRotateEnabled(false);
                            rotateLockButton.setImageResource(R.drawable.ic_menu_rotate_lock_enable);
                        } else {
                            multiTouchHandler.setRotateEnabled(true);
                            multiTouchHandler.setTranslateEnabled(true);
                            rotateLockButton.setImageResource(R.drawable.ic_menu_rotate_lock);
                        }
                    }
                } catch (Exception e) {
                    Logger.logException(e);
                }
            }
        }
    };

    /**
     * Lists the presets from R.array.CanvasSize, and the item index picks the size. Odd indices 3,
     * 5, 7 and 9 shrink the width, and even indices 2, 4, 6 and 8 shrink the height, by 0.75, 0.8,
     * 0.625 and 0.5625 in that order.
     */
    private void showCanvasSizeDialog() {
        try {
            dismissActiveDialog();
            AlertDialog.Builder builder = new AlertDialog.Builder(AppUtils.getDialogContext(getActivity()));
            builder.setTitle(R.string.title_canvas_size);
            builder.setCancelable(true);
            // Index 1 makes a square of side mainWidth. Index 0, or any index not matched,
            // restores the recorded size.
            builder.setItems(R.array.CanvasSize, (dialog, which) -> {
                if (which == 9) {
                    // Example with mainWidth 1080 and mainHeight 1600: index 9 gives 1080 * 0.5625
                    // = 607.5, cast to 607, by 1600. Index 8 gives 1080 by 900, and index 3 gives
                    // 810 by 1600.
                    int calculatedWidth = (int) (((float) mainWidth) * 0.5625f);
                    Logger.debug(logTag, "newLayout calculatedWidth:" + calculatedWidth);
                    resizeCanvas(calculatedWidth, mainHeight);
                } else if (which == 8) {
                    int calculatedHeight = (int) (((float) mainHeight) * 0.5625f);
                    Logger.debug(logTag, "newLayout calculatedHeight:" + calculatedHeight);
                    resizeCanvas(mainWidth, calculatedHeight);
                } else if (which == 7) {
                    int calculatedWidth = (int) (((float) mainWidth) * 0.625f);
                    Logger.debug(logTag, "newLayout calculatedWidth:" + calculatedWidth);
                    resizeCanvas(calculatedWidth, mainHeight);
                } else if (which == 6) {
                    int calculatedHeight = (int) (((float) mainHeight) * 0.625f);
                    Logger.debug(logTag, "newLayout calculatedHeight:" + calculatedHeight);
                    resizeCanvas(mainWidth, calculatedHeight);
                } else if (which == 5) {
                    int calculatedWidth = (int) (((float) mainWidth) * 0.8f);
                    Logger.debug(logTag, "newLayout calculatedWidth:" + calculatedWidth);
                    resizeCanvas(calculatedWidth, mainHeight);
                } else if (which == 4) {
                    int calculatedHeight = (int) (((float) mainHeight) * 0.8f);
                    Logger.debug(logTag, "newLayout calculatedHeight:" + calculatedHeight);
                    resizeCanvas(mainWidth, calculatedHeight);
                } else if (which == 3) {
                    int calculatedWidth = (int) (((float) mainWidth) * 0.75f);
                    Logger.debug(logTag, "newLayout calculatedWidth:" + calculatedWidth);
                    resizeCanvas(calculatedWidth, mainHeight);
                } else if (which == 2) {
                    int calculatedHeight = (int) (((float) mainHeight) * 0.75f);
                    Logger.debug(logTag, "newLayout calculatedHeight:" + calculatedHeight);
                    resizeCanvas(mainWidth, calculatedHeight);
                } else if (which == 1) {
                    // Square from the width: 1080 by 1600 becomes 1080 by 1080.
                    resizeCanvas(mainWidth, mainWidth);
                } else {
                    resizeCanvas(mainWidth, mainHeight);
                }
            });
            activeDialog = builder.create();
            activeDialog.show();
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Raises the selected sticker above its siblings in stickerContainer and redraws the
     * container. Does nothing when text or nothing is selected.
     */
    private void bringStickerToFront() {
        if (this.currentView instanceof StickerImageView) {
            ((StickerImageView) this.currentView).bringToFront();
            this.stickerContainer.invalidate();
        }
    }

    /**
     * Opens a colour wheel seeded with the sticker's stored layer colour. OK applies the chosen
     * colour as a tint through updateStickerColorFilter. Does nothing unless a sticker is
     * selected.
     */
    private void showStickerColorPicker() {
        try {
            if (this.currentView instanceof StickerImageView) {
                int layerColor = ((StickerImageView) this.currentView).getLayerColor();
                ColorPickerDialogBuilder builder = ColorPickerDialogBuilder.with(getActivity());
                builder.setTitle(R.string.select_color);
                builder.setInitialColor(layerColor);
                builder.setWheelType(ColorPickerShape.WheelType.CIRCLE);
                builder.setDensity(6);
                // Errors from applying the colour are printed and leave the sticker as it was.
                builder.setPositiveButton(R.string.btn_ok, (dialog, selectedColor, allColors) -> {
                    try {
                        updateStickerColorFilter(selectedColor);
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                });
                builder.setNegativeButton(R.string.btn_cancel, (dialog, which) -> {
                });
                builder.build().show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens a colour wheel for the snap text's background. The choice is applied only if the snap
     * text is still the selection when OK is pressed.
     */
    private void showSnapTextBackgroundColorPicker() {
        // Fallback initial colour when the selection is not snap text. It is the same value as
        // backgroundColor's starting value and the one resetStickerColor stores.
        int fallbackColor = -2130728849;
        try {
            int snapTextBackgroundColor;
            if (this.currentView instanceof SnapTextView) {
                snapTextBackgroundColor = ((SnapTextView) this.currentView).getSnapTextBackgroundColor();
            } else {
                snapTextBackgroundColor = fallbackColor;
            }
            ColorPickerDialogBuilder builder = ColorPickerDialogBuilder.with(getActivity());
            builder.setTitle(R.string.select_color);
            builder.setInitialColor(snapTextBackgroundColor);
            builder.setWheelType(ColorPickerShape.WheelType.CIRCLE);
            builder.setDensity(6);
            builder.setPositiveButton(R.string.btn_ok, (dialog, selectedColor, allColors) -> {
                try {
                    // currentView is checked again when OK is pressed, not captured when the
                    // dialog opened.
                    if (MainActivity.this.currentView instanceof SnapTextView) {
                        ((SnapTextView) MainActivity.this.currentView).setSnapTextBackgroundColor(selectedColor);
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            });
            builder.setNegativeButton(R.string.btn_cancel, (dialog, which) -> {
            });
            builder.build().show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The text panel's bring-front button. A text entity is raised within stickerContainer, while
     * for the snap text the same button opens the snap text background colour picker instead.
     */
    private void bringTextToFront() {
        if (this.currentView instanceof TextEntityView) {
            ((TextEntityView) this.currentView).bringToFront();
            this.stickerContainer.invalidate();
        } else if (this.currentView instanceof SnapTextView) {
            showSnapTextBackgroundColorPicker();
        }
    }

    /**
     * Seeds the wheel with the selected text's colour, or with the fallback. On OK the colour is
     * stored and then also applied as a shader built from a solid colour bitmap, so choosing a
     * colour replaces any texture set earlier.
     */
    private void showTextColorPicker() {
        int fallbackColor = -2130728849;
        try {
            int fontColor;
            if (this.currentView instanceof TextEntityView) {
                fontColor = ((TextEntityView) this.currentView).getFontColor();
            } else if (this.currentView instanceof SnapTextView) {
                fontColor = ((SnapTextView) this.currentView).getSnapTextColor();
            } else {
                fontColor = fallbackColor;
            }
            ColorPickerDialogBuilder builder = ColorPickerDialogBuilder.with(getActivity());
            builder.setTitle(R.string.select_color);
            builder.setInitialColor(fontColor);
            builder.setWheelType(ColorPickerShape.WheelType.CIRCLE);
            builder.setDensity(6);
            builder.setPositiveButton(R.string.btn_ok, (dialog, selectedColor, allColors) -> {
                try {
                    if (currentView instanceof TextEntityView) {
                        TextEntityView textEntityView = (TextEntityView) MainActivity.this.currentView;
                        textEntityView.setFontColor(selectedColor);
                        // applyTextureShader reads currentView itself, so it acts on the same
                        // entity that was just recoloured.
                        MainActivity.this.applyTextureShader(AppUtils.createColorBitmap(textEntityView.getFontColor()));
                    } else if (MainActivity.this.currentView instanceof SnapTextView) {
                        SnapTextView snapText = (SnapTextView) MainActivity.this.currentView;
                        snapText.setSnapTextColor(selectedColor);
                        MainActivity.this.applyTextureShader(AppUtils.createColorBitmap(snapText.getSnapTextColor()));
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            });
            builder.setNegativeButton(R.string.btn_cancel, (dialog, which) -> {
            });
            builder.build().show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows fontManager's font names in a list whose rows come from FontListAdapter. The tapped
     * index picks from that same list. The name is stored on the entity, and then the typeface for
     * that name is applied.
     */
    private void showFontPicker() {
        try {
            final List<String> allFonts = fontManager.getFontNames();

            FontListAdapter fontAdapter = new FontListAdapter(getActivity(),
                    allFonts, fontManager);
            AlertDialog.Builder builder = new AlertDialog.Builder(AppUtils.getDialogContext(getActivity()));
            builder.setTitle(R.string.select_font);
            builder.setAdapter(
                    fontAdapter,
                    (dialog, item) -> {
                        if (MainActivity.this.currentView instanceof TextEntityView) {
                            final TextEntityView textEntityView = (TextEntityView) MainActivity.this.currentView;
                            textEntityView
                                    .setFontTypeface(allFonts.get(item));
                            textEntityView
                                    .setTypeface(fontManager.getTypeface(textEntityView
                                            .getFontTypeface()));
                        } else if (MainActivity.this.currentView instanceof SnapTextView) {
                            SnapTextView snapText = (SnapTextView) MainActivity.this.currentView;
                            // The snap text gets the font name first, then the typeface looked up
                            // by the name it returns from getFontTypeface.
                            snapText
                                    .setSnapTextTypeface(allFonts
                                            .get(item));
                            snapText
                                    .setSnapTextTypeface(fontManager
                                            .getTypeface(snapText
                                                    .getFontTypeface()));
                        }
                    });
            builder.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the texture picker only when a text entity or the snap text is selected. currentView
     * is not cleared here, so the selection is still set when onTextureSelected applies the loaded
     * texture.
     */
    private void openTextureFragment() {
        if (this.currentView instanceof TextEntityView) {
            runAction(() -> showFragment(new TextureFragment(),
                    TextureFragment.getFragmentName()), 1);
        } else if (this.currentView instanceof SnapTextView) {
            runAction(() -> showFragment(new TextureFragment(),
                    TextureFragment.getFragmentName()), 1);
        }
    }

    /**
     * Lowers the stored font size by 2 and reapplies it in dip, so 20 becomes 18. No lower bound
     * is checked here. The logged TextView.getTextSize value is in pixels.
     */
    private void decreaseTextSize() {
        if (this.currentView instanceof TextEntityView) {
            TextEntityView textEntityView = (TextEntityView) this.currentView;
            textEntityView.decreaseFontSize(2);
            textEntityView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textEntityView.getFontSize());
            Logger.debug(logTag, "TextSize::" + textEntityView.getTextSize());
        } else if (this.currentView instanceof SnapTextView) {
            SnapTextView snapText = (SnapTextView) this.currentView;
            snapText.decreaseFontSize(2);
            snapText.setSnapTextSize(TypedValue.COMPLEX_UNIT_DIP, snapText.getFontSize());
            Logger.debug(logTag, "TextSize::" + snapText.getSnapTextSize());
        }
    }

    /**
     * Closes and forgets the tracked dialog, so each tracked dialog replaces the previous one.
     * Exceptions are logged and ignored.
     */
    private void dismissActiveDialog() {
        try {
            if (this.activeDialog != null) {
                if (this.activeDialog.isShowing()) {
                    this.activeDialog.dismiss();
                }
                // cancel runs even when the dialog is not showing, and the field is then cleared
                // so a later call does nothing.
                this.activeDialog.cancel();
                this.activeDialog = null;
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Chooses how to load cropPath. A path containing the package name is loaded only if the file
     * exists; http and https URLs are loaded as given; anything else gets a file URI prefix. If
     * either path is missing, the preview drawable is shown and a photo source is offered.
     */
    private void loadCurrentImage() {
        if (cropPath != null && cropPath.length() != 0
                && imagePath != null && imagePath.length() != 0) {
            Logger.debug(logTag, "crop_path::" + cropPath);
            Logger.debug(logTag, "image_path::" + imagePath);
            try {
                // If a path containing the package name no longer exists, nothing is loaded and
                // the current photo stays on screen.
                if (this.cropPath.contains(getPackageName())) {
                    File imageFile = new File(this.cropPath);
                    if (imageFile.exists()) {
                        loadMainImage("file:///" + imageFile.getAbsolutePath());
                    }
                } else if (this.cropPath.startsWith("https://") || this.cropPath.startsWith("http://")) {
                    loadMainImage(this.cropPath);
                } else {
                    loadMainImage("file:///" + this.cropPath);
                }
                return;
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }
        // Reached on startup when the intent brought no paths, so a new session begins by asking
        // for a photo.
        loadMainImage("drawable://" + R.drawable.preview);
        clearSelection();
        openCategoryOrGallery();
    }

    /**
     * Shows the panel and icons that match currentView. The panel and visibility icon follow the
     * entity's stored visibility, and the rotate and zoom icons follow its lock flags. It also
     * marks the canvas changed, since it runs on every selection.
     */
    private void updateEditPanels() {
        hasUnsavedChanges = true;
        if (this.currentView != null) {
            if (this.currentView instanceof TextEntityView) {
                TextEntityView textEntityView = (TextEntityView) this.currentView;
                if (textEntityView.getViewVisibility() == View.GONE) {
                    textEditPanel.setVisibility(View.GONE);
                    stickerVisibleButton.setImageResource(R.drawable.ic_menu_invisible);
                } else {
                    textEditPanel.setVisibility(View.VISIBLE);
                    stickerVisibleButton.setImageResource(R.drawable.ic_menu_visible);
                }
                if (imageEditPanel.getVisibility() == View.VISIBLE) {
                    imageEditPanel.setVisibility(View.GONE);
                }
                if (stickerEditPanel.getVisibility() == View.GONE) {
                    stickerEditPanel.setVisibility(View.VISIBLE);
                }
                // The flag is written back unchanged; the point of the branch is to set the
                // matching icon.
                if (!textEntityView.getRotateEnabled()) {
                    textEntityView.setRotateEnabled(false);
                    stickerRotateButton.setImageResource(R.drawable.ic_menu_rotate_lock_enable);
                } else {
                    textEntityView.setRotateEnabled(true);
                    stickerRotateButton.setImageResource(R.drawable.ic_menu_rotate_lock);
                }
                // Translation is kept equal to scale here, so a zoom-locked entity cannot be
                // dragged either.
                if (!textEntityView.getScaleEnabled()) {
                    textEntityView.setScaleEnabled(false);
                    textEntityView.setTranslateEnabled(false);
                    stickerZoomButton.setImageResource(R.drawable.ic_menu_zoom_lock_enable);
                } else {
                    textEntityView.setScaleEnabled(true);
                    textEntityView.setTranslateEnabled(true);
                    stickerZoomButton.setImageResource(R.drawable.ic_menu_zoom);
                }
                // Moves the bar to the entity's alpha; opacityChangeListener ignores this change
                // because fromUser is false.
                this.opacitySeekBar.setProgress(textEntityView.getLayerAlpha());
            } else if (this.currentView instanceof StickerImageView) {
                StickerImageView stickerImageView = (StickerImageView) this.currentView;
                // Stickers use imageEditPanel and alphaSeekBar in place of the text panel and
                // opacity bar.
                if (stickerImageView.getViewVisibility() == View.GONE) {
                    imageEditPanel.setVisibility(View.GONE);
                    stickerVisibleButton.setImageResource(R.drawable.ic_menu_invisible);
                } else {
                    imageEditPanel.setVisibility(View.VISIBLE);
                    stickerVisibleButton.setImageResource(R.drawable.ic_menu_visible);
                }
                if (textEditPanel.getVisibility() == View.VISIBLE) {
                    textEditPanel.setVisibility(View.GONE);
                }
                if (stickerEditPanel.getVisibility() == View.GONE) {
                    stickerEditPanel.setVisibility(View.VISIBLE);
                }
                if (!stickerImageView.getRotateEnabled()) {
                    stickerImageView.setRotateEnabled(false);
                    stickerRotateButton.setImageResource(R.drawable.ic_menu_rotate_lock_enable);
                } else {
                    stickerImageView.setRotateEnabled(true);
                    stickerRotateButton.setImageResource(R.drawable.ic_menu_rotate_lock);
                }
                if (!stickerImageView.getScaleEnabled()) {
                    stickerImageView.setScaleEnabled(false);
                    stickerImageView.setTranslateEnabled(false);
                    stickerZoomButton.setImageResource(R.drawable.ic_menu_zoom_lock_enable);
                } else {
                    stickerImageView.setScaleEnabled(true);
                    stickerImageView.setTranslateEnabled(true);
                    stickerZoomButton.setImageResource(R.drawable.ic_menu_zoom);
                }
                // A sticker's alpha goes to the sticker bar, not the text opacity bar.
                this.alphaSeekBar.setProgress(stickerImageView.getLayerAlpha());
            } else if (this.currentView instanceof SnapTextView) {
                SnapTextView snapText = (SnapTextView) this.currentView;
                if (snapText.getViewVisibility() == View.GONE) {
                    textEditPanel.setVisibility(View.GONE);
                    stickerVisibleButton.setImageResource(R.drawable.ic_menu_invisible);
                } else {
                    textEditPanel.setVisibility(View.VISIBLE);
                    stickerVisibleButton.setImageResource(R.drawable.ic_menu_visible);
                }
                if (imageEditPanel.getVisibility() == View.VISIBLE) {
                    imageEditPanel.setVisibility(View.GONE);
                }
                if (stickerEditPanel.getVisibility() == View.GONE) {
                    stickerEditPanel.setVisibility(View.VISIBLE);
                }
                // The snap text has no rotate or zoom flags here, so those icons keep whatever the
                // last selection set.
                this.opacitySeekBar.setProgress(snapText.getLayerAlpha());
            } else {
                // A view of any other type is dropped from the selection and every panel hides, as
                // in clearSelection.
                this.currentView = null;
                stickerVisibleButton.setImageResource(R.drawable.ic_menu_visible);
                if (textEditPanel.getVisibility() == View.VISIBLE) {
                    textEditPanel.setVisibility(View.GONE);
                }
                if (imageEditPanel.getVisibility() == View.VISIBLE) {
                    imageEditPanel.setVisibility(View.GONE);
                }
                if (stickerEditPanel.getVisibility() == View.VISIBLE) {
                    stickerEditPanel.setVisibility(View.GONE);
                }
            }
        } else {
            stickerVisibleButton.setImageResource(R.drawable.ic_menu_visible);
            if (textEditPanel.getVisibility() == View.VISIBLE) {
                textEditPanel.setVisibility(View.GONE);
            }
            if (imageEditPanel.getVisibility() == View.VISIBLE) {
                imageEditPanel.setVisibility(View.GONE);
            }
            if (stickerEditPanel.getVisibility() == View.VISIBLE) {
                stickerEditPanel.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Raises the stored font size by 2 and reapplies it in dip, so 20 becomes 22. No upper bound
     * is checked here.
     */
    private void increaseTextSize() {
        if (this.currentView instanceof TextEntityView) {
            TextEntityView textEntityView = (TextEntityView) this.currentView;
            textEntityView.increaseFontSize(2);
            textEntityView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textEntityView.getFontSize());
            Logger.debug(logTag, "TextSize::" + textEntityView.getTextSize());
        } else if (this.currentView instanceof SnapTextView) {
            SnapTextView snapText = (SnapTextView) this.currentView;
            snapText.increaseFontSize(2);
            snapText.setSnapTextSize(TypedValue.COMPLEX_UNIT_DIP, snapText.getFontSize());
            Logger.debug(logTag, "TextSize::" + snapText.getSnapTextSize());
        }
    }

    /**
     * Fetches the shared ImageLoader. Every load method in this class uses it, so onCreate calls
     * this before initViews.
     */
    private void initImageLoader() {
        try {
            imageLoader = ImageLoader.getInstance();
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Binds the buttons inside the text and image edit panels. Each handler acts on currentView at
     * the moment of the click.
     */
    private void setupEntityButtons() {
        findViewById(R.id.text_entity_font_size_increase).setOnClickListener(view -> {
            MainActivity.this.increaseTextSize();
        });
        findViewById(R.id.text_entity_font_size_decrease).setOnClickListener(view -> {
            MainActivity.this.decreaseTextSize();
        });
        findViewById(R.id.text_entity_color_change).setOnClickListener(view -> {
            MainActivity.this.showTextColorPicker();
        });
        findViewById(R.id.text_entity_font_change).setOnClickListener(view -> {
            MainActivity.this.showFontPicker();
        });
        findViewById(R.id.text_entity_edit).setOnClickListener(view -> {
            MainActivity.this.editTextEntity();
        });
        findViewById(R.id.text_entity_font_texture).setOnClickListener(view -> {
            MainActivity.this.openTextureFragment();
        });
        findViewById(R.id.text_entity_bring_front).setOnClickListener(view -> {
            MainActivity.this.bringTextToFront();
        });
        findViewById(R.id.image_entity_color_change).setOnClickListener(view -> {
            MainActivity.this.showStickerColorPicker();
        });
        findViewById(R.id.image_entity_bring_front).setOnClickListener(view -> {
            MainActivity.this.bringStickerToFront();
        });
        findViewById(R.id.image_entity_color_reset).setOnClickListener(view -> {
            MainActivity.this.resetStickerColor();
        });
    }

    /**
     * Finds views, wires listeners and sets the starting states, then loads the photo. It must run
     * after setContentView and after the intent paths are read, because loadCurrentImage is its
     * last step.
     */
    private void initViews() {
        findViewById(R.id.imagesave).setOnClickListener(this.saveClick);
        findViewById(R.id.img_add_text).setOnClickListener(this.addTextClick);
        findViewById(R.id.img_add_shayari).setOnClickListener(this.shayariClick);
        findViewById(R.id.img_add_canvas_size).setOnClickListener(this.canvasSizeClick);
        findViewById(R.id.img_add_tattoo).setOnClickListener(this.tattooClick);
        findViewById(R.id.img_add_photo).setOnClickListener(this.addPhotoClick);
        findViewById(R.id.img_crop_photo).setOnClickListener(this.cropPhotoClick);
        findViewById(R.id.img_erase_photo).setOnClickListener(this.erasePhotoClick);
        findViewById(R.id.img_add_bg_background).setOnClickListener(this.bgBackgroundClick);
        findViewById(R.id.img_add_bg_color).setOnClickListener(this.bgColorClick);
        findViewById(R.id.img_add_sticker).setOnClickListener(this.stickerClick);
        findViewById(R.id.img_add_border).setOnClickListener(this.borderClick);
        this.mainFrame = findViewById(R.id.frameMainLayout);
        this.mainForeground = findViewById(R.id.img_main_fg);
        this.mainBackground = findViewById(R.id.img_main_bg);
        this.rotateLockButton = findViewById(R.id.img_rotate_lock);
        this.rotateLockButton.setOnClickListener(this.lockClick);
        this.zoomLockButton = findViewById(R.id.img_zoom_lock);
        this.zoomLockButton.setOnClickListener(this.lockClick);
        // This button edits the snap text whether or not it is already visible.
        findViewById(R.id.img_main_photo_snap_text)
                .setOnClickListener(this.snapTextEditClick);
        this.snapTextView = findViewById(R.id.drag_snap_txt_view);
        // The snap text starts empty and invisible; confirming text for it in the dialog makes it
        // visible.
        this.snapTextView.setTextAndAddView("");
        this.snapTextView.setVisibility(View.INVISIBLE);
        this.snapTextView.setSnapListener(this.snapTextListener);
        this.fontManager = new FontManager(getResources());
        this.stickerContainer = findViewById(R.id.main_sticker_view);
        this.textEditPanel = findViewById(R.id.main_motion_text_entity_edit_panel);
        this.imageEditPanel = findViewById(R.id.main_motion_image_entity_edit_panel);
        this.opacitySeekBar = findViewById(R.id.opacity_seek);
        // Both bars share one listener, which switches on the bar's id.
        this.opacitySeekBar.setOnSeekBarChangeListener(this.opacityChangeListener);
        this.alphaSeekBar = findViewById(R.id.sb_alpha);
        this.alphaSeekBar.setOnSeekBarChangeListener(this.opacityChangeListener);
        setupEntityButtons();
        this.stickerZoomButton = findViewById(R.id.img_sticker_zoom_lock);
        this.stickerZoomButton.setOnClickListener(this.stickerActionClick);
        this.stickerRotateButton = findViewById(R.id.img_sticker_rotate_lock);
        this.stickerRotateButton.setOnClickListener(this.stickerActionClick);
        this.stickerDeleteButton = findViewById(R.id.img_sticker_delete);
        this.stickerDeleteButton.setOnClickListener(this.stickerActionClick);
        this.stickerVisibleButton = findViewById(R.id.img_sticker_visible);
        this.stickerVisibleButton.setOnClickListener(this.stickerActionClick);
        this.stickerCloseButton = findViewById(R.id.img_close_sticker);
        this.stickerCloseButton.setOnClickListener(this.stickerActionClick);
        this.stickerEditPanel = findViewById(R.id.lay_edit_sticker);
        // The entity toolbar and the fragment container start hidden until a selection or a tool
        // opens them.
        this.stickerEditPanel.setVisibility(View.GONE);
        this.fragmentContainer = findViewById(R.id.fragment_container);
        this.fragmentContainer.setVisibility(View.GONE);
        loadCurrentImage();
    }

    /**
     * Opens a colour wheel seeded with backgroundColor. OK stores the colour and sets
     * mainBackground to a bitmap of that colour. The live-selection listener is empty, so only OK
     * changes the background.
     */
    private void showBackgroundColorPicker() {
        try {
            ColorPickerDialogBuilder builder = ColorPickerDialogBuilder
                    .with(getActivity());
            builder.setTitle(R.string.title_choose_color);
            builder.setInitialColor(backgroundColor);
            builder.setWheelType(ColorPickerShape.WheelType.CIRCLE);
            builder.setDensity(6);
            builder.setOnColorSelectedListener(color -> {

            });
            builder.setPositiveButton(R.string.btn_ok, (dialog, selectedColor, allColors) -> {
                dialog.dismiss();
                // Stored before building the bitmap, so the next picker opens on this colour even
                // if the bitmap step fails.
                MainActivity.this.backgroundColor = selectedColor;
                Logger.debug("check", "in textcolor text" + MainActivity.this.backgroundColor);
                try {
                    MainActivity.this.setMainBackground(AppUtils.createColorBitmap(MainActivity.this.backgroundColor));
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            });
            builder.setNegativeButton(R.string.btn_cancel, (dialog, which) -> {
                dialog.dismiss();
            });
            builder.build().show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the sticker's tint and resets its stored layer colour, so the next sticker colour
     * picker starts from that value.
     */
    private void resetStickerColor() {
        if (this.currentView instanceof StickerImageView) {
            StickerImageView stickerImageView = (StickerImageView) this.currentView;
            stickerImageView.setColorFilter(null);
            stickerImageView.setLayerColor(-2130728849);
        }
    }

    /**
     * Opens the text dialog pre-filled with the selection's current text; the request code chosen
     * by selection type decides which view the dialog rewrites.
     */
    private void editTextEntity() {
        if (this.currentView instanceof TextEntityView) {
            showTextInputDialog(
                    ((TextEntityView) this.currentView).getFontText(),
                    318);
        } else if (this.currentView instanceof SnapTextView) {
            showTextInputDialog(
                    ((SnapTextView) this.currentView).getSnapText(),
                    215);
        }
    }

    /**
     * Loads a background asynchronously. Progress shows from the start of the load to its end, and
     * on success the bitmap goes to mainBackground. Failure or cancel only hides the progress.
     */
    private void loadBackgroundImage(String image_path) {
        Logger.debug(this.logTag, "image_path:" + image_path);
        this.imageLoader.loadImage(image_path, new ImageLoadingListener() {

            @Override
            public void onLoadingStarted(String url, View view) {
                Logger.debug(MainActivity.this.logTag, "onLoadingStarted");
                MainActivity.this.showProgress(true);
            }

            @Override
            public void onLoadingCancelled(String url, View view) {
                Logger.debug(MainActivity.this.logTag, "onLoadingCancelled");
                MainActivity.this.showProgress(false);
            }

            @Override
            public void onLoadingFailed(String url, View view, FailReason failReason) {
                Logger.debug(MainActivity.this.logTag, "onLoadingFailed");
                MainActivity.this.showProgress(false);
            }

            @Override
            public void onLoadingComplete(String url, View view,
                          Bitmap loadedImage) {
                Logger.debug(MainActivity.this.logTag, "Image Loaded");
                MainActivity.this.showProgress(false);
                MainActivity.this.setMainBackground(loadedImage);
            }
        });
    }

    /**
     * Same loading pattern. The bitmap becomes mainFrame's foreground drawable, which is drawn
     * over the frame's content.
     */
    private void loadBorderImage(String borderUri) {
        Logger.debug(this.logTag, "image_path:" + borderUri);
        this.imageLoader.loadImage(borderUri, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String url, View view) {
                Logger.debug(MainActivity.this.logTag, "onLoadingStarted");
                MainActivity.this.showProgress(true);
            }

            @Override
            public void onLoadingCancelled(String url, View view) {
                Logger.debug(MainActivity.this.logTag, "onLoadingCancelled");
                MainActivity.this.showProgress(false);
            }

            @Override
            public void onLoadingFailed(String url, View view, FailReason failReason) {
                Logger.debug(MainActivity.this.logTag, "onLoadingFailed");
                MainActivity.this.showProgress(false);
            }

            @Override
            public void onLoadingComplete(String url, View view, Bitmap loadedImage) {
                Logger.debug(MainActivity.this.logTag, "Image Loaded");
                MainActivity.this.showProgress(false);
                MainActivity.this.setForegroundBitmap(loadedImage);
            }
        });
    }

    /**
     * Same loading pattern; the result becomes the main photo through setMainImage.
     */
    private void loadMainImage(String image_path) {
        Logger.debug(this.logTag, "image_path:" + image_path);
        this.imageLoader.loadImage(image_path, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String url, View view) {
                Logger.debug(MainActivity.this.logTag, "onLoadingStarted");
                MainActivity.this.showProgress(true);
            }

            @Override
            public void onLoadingCancelled(String url, View view) {
                Logger.debug(MainActivity.this.logTag, "onLoadingCancelled");
                MainActivity.this.showProgress(false);
            }

            @Override
            public void onLoadingFailed(String url, View view, FailReason failReason) {
                Logger.debug(MainActivity.this.logTag, "onLoadingFailed");
                MainActivity.this.showProgress(false);
            }

            @Override
            public void onLoadingComplete(String url, View view,
                          Bitmap loadedImage) {
                Logger.debug(MainActivity.this.logTag, "Image Loaded");
                MainActivity.this.showProgress(false);
                MainActivity.this.setMainImage(loadedImage);
            }
        });
    }

    /**
     * When the gallery path is taken, the stored string is read again and parsed into
     * MetaDataCategory with Gson. A null result, a missing or empty gallery list, or a parse error
     * falls back to the system picker.
     */
    public void openCategoryOrGallery() {
        // Show the default gallery when stored meta data lists gallery items and the network is up
        if (AppUtils.getString(getActivity(), "meta_data", "").length() != 0
                && AppUtils.isNetworkAvailable(getActivity())) {
            String metaData = AppUtils.getString(getActivity(), "meta_data", "");
            Logger.debug(this.logTag, "meta_data:" + metaData);
            try {
                Type type = new TypeToken<MetaDataCategory>() {
                }.getType();
                MetaDataCategory category = new Gson().fromJson(metaData, type);
                // Each condition guards the next: a null object or a null list would otherwise
                // fail on the emptiness check.
                if (category != null && category.defaultGalleryDatas != null
                        && !category.defaultGalleryDatas.isEmpty()) {
                    runAction(() -> showFragment(new DefaultGalleryFragment(),
                            DefaultGalleryFragment.getFragmentName()), 1);
                } else {
                    pickImageFromGallery();
                }
            } catch (Exception e) {
                Logger.logException(e);
                pickImageFromGallery();
            }
        } else {
            pickImageFromGallery();
        }
    }

    /**
     * Sets RESULT_OK before finish so the caller receives it.
     */
    public void finishWithResult() {
        runAction(() -> {
            setResult(Activity.RESULT_OK);
            finish();
        }, 2);
    }

    /**
     * Resets the selection and hides every edit panel and the fragment container. Fragments stay
     * on the back stack, because only the container is hidden. The snap text itself is not
     * touched.
     */
    public void clearSelection() {
        this.currentView = null;
        this.stickerVisibleButton.setImageResource(R.drawable.ic_menu_visible);
        if (this.textEditPanel.getVisibility() == View.VISIBLE) {
            this.textEditPanel.setVisibility(View.GONE);
        }
        if (this.imageEditPanel.getVisibility() == View.VISIBLE) {
            this.imageEditPanel.setVisibility(View.GONE);
        }
        if (this.stickerEditPanel.getVisibility() == View.VISIBLE) {
            this.stickerEditPanel.setVisibility(View.GONE);
        }
        // onBackPressed makes the container visible again before popping, so a hidden fragment
        // reappears for one step.
        if (this.fragmentContainer.getVisibility() == View.VISIBLE) {
            this.fragmentContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Confirms deletion of the snap text, and touching outside does not dismiss it. On delete the
     * text is emptied and the view made invisible; currentView is not reset here.
     */
    public void confirmDeleteSnapText() {
        try {
            dismissActiveDialog();
            AlertDialog.Builder builder = new AlertDialog.Builder(AppUtils.getDialogContext(getActivity()));
            builder.setMessage(R.string.msg_delete_snap_text_view);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.btn_del, (dialog, which) -> {
                try {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    Toast.makeText(getActivity(),
                            R.string.msg_deleted_successfully, Toast.LENGTH_SHORT)
                            .show();
                    // Emptying the text and hiding the view keeps it in the layout for later
                    // reuse.
                    snapTextView.setTextAndAddView("");
                    if (snapTextView
                            .getVisibility() == View.VISIBLE) {
                        snapTextView.setVisibility(View.INVISIBLE);
                    }
                } catch (Exception e2) {
                    Logger.logException(e2);
                }

            });
            builder.setNegativeButton(R.string.btn_cancel, (dialog, which) -> {
                if (dialog != null) {
                    try {
                        dialog.dismiss();
                    } catch (Exception e2) {
                        Logger.logException(e2);
                    }
                }
            });
            activeDialog = builder.create();
            activeDialog.show();
            activeDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(
                    ContextCompat.getColor(
                            getActivity(),
                            R.color.bg_theme_system));
            activeDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(
                    ContextCompat.getColor(
                            getActivity(),
                            R.color.txt_light_gray));
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Hides any progress still shown from before the other screen opened. A picker result replaces
     * pickedFile only when FileUtils.getPath resolves the URI to a non-empty path.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        showProgress(false);
        // 319: shayari screen, 333: gallery picker
        if (requestCode != 319) {
            // openSelectedFile runs even when the result gave no usable path. It then falls back
            // to pickedFile from an earlier pick if that file still exists, or shows the no-images
            // message.
            if (requestCode == 333 && resultCode == Activity.RESULT_OK) {
                if (data != null && data.getData() != null) {
                    Uri selectedUri = data.getData();
                    Logger.debug(this.logTag, "tmp_fileUri : " + selectedUri.getPath());
                    String selectedImagePath = FileUtils.getPath(getActivity(), selectedUri);
                    if (selectedImagePath != null && selectedImagePath.length() != 0) {
                        Logger.debug(this.logTag, "selectedImagePath : " + selectedImagePath);
                        this.pickedFile = new File(selectedImagePath);
                        Logger.debug(this.logTag, "fileUri : " + this.pickedFile.getAbsolutePath());
                    }
                }
                openSelectedFile();
            }
        } else if (resultCode == Activity.RESULT_OK && data != null
                && data.getExtras() != null
                && data.getExtras().containsKey("shayari_path")) {
            // The shayari text is added as a new text entity; an empty or missing string is
            // ignored.
            String shayariText = data.getStringExtra("shayari_path");
            if (shayariText != null && shayariText.length() != 0) {
                try {
                    Logger.debug(this.logTag, "shayari_path:" + shayariText);
                    addTextEntity(shayariText);
                } catch (Exception e) {
                    Logger.logException(e);
                }
            }
        }
    }

    /**
     * With no fragment on the back stack, back first closes an open entity panel, then asks to
     * save unsaved changes, and only then leaves with RESULT_CANCELED. With fragments, the
     * container is shown, the fragment in it is removed, and the back stack is popped.
     */
    @Override
    public void onBackPressed() {
        if (this.getSupportFragmentManager().getBackStackEntryCount() == 0) {
            if (this.stickerEditPanel.getVisibility() == View.VISIBLE) {
                clearSelection();
            } else if (this.hasUnsavedChanges) {
                clearSelection();
                confirmSaveChanges();
            } else {
                this.setResult(Activity.RESULT_CANCELED);
                super.onBackPressed();
            }
        } else {
            if (this.fragmentContainer.getVisibility() == View.GONE) {
                this.fragmentContainer.setVisibility(View.VISIBLE);
            }
            // Pending transactions run first, so findFragmentById sees the fragment actually in
            // the container.
            this.getSupportFragmentManager().executePendingTransactions();
            Fragment containFragment = this.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            if (containFragment != null) {
                FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
                transaction.remove(containFragment);
                transaction.commit();
            }
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppInitializer.init(this);
        this.setContentView(R.layout.activity_main);
        this.registerActivity(this);
        if (this.getSupportActionBar() != null) {
            this.getSupportActionBar().hide();
        }
        // The paths are read before initViews, because loadCurrentImage at the end of initViews
        // decides between them and the preview.
        if (this.getIntent() != null && this.getIntent().getExtras() != null && this.getIntent().getExtras().containsKey("image_path")) {
            this.imagePath = this.getIntent().getExtras().getString("image_path");
            Logger.debug(this.logTag, "image_path::" + this.imagePath);
        }
        if (this.getIntent() != null && this.getIntent().getExtras() != null && this.getIntent().getExtras().containsKey("crop_path")) {
            this.cropPath = this.getIntent().getExtras().getString("crop_path");
            Logger.debug(this.logTag, "crop_path::" + this.cropPath);
        }
        // After the activity is recreated, the restored tool fragment is removed from the
        // container.
        if (savedInstanceState != null) {
            this.getSupportFragmentManager().executePendingTransactions();
            Fragment containFragment = this.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            if (containFragment != null) {
                FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
                transaction.remove(containFragment);
                transaction.commit();
            }
        }
        // ImageLoader is fetched before initViews, because initViews ends in loadCurrentImage,
        // which uses it.
        this.initImageLoader();
        this.initViews();
        this.initBaseComponents();
        this.loadBaseContent();
    }

    /**
     * Loads the given path as a new sticker on stickerContainer, through the same
     * loadStickerFromPath used by onStickerSelected.
     */
    public void onTattooSelected(String tattoos_path) {
        runAction(() -> {
            Logger.debug(logTag, "tattoos_path::" + tattoos_path);
            loadStickerFromPath(tattoos_path);
        }, 2);
    }

    /**
     * Loads the texture and applies it to whichever text is selected when the load completes.
     */
    public void onTextureSelected(String texture_path) {
        runAction(() -> {
            Logger.debug(logTag, "texture_path::" + texture_path);
            loadTextureImage(texture_path);
        }, 2);
    }

    /**
     * Asks whether to save or discard. Save runs SaveImageTask, which clears hasUnsavedChanges and
     * opens the share screen instead of finishing. Discard finishes the activity from getActivity
     * without setting a result.
     */
    public void confirmSaveChanges() {
        try {
            dismissActiveDialog();
            AlertDialog.Builder builder = new AlertDialog.Builder(AppUtils.getDialogContext(getActivity()));
            builder.setTitle(R.string.save_changes);
            builder.setMessage(R.string.save_changes_msg);
            builder.setCancelable(true);
            builder.setPositiveButton(R.string.save, (dialog, which) -> {
                try {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    new SaveImageTask().execute(mainFrame);
                } catch (Exception e2) {
                    Logger.logException(e2);
                }

            });
            builder.setNegativeButton(R.string.discard, (dialog, which) -> {
                try {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    getActivity().finish();
                } catch (Exception e2) {
                    Logger.logException(e2);
                }

            });
            activeDialog = builder.create();
            activeDialog.show();
            // getButton returns the buttons only after show(), so the colouring must come after
            // show().
            activeDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(
                    R.color.bg_theme_system));
            activeDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(
                    R.color.txt_light_gray));
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Uses pickedFile if it exists, makes it the new imagePath and opens the crop screen on it.
     * With no usable file it shows the no-images message.
     */
    public void openSelectedFile() {
        if (pickedFile != null && pickedFile.exists()) {
            this.imagePath = pickedFile.getAbsolutePath();
            Logger.debug(this.logTag, "image_path::" + this.imagePath);
            try {
                this.clearSelection();
                // Passes the freshly set imagePath, so the crop starts from the newly picked file.
                this.runAction(() -> {
                    if (imagePath != null
                            && imagePath.length() != 0) {
                        Fragment fragment = new CropFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("image_path",
                                imagePath);
                        fragment.setArguments(bundle);
                        showFragment(fragment,
                                CropFragment.getFragmentName());
                    }
                }, 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            dialogHelper.showMessage(getActivity(), getString(R.string.msg_no_images_found));
        }
    }

    /**
     * Makes the given path the displayed photo and reloads it. imagePath is left as it is, so
     * later crops and erases still start from it.
     */
    public void onEraseCompleted(String erase_path) {
        runAction(() -> {
            Logger.debug(this.logTag, "erase_path::" + erase_path);
            this.cropPath = erase_path;
            this.loadCurrentImage();
        }, 2);
    }

    public void onStickerSelected(String sticker_path) {
        this.runAction(() -> {
            Logger.debug(this.logTag, "sticker_path::" + sticker_path);
            this.loadStickerFromPath(sticker_path);
        }, 2);
    }

    /**
     * Ignores a null bitmap. A failure to set the image is printed and reported with a toast.
     */
    private void setMainBackground(Bitmap bitmap) {
        if (bitmap != null) {
            try {
                this.hasUnsavedChanges = true;
                this.mainBackground.setImageBitmap(bitmap);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getActivity(), R.string.msg_fail_to_load_image, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Applies a bitmap as a shader repeated in both directions to the selected text. For a text
     * entity the view is switched to a software layer, the shader set on its paint, and the view
     * redrawn. A null bitmap or any other selection is ignored.
     */
    private void applyTextureShader(Bitmap textureBitmap) {
        if (textureBitmap != null) {
            try {
                if (this.currentView instanceof TextEntityView) {
                    TextEntityView textEntityView = (TextEntityView) this.currentView;
                    BitmapShader textureShader = new BitmapShader(textureBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                    textEntityView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    textEntityView.getPaint().setShader(textureShader);
                    textEntityView.invalidate();
                } else if (this.currentView instanceof SnapTextView) {
                    ((SnapTextView) this.currentView).setSnapTextBitmapShader(textureBitmap);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Asks the system for any image with ACTION_GET_CONTENT; the result arrives in
     * onActivityResult under the picker's request code. setFlags replaces all intent flags.
     * Exceptions, such as no app handling the intent, are logged.
     */
    public void pickImageFromGallery() {
        try {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            startActivityForResult(intent, 333);
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Picks right away when the base class reports the permission as granted; otherwise it
     * requests Constants.PERMISSIONS, and no pick follows the request here.
     */
    public void checkStoragePermissionAndPick() {
        if (this.isPermissionGranted()) {
            this.pickImageFromGallery();
        } else {
            this.requestAppPermissions(Constants.PERMISSIONS);
        }
    }

    /**
     * Gives the frame and both image layers the same fixed size, centred. The change is posted to
     * mainFrame's queue, and one LayoutParams object is passed to all three views.
     */
    private void resizeCanvas(int width, int height) {
        Logger.debug(this.logTag, "newLayoutWidth:" + width);
        Logger.debug(this.logTag, "newLayoutHeight:" + height);
        this.mainFrame.post(() -> {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height);
            lp.gravity = Gravity.CENTER;
            mainFrame.setLayoutParams(lp);
            mainForeground.setLayoutParams(lp);
            mainBackground.setLayoutParams(lp);
        });
    }

    /**
     * Loads the chosen background into mainBackground.
     */
    public void onBackgroundSelected(String background_path) {
        runAction(() -> {
            Logger.debug(this.logTag, "background_path::" + background_path);
            this.loadBackgroundImage(background_path);
        }, 2);
    }

    /**
     * Loads the chosen border as mainFrame's foreground.
     */
    public void onBorderSelected(String border_path) {
        this.runAction(() -> {
            Logger.debug(this.logTag, "border_path::" + border_path);
            this.loadBorderImage(border_path);
        }, 2);
    }

    /**
     * Makes the crop result the displayed photo and reloads it, keeping imagePath as the source
     * for the next crop.
     */
    public void onCropCompleted(String crop_path) {
        this.runAction(() -> {
            Logger.debug(this.logTag, "crop_path::" + crop_path);
            this.cropPath = crop_path;
            this.loadCurrentImage();
        }, 2);
    }

    /**
     * Sets both paths to the same value so loadCurrentImage passes its check. The chosen image is
     * then both the crop source and the displayed photo.
     */
    public void onImageSelected(String image_path) {
        this.runAction(() -> {
            Logger.debug(this.logTag, "image_path::" + image_path);
            this.imagePath = image_path;
            this.cropPath = image_path;
            this.loadCurrentImage();
        }, 2);
    }

    /**
     * Shows or hides the shared progress dialog. It is created once without a title, cannot be
     * cancelled by the user, and uses the custom progress drawable. Showing does nothing if it is
     * already visible.
     */
    private void showProgress(boolean visible) {
        if (visible) {
            try {
                if (this.progressDialog == null) {
                    this.progressDialog = new Dialog(getActivity());
                    // The window background is cleared to transparent, so only the
                    // custom layout shows.
                    this.progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    this.progressDialog.setContentView(R.layout.custom_dialog_progress);
                    this.progressDialog.setCancelable(false);
                    Window activeWindow = this.progressDialog.getWindow();
                    if (activeWindow != null) {
                        activeWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        ((TextView) activeWindow.findViewById(R.id.txt_message)).setText(getString(R.string.loading));
                        ProgressBar loadingProgressBar = activeWindow.findViewById(R.id.custom_progress);
                        loadingProgressBar.setIndeterminateDrawable(new ProgressDrawable());
                    }
                }
                if (!this.progressDialog.isShowing()) {
                    this.progressDialog.show();
                }
            } catch (Exception e) {
                try {
                    Logger.logException(e);
                } catch (Exception e2) {
                    Logger.logException(e2);
                }
            }
        } else {
            try {
                if (this.progressDialog != null) {
                    // Hiding cancels and hides the same instance so it can be shown again; the
                    // field is never cleared.
                    this.progressDialog.cancel();
                    this.progressDialog.hide();
                }
            } catch (Exception e) {
                try {
                    Logger.logException(e);
                } catch (Exception e2) {
                    Logger.logException(e2);
                }
            }
        }
    }

    /**
     * Sets the border image as mainFrame's foreground drawable and marks the canvas changed. A
     * null bitmap is ignored.
     */
    private void setForegroundBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            try {
                this.hasUnsavedChanges = true;
                this.mainFrame.setForeground(new BitmapDrawable(getResources(), bitmap));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Adds a sticker from a loaded bitmap and marks the canvas changed. Its touch listener reports
     * to touchCallback, so touching the sticker selects it and opens its panel.
     */
    @SuppressLint({"ClickableViewAccessibility"})
    private void addStickerImage(final Bitmap bitmap) {
        hasUnsavedChanges = true;
        // Posted, so the view is built and added from the container's message queue. The sticker
        // wraps its content, so it takes its bitmap size, centred.
        this.stickerContainer.post(() -> {
            final StickerImageView stickerImageView = new StickerImageView(getActivity());
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.CENTER;
            stickerImageView.setLayoutParams(layoutParams);
            stickerImageView.setImageBitmap(bitmap);
            stickerImageView.setOnTouchListener(stickerImageView.createTouchListener(touchCallback));
            stickerContainer.addView(stickerImageView);
        });
    }

    /**
     * Tints the selected view with SRC_ATOP, which colours only where the image already has pixels
     * and leaves transparent areas clear, and stores the colour as its layer colour. If the
     * selection is not a StickerImageView the cast throws and the exception is printed.
     */
    public void updateStickerColorFilter(int colorFilter) {
        try {
            if (this.currentView != null) {
                Logger.debug(this.logTag, "updateStickerImageColorFilter currentStickerView != null");
                StickerImageView imageView = (StickerImageView) this.currentView;
                imageView.setColorFilter(colorFilter, PorterDuff.Mode.SRC_ATOP);
                imageView.setLayerColor(colorFilter);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same loading pattern; the bitmap goes to applyTextureShader for the current text selection.
     */
    private void loadTextureImage(String texture_path) {
        Logger.debug(this.logTag, "image_path:" + texture_path);
        this.imageLoader.loadImage(texture_path, new ImageLoadingListener() {

            @Override
            public void onLoadingStarted(String url, View view) {
                Logger.debug(MainActivity.this.logTag, "onLoadingStarted");
                MainActivity.this.showProgress(true);
            }

            @Override
            public void onLoadingCancelled(String url, View view) {
                Logger.debug(MainActivity.this.logTag, "onLoadingCancelled");
                MainActivity.this.showProgress(false);
            }

            @Override
            public void onLoadingFailed(String url, View view, FailReason failReason) {
                Logger.debug(MainActivity.this.logTag, "onLoadingFailed");
                MainActivity.this.showProgress(false);
            }

            @Override
            public void onLoadingComplete(String url, View view,
                          Bitmap loadedImage) {
                Logger.debug(MainActivity.this.logTag, "Image Loaded");
                MainActivity.this.showProgress(false);
                MainActivity.this.applyTextureShader(loadedImage);
            }
        });
    }

    /**
     * Ignores a null bitmap. Otherwise it shows the bitmap in mainForeground and attaches the
     * multi-touch handler, creating the handler on the first call. Later calls reuse it, so its
     * lock states carry over when the photo changes.
     */
    @SuppressLint({"ClickableViewAccessibility"})
    private void setMainImage(Bitmap bitmap) {
        if (bitmap != null) {
            this.hasUnsavedChanges = true;
            this.mainForeground.setImageBitmap(bitmap);
            if (this.multiTouchHandler == null) {
                this.multiTouchHandler = new MultiTouchHandler(this.touchCallback);
            }
            this.mainForeground.setOnTouchListener(this.multiTouchHandler);
        }
    }

    /**
     * Loads an image and adds it as a sticker. A null bitmap on completion is ignored, and
     * progress is hidden in every end state.
     */
    public void loadStickerFromPath(String tattoos_path) {
        Logger.debug(this.logTag, "sticker_path:" + tattoos_path);
        this.imageLoader.loadImage(tattoos_path, new ImageLoadingListener() {

            @Override
            public void onLoadingStarted(String url, View view) {
                MainActivity.this.showProgress(true);
            }

            @Override
            public void onLoadingCancelled(String url, View view) {
                MainActivity.this.showProgress(false);
            }

            @Override
            public void onLoadingFailed(String url, View view, FailReason failReason) {
                MainActivity.this.showProgress(false);
            }

            @Override
            public void onLoadingComplete(String url, View view,
                          Bitmap loadedImage) {
                MainActivity.this.showProgress(false);
                if (loadedImage != null) {
                    Logger.debug(MainActivity.this.logTag, " photoImg.getHeight():" + loadedImage.getHeight());
                    Logger.debug(MainActivity.this.logTag, "photoImg.getWidth():" + loadedImage.getWidth());
                    MainActivity.this.addStickerImage(loadedImage);
                }
            }
        });
    }

    /**
     * Ignores null or empty text. Creates a text entity on stickerContainer's queue with padding
     * 5, the title colour, size 20 dip and the default font.
     */
    @SuppressLint({"ClickableViewAccessibility"})
    protected void addTextEntity(final String text) {
        if (text != null && text.length() != 0) {
            hasUnsavedChanges = true;
            this.stickerContainer.post(() -> {
                final TextEntityView textEntityView = new TextEntityView(getActivity());
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.gravity = Gravity.CENTER;
                textEntityView.setLayoutParams(layoutParams);
                textEntityView.setFontText(text);
                textEntityView.setText(textEntityView.getFontText());
                textEntityView.setPadding(5, 5, 5, 5);
                textEntityView.setFontColor(ContextCompat.getColor(getActivity(),
                        R.color.title_color));
                textEntityView.setTextColor(textEntityView.getFontColor());
                // Each value is stored on the entity first and then applied from the stored value,
                // since the size, colour and font controls later read the stored values.
                textEntityView.setFontSize(20);
                textEntityView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textEntityView.getFontSize());
                textEntityView.setFontTypeface(fontManager.getDefaultFontName());
                textEntityView.setTypeface(fontManager.getTypeface(textEntityView.getFontTypeface()));
                textEntityView.setOnTouchListener(textEntityView.createTouchListener(touchCallback));
                stickerContainer.addView(textEntityView);
            });
        }
    }

    /**
     * Confirms deleting the selected sticker or text entity; on delete it is removed from
     * stickerContainer and the selection is cleared. The context argument is used for the dialog
     * and its button colours.
     */
    public void confirmDeleteSticker(Activity context) {
        try {
            dismissActiveDialog();
            AlertDialog.Builder builder = new AlertDialog.Builder(AppUtils.getDialogContext(context));
            builder.setMessage(R.string.msg_delete_sticker_text_view);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.btn_del, (dialog, which) -> {
                try {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    Toast.makeText(getActivity(),
                            R.string.msg_deleted_successfully, Toast.LENGTH_SHORT)
                            .show();
                    // currentView is checked again when delete is pressed, so a cleared selection
                    // removes nothing.
                    if (MainActivity.this.currentView != null) {
                        MainActivity.this.stickerContainer
                                .removeView(MainActivity.this.currentView);
                        MainActivity.this.currentView = null;
                    }
                    MainActivity.this.clearSelection();
                } catch (Exception e2) {
                    Logger.logException(e2);
                }
            });
            builder.setNegativeButton(R.string.btn_cancel, (dialog, which) -> {
                if (dialog != null) {
                    try {
                        dialog.dismiss();
                    } catch (Exception e2) {
                        Logger.logException(e2);
                    }
                }
            });
            activeDialog = builder.create();
            activeDialog.show();
            activeDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(
                    ContextCompat.getColor(
                            context,
                            R.color.bg_theme_system));
            activeDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(
                    ContextCompat.getColor(
                            context,
                            R.color.txt_light_gray));
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Shows the container and replaces its fragment. The transaction is added to the back stack
     * under the tag, so back removes it.
     */
    public void showFragment(Fragment fragment, String tag) {
        try {
            if (this.fragmentContainer.getVisibility() == View.GONE) {
                this.fragmentContainer.setVisibility(View.VISIBLE);
            }
            FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.slide_out_right, R.anim.slide_in_left,
                    R.anim.slide_in_left_rev, R.anim.slide_out_right_rev);
            transaction.addToBackStack(tag);
            transaction.replace(R.id.fragment_container, fragment, tag);
            // commitAllowingStateLoss lets this run after the activity state was saved, at the
            // cost that the change can be lost if the activity is restored.
            transaction.commitAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One dialog for all text entry, which cannot be dismissed by touching outside. The field
     * starts with the given text, and empty input does nothing after the dialog closes.
     */
    private void showTextInputDialog(String default_text,
                                     final int request_type) {
        try {
            dismissActiveDialog();
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.title_enter_text);
            builder.setCancelable(false);
            View dialogView = getLayoutInflater().inflate(R.layout.dialog_edit_comment,
                    null);
            builder.setView(dialogView);
            final EditText edtComment = dialogView
                    .findViewById(R.id.edt_comment);
            edtComment.append(default_text);
            // request_type: 214 adds a text entity, 215 edits the snap text, 318 edits the selected text entity
            builder.setPositiveButton(R.string.btn_ok, (dialog, which) -> {
                try {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    try {
                        String msg = edtComment.getText().toString();
                        // Empty text returns here after the dialog is already dismissed, so
                        // nothing changes.
                        if (msg.length() == 0) {
                            return;
                        }
                        if (request_type == 214) {
                            Logger.debug(MainActivity.this.logTag, "shayari_path:"
                                    + msg);
                            MainActivity.this.addTextEntity(msg);
                            return;
                        }
                        // For the snap text: it is shown if hidden, given the text, and selected
                        // so its edit panel appears.
                        if (request_type == 215) {
                            Toast.makeText(
                                    getActivity(),
                                    "Long Press to Edit Snap Text.",
                                    Toast.LENGTH_SHORT).show();
                            if (MainActivity.this.snapTextView
                                    .getVisibility() == View.INVISIBLE) {
                                MainActivity.this.snapTextView
                                        .setVisibility(View.VISIBLE);
                            }
                            MainActivity.this.snapTextView
                                    .setSnapText(msg);
                            currentView = MainActivity.this.snapTextView;
                            updateEditPanels();
                            return;
                        }
                        try {
                            // Applies only if a text entity is still selected; any other code
                            // falls through and does nothing.
                            if (request_type == 318) {
                                if (MainActivity.this.currentView instanceof TextEntityView) {
                                    TextEntityView textEntityView = (TextEntityView) MainActivity.this.currentView;
                                    textEntityView.setFontText(msg);
                                    textEntityView.setText(textEntityView.getFontText());
                                }
                            }
                        } catch (Exception e2) {
                            Logger.logException(e2);
                        }
                    } catch (Exception e) {
                        try {
                            Logger.logException(e);
                        } catch (Exception e2) {
                            Logger.logException(e2);
                        }
                    }
                } catch (Exception e) {
                    Logger.logException(e);
                }
            });
            builder.setNegativeButton(R.string.btn_cancel, (dialog, which) -> {
                if (dialog != null) {
                    try {
                        dialog.dismiss();
                    } catch (Exception e2) {
                        Logger.logException(e2);
                    }
                }
            });
            // Tracked, so the next tracked dialog closes this one first.
            this.activeDialog = builder.create();
            this.activeDialog.show();
            this.activeDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources()
                    .getColor(R.color.bg_theme_system));
            this.activeDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources()
                    .getColor(R.color.txt_light_gray));
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Saves in three steps: onPreExecute shows progress on the UI thread, doInBackground captures
     * and writes the frame, and onPostExecute hides progress and opens the share screen.
     */
    @SuppressLint("StaticFieldLeak")
    private class SaveImageTask extends AsyncTask<FrameLayout, Void, String> {

        @Override
        protected String doInBackground(FrameLayout... frames) {
            String save_path = null;
            try {
                // Captures the frame passed to execute. A null capture or a failed write leaves
                // save_path null.
                Bitmap save_bitmap = AppUtils.captureView(frames[0]);
                if (save_bitmap != null) {
                    save_path = AppUtils.saveBitmap(
                            MainActivity.this.getActivity(), save_bitmap,
                            MainActivity.this.saveFileName, 100,
                            "png");
                }
            } catch (Exception e) {
                Logger.logException(e);
            }
            return save_path;
        }

        @Override
        protected void onPostExecute(final String shared_path) {
            super.onPostExecute(shared_path);
            try {
                MainActivity.this.showProgress(false);
                // Cleared whether or not the save produced a path. With no path, no share screen
                // opens and no message shows.
                MainActivity.this.hasUnsavedChanges = false;
                if (shared_path != null
                        && shared_path.length() != 0) {
                    // The share screen receives the written file's path under "image_path".
                    MainActivity.this.runAction(() -> {
                        Fragment fragment = new ShareFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("image_path",
                                shared_path);
                        fragment.setArguments(bundle);
                        MainActivity.this.showFragment(fragment,
                                ShareFragment.getFragmentName());
                    }, 1);
                }
            } catch (Exception e) {
                Toast.makeText(MainActivity.this.getActivity(),
                        R.string.msg_failed_to_save_image, Toast.LENGTH_SHORT)
                        .show();
                Logger.logException(e);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            MainActivity.this.showProgress(true);
        }
    }
}
