package com.hd.fashion;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.hd.fashion.shayari.ShayariDetailsFragment;
import com.hd.fashion.shayari.ShayariListFragment;
import com.hd.fashion.shayari.ShayariSubCategoryFragment;
import com.hd.fashion.tattoo.name.my.photo.editor.R;
import com.hd.fashion.util.Logger;

/**
 * The shayari screen the editor opens (request 319): sub-categories, a category's list, one
 * shayari in detail. Editing a shayari returns its text to the editor.
 */
public class ShayariActivity extends LocalBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shayari);
        attachActivity(this);
        if (savedInstanceState == null) {
            openFragment(new ShayariSubCategoryFragment(), ShayariSubCategoryFragment.getFragmentTag(), null);
        }
    }

    /**
     * "-999" is the favourites list.
     */
    public void openCategory(String categoryId) {
        Bundle arguments = new Bundle();
        arguments.putString("category_id", categoryId);
        openFragment(new ShayariListFragment(), ShayariListFragment.getFragmentTag(), arguments);
    }

    public void onShayariClicked(int position) {
        Bundle arguments = new Bundle();
        arguments.putInt("status_position", position);
        openFragment(new ShayariDetailsFragment(), ShayariDetailsFragment.getFragmentTag(), arguments);
    }

    /**
     * The editor gets the text itself under "shayari_path" and adds it as a text entity.
     */
    public void editShayari(String text) {
        Intent data = new Intent();
        data.putExtra("shayari_path", text);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Sends the text to the given app, or through the system chooser when the package is empty.
     */
    public void shareText(Activity context, String text, String packageName) {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            if (packageName != null && packageName.length() != 0) {
                intent.setPackage(packageName);
                context.startActivity(intent);
            } else {
                context.startActivity(Intent.createChooser(intent, getString(R.string.lbl_share_text_via)));
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    public void share(Activity context, String text, String packageName) {
        shareText(context, text, packageName);
    }
}
