package com.hd.fashion;

import android.os.Bundle;

import com.hd.fashion.album.AlbumDetailsFragment;
import com.hd.fashion.album.AlbumListFragment;
import com.hd.fashion.tattoo.name.my.photo.editor.R;

/**
 * My work: the saved pictures (AlbumListFragment), and one of them in detail. Sharing is the
 * base's shareImage / shareImageTo.
 */
public class AlbumActivity extends LocalBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album);
        attachActivity(this);
        if (savedInstanceState == null) {
            openFragment(new AlbumListFragment(), AlbumListFragment.getFragmentName(), null);
        }
    }

    public void openImageDetails(String path) {
        Bundle arguments = new Bundle();
        arguments.putString("image_path", path);
        openFragment(new AlbumDetailsFragment(), AlbumDetailsFragment.getFragmentName(), arguments);
    }
}
