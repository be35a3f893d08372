package com.hd.fashion;

import android.os.Bundle;

import com.hd.fashion.ideadetail.IdeasDetailFragment;
import com.hd.fashion.ideadetail.IdeasListFragment;
import com.hd.fashion.tattoo.name.my.photo.editor.R;

/**
 * My ideas: the ideas of the default category (IdeasListFragment), and one of them in detail,
 * paged through the list kept by MyApplication. Sharing is the base's shareImage / shareImageTo /
 * shareImageWithApp.
 */
public class IdeasActivity extends LocalBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ideas);
        attachActivity(this);
        if (savedInstanceState == null) {
            openFragment(new IdeasListFragment(), IdeasListFragment.getFragmentTag(), null);
        }
    }

    public void openIdeaDetail(int position) {
        Bundle arguments = new Bundle();
        arguments.putInt("image_position", position);
        openFragment(new IdeasDetailFragment(), IdeasDetailFragment.getFragmentName(), arguments);
    }
}
