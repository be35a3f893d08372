/*
 * Shows the text of one shayari and offers favourite, edit, copy, share and WhatsApp-share actions
 * on it, plus arrows that step through a list. There are two modes. If the arguments carry a
 * "shayari_data" JSON item, that item is shown alone and the edit and arrow controls are hidden.
 * Otherwise the whole list is taken from the application object and the item at statusPosition is
 * shown. The fields shayariData, statusPosition and shayariList are shared state: the arrow
 * handlers change statusPosition, and updateContent then picks the item and refreshes the
 * favourite icon and the text.
 */
package com.hd.fashion.shayari;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.objects.ShayariData;
import com.hd.fashion.LocalBaseActivity;
import com.hd.fashion.MyApplication;
import com.hd.fashion.ShayariActivity;
import com.hd.fashion.db.CacheCleaner;
import com.hd.fashion.tattoo.name.my.photo.editor.R;
import com.hd.fashion.ui.DialogHelper;
import com.hd.fashion.util.AppUtils;
import com.hd.fashion.util.Logger;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Objects;

public class ShayariDetailsFragment extends Fragment {

    /**
     * Log tag used by every debug line in this fragment.
     */
    private String tag = ShayariDetailsFragment.class.getSimpleName();
    private ShayariData shayariData;
    private TextView shayariText;
    private ImageView favouriteButton;
    /**
     * Created in onCreateView, so favourite checks work only once the view exists.
     */
    private CacheCleaner favouriteStore;
    private DialogHelper toastHelper = new DialogHelper();
    /**
     * Index into shayariList of the item on screen; stays 0 when no "status_position" argument is
     * passed.
     */
    private int statusPosition;
    /**
     * Starts empty and stays empty in single-item mode, so the arrow bounds checks do nothing
     * there.
     */
    private ArrayList<ShayariData> shayariList = new ArrayList<>();

    // OnCreate, called once to initialize the fragment.
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The single-item mode is chosen by the presence of this key; onCreateView checks the same
        // key again to skip loading the list.
        if (getArguments() != null && getArguments().containsKey("shayari_data")) {

            String shayariJson = getArguments().getString("shayari_data");

            // The argument holds a ShayariData serialized as JSON, and Gson rebuilds it here.
            shayariData = new Gson().fromJson(shayariJson, ShayariData.class);

            if (getActivity() instanceof ShayariActivity) {
                LocalBaseActivity activity = (ShayariActivity) getActivity();
                if (activity != null) {
                    activity.sendEvent("notify_open", "Shayari Details");
                }
            }

        }

        // getInt's default of 0 applies only when the key is present with a non-int value, since
        // the key is checked first.
        if (getArguments() != null && getArguments().containsKey("status_position")) {
            statusPosition = getArguments().getInt("status_position", 0);

            Logger.logDebug(tag, "status_position::" + statusPosition);
        }

        // The stored flag makes trackScreen run only on the first opening, while it is still
        // false; after that the flag is true and the block is skipped. requireNonNull throws if
        // the fragment has no activity at this point.
        if (!AppUtils.getBoolean(Objects.requireNonNull(getActivity()), "mobile_level_achieved", false)) {
            AppUtils.putBoolean(getActivity(), "mobile_level_achieved", true);
            if (getActivity() instanceof ShayariActivity) {
                LocalBaseActivity activity = (ShayariActivity) getActivity();
                if (activity != null) {
                    activity.trackScreen("Shayari Details");
                }
            }
        }

    }

    // OnCreateView, inflates the details layout and sets up the action buttons.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_shayari_details, container, false);

        ImageView shareWhatsAppImage, shareImage, editShayariImage, copyShayariImage,
                rightArrow, leftArrow;

        // Built before updateContent runs below, because updateFavouriteIcon queries it.
        favouriteStore = new CacheCleaner(Objects.requireNonNull(getActivity()));

        shayariText = rootView.findViewById(R.id.txt_shayari);

        shayariText.setTypeface(AppUtils.getTypeface(Objects.requireNonNull(getActivity())));

        shareWhatsAppImage = rootView.findViewById(R.id.img_share_whatup);
        shareWhatsAppImage.setOnClickListener(clickListener);

        shareImage = rootView.findViewById(R.id.img_share);
        shareImage.setOnClickListener(clickListener);

        editShayariImage = rootView.findViewById(R.id.img_edit_shayari);
        editShayariImage.setOnClickListener(clickListener);

        copyShayariImage = rootView.findViewById(R.id.img_copy_to_clipboard);
        copyShayariImage.setOnClickListener(clickListener);

        favouriteButton = rootView.findViewById(R.id.img_favourite);
        favouriteButton.setOnClickListener(clickListener);

        rightArrow = rootView.findViewById(R.id.img_right_arrow);
        rightArrow.setOnClickListener(clickListener);

        leftArrow = rootView.findViewById(R.id.img_left_arrow);
        leftArrow.setOnClickListener(clickListener);

        // A non-null shayariData here means single-item mode, so editing and navigation are hidden
        // together with their separators and frames.
        if (shayariData != null) {
            editShayariImage.setVisibility(View.GONE);
            rootView.findViewById(R.id.sep_edit_image).setVisibility(View.GONE);
            rootView.findViewById(R.id.frm_edit_image).setVisibility(View.GONE);

            rightArrow.setVisibility(View.GONE);
            rootView.findViewById(R.id.sep_right_arrow).setVisibility(View.GONE);
            rootView.findViewById(R.id.frm_right_arrow).setVisibility(View.GONE);

            leftArrow.setVisibility(View.GONE);
            rootView.findViewById(R.id.sep_left_arrow).setVisibility(View.GONE);
            rootView.findViewById(R.id.frm_left_arrow).setVisibility(View.GONE);
        } else {
            editShayariImage.setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.sep_edit_image).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.frm_edit_image).setVisibility(View.VISIBLE);

            rightArrow.setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.sep_right_arrow).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.frm_right_arrow).setVisibility(View.VISIBLE);

            leftArrow.setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.sep_left_arrow).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.frm_left_arrow).setVisibility(View.VISIBLE);
        }

        // The list must be loaded before updateContent, which picks the item at statusPosition.
        // A passed-in shayari is shown alone, as its hidden arrows say, so no list is loaded.
        if (getArguments() == null || !getArguments().containsKey("shayari_data")) {
            loadShayariList(Objects.requireNonNull(getActivity()));
        }
        updateContent();

        return rootView;
    }

    /**
     * All seven buttons share this listener, which tells them apart by view id.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Every action, the arrows included, needs a current item. In list mode with an empty
            // list nothing is ever selected, so all clicks are ignored.
            if (shayariData == null) {
                return;
            }
            switch (view.getId()) {

                case R.id.img_favourite:
                    // Toggles by the stored state rather than the is_favourite field, then keeps
                    // the field, the store and the icon in step.
                    if (favouriteStore.isFavourite(shayariData)) {
                        shayariData.is_favourite = false;
                        favouriteStore.removeFavourite(shayariData);
                        favouriteButton.setImageResource(R.drawable.icon_ideas_favourites);
                    } else {
                        shayariData.is_favourite = true;
                        favouriteStore.addFavourite(shayariData);
                        favouriteButton.setImageResource(R.drawable.icon_ideas_favourites_active);
                    }
                    break;

                case R.id.img_edit_shayari:
                    if (getActivity() instanceof ShayariActivity) {
                        ShayariActivity activity = (ShayariActivity) getActivity();
                        if (activity != null) {
                            activity.editShayari(shayariText.getText().toString());
                        }
                    }
                    break;

                case R.id.img_copy_to_clipboard:
                    try {

                        ClipboardManager clipboard = (ClipboardManager) Objects.requireNonNull(getActivity())
                                .getSystemService(Context.CLIPBOARD_SERVICE);
                        // Copies the text as currently displayed, so any HTML markup in the title
                        // has already been turned into plain text.
                        ClipData clip = ClipData.newPlainText(getString(R.string.lbl_message),
                                shayariText.getText().toString());
                        if (clipboard != null) {
                            clipboard.setPrimaryClip(clip);
                        }

                        // The toast appears even when no clipboard service was returned. Any
                        // exception skips the toast and is only logged.
                        Toast.makeText(Objects.requireNonNull(getActivity()), getString(R.string.msg_caption_copied),
                                Toast.LENGTH_SHORT).show();

                    } catch (Exception exception) {
                        Logger.logError(exception);
                    }
                    break;

                case R.id.img_share:
                    // An empty package name is passed for the general share, compared with the
                    // fixed WhatsApp package below.
                    shareText(shayariText.getText().toString(), "");
                    break;

                case R.id.img_share_whatup:
                    // Shares only if WhatsApp is installed; otherwise a message asks the user to
                    // install the app first.
                    if (AppUtils.isAppInstalled(Objects.requireNonNull(getActivity()), "com.whatsapp")) {
                        shareText(shayariText.getText().toString(), "com.whatsapp");
                    } else {
                        toastHelper.showMessage(Objects.requireNonNull(getActivity()),
                                getString(R.string.msg_install_application_first));
                    }

                    break;

                // The left arrow moves forward in the list. With 5 items, position 3 becomes 4,
                // but at 4 the check 4 < 4 fails and nothing changes.
                case R.id.img_left_arrow:

                    if (shayariList.size() != 0) {
                        if (statusPosition < shayariList.size() - 1) {

                            ++statusPosition;

                            updateContent();

                        }
                    }

                    break;

                // The right arrow moves back toward index 0 and stops there; with an empty list it
                // is unreachable, because the early return for a null item fires first.
                case R.id.img_right_arrow:
                    if (statusPosition > 0) {

                        --statusPosition;

                        updateContent();

                    }
                    break;
            }
        }
    };

    /**
     * Picks the item at statusPosition when that index is valid, then refreshes the icon and the
     * text from shayariData.
     */
    private void updateContent() {

        Logger.logDebug(tag, "shayariData.size():" + shayariList.size());
        Logger.logDebug(tag, "status_position:" + statusPosition);

        // An index out of range keeps the previous shayariData. For example, with an empty list
        // and position 0, 0 > 0 is false, so a passed-in item, or null, remains.
        if (shayariList.size() > statusPosition) {
            shayariData = shayariList.get(statusPosition);
        }

        updateFavouriteIcon();
        updateShayariText();
    }

    private void updateFavouriteIcon() {
        // With no item, the inactive icon is shown.
        if (shayariData != null && favouriteStore.isFavourite(shayariData)) {
            favouriteButton.setImageResource(R.drawable.icon_ideas_favourites_active);
        } else {
            favouriteButton.setImageResource(R.drawable.icon_ideas_favourites);
        }
    }

    private void updateShayariText() {


        if (shayariData != null) {
            // The title is parsed as HTML. API 24 and above need the mode flag; older versions use
            // the single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                shayariText.setText(Html.fromHtml(shayariData.title, Html.FROM_HTML_MODE_LEGACY));
            } else {
                shayariText.setText(Html.fromHtml(shayariData.title));
            }
        }

    }

    /**
     * Sharing is delegated to the host; if the fragment is not inside a ShayariActivity, nothing
     * happens.
     */
    private void shareText(String text, String packageName) {

        if (getActivity() instanceof ShayariActivity) {
            ShayariActivity activity = (ShayariActivity) getActivity();
            if (activity != null) {
                activity.share(Objects.requireNonNull(getActivity()), text, packageName);
            }
        }

    }

    private void loadShayariList(Context context) {
        try {

            MyApplication myApplication = (MyApplication) context.getApplicationContext();

            // Clearing first means a repeated onCreateView, for example after the view is
            // recreated, does not append the list a second time. If the application is not a
            // MyApplication, the cast throws before the list is touched and the error is only
            // logged.
            shayariList.clear();
            shayariList.addAll(myApplication.getShayariList());

        } catch (Exception exception) {
            Logger.logError(exception);
        }
    }

    /**
     * A fixed string equal to the simple class name, returned without needing an instance.
     */
    public static String getFragmentTag() {
        return "ShayariDetailsFragment";
    }
}
