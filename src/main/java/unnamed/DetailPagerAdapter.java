package unnamed;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import java.util.List;

/**
 * Pager adapter for the playback view that creates a {@link MediaViewDetailFragment} per item.
 * 
 */
public class DetailPagerAdapter
extends FragmentListPagerAdapter
{
    /**
     * Constructs a {@link DetailPagerAdapter} that will create detail fragments
     * for each item in the source data.
     * @param manager The parent fragment manager.
     * @param items A list of instances that hold the data to be
     *            displayed.
     */
    public DetailPagerAdapter(FragmentManager manager, List<PagerItem> items)
    {
        super(manager, items);
    }

    @Override
    protected Fragment createFragment(PagerItem item) {
        // Routed through createDetailFragment, so a subclass can change fragment creation alone.
        return createDetailFragment(item);
    }

    /**
     * Protected factory method for new fragments, to support child classes.
     * @param item The MediaView annotation item to be shown.
     * @return The new fragment.
     */
    protected MediaViewDetailFragment createDetailFragment(PagerItem item) {
        // Only the item's position is passed. The fragment looks up its annotation by that index
        // when its view is created.
        return MediaViewDetailFragment.newInstance(item.getPosition());
    }
}
