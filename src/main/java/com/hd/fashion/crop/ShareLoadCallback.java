/*
 * Ends a crop view load by hiding the CropFragment's progress; on error it also shows a
 * failed-load message through that fragment's message helper.
 */
package com.hd.fashion.crop;

import com.hd.fashion.tattoo.name.my.photo.editor.R;
import com.isseiaoki.simplecropview.callback.LoadCallback;

class ShareLoadCallback implements LoadCallback {

    final CropFragment fragment;

    ShareLoadCallback(CropFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSuccess() {
        fragment.showProgress(false);
    }

    @Override
    public void onError(Throwable cause) {
        fragment.showProgress(false);
        fragment.messageHelper.showMessage(fragment.getActivity(), fragment.getString(R.string.msg_fail_to_load_image));
    }
}
