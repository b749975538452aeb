package unnamed;

import android.view.View;

import com.lorsalix.retinet.smile.MediaViewPagerActivity;

class PagerOpenListener implements View.OnClickListener {

    final MediaViewDetailFragment fragment;

    PagerOpenListener(MediaViewDetailFragment detailFragment) {
        this.fragment = detailFragment;
    }
    
    /**
     * Tapping the text starts editing. The cast assumes the host is a
     * MediaViewPagerActivity.
     */
    @Override
    public void onClick(View v) {
        ((MediaViewPagerActivity) this.fragment.getActivity()).startEditing();
    }
    
}
