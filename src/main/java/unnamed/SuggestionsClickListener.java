package unnamed;

import android.view.View;

import com.lorsalix.retinet.smile.MediaViewPagerActivity;

class SuggestionsClickListener implements View.OnClickListener {

    final MediaViewDetailFragment fragment;

    SuggestionsClickListener(MediaViewDetailFragment mediaViewDetailFragment) {
        this.fragment = mediaViewDetailFragment;
    }
    
    @Override
    public void onClick(View v) {
        // Only starts editing and does not toggle any popup. The host must be a
        // MediaViewPagerActivity.
        ((MediaViewPagerActivity) this.fragment.getActivity()).startEditing();
    
    }
    
}
