package unnamed;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A pager adapter with one fragment per {@link PagerItem} of a list. The live fragments are kept
 * by item, so a page keeps its fragment while its item stays in the list, and an item that has
 * gone gets its fragment removed.
 */
public abstract class FragmentListPagerAdapter<T extends Fragment> extends PagerAdapter {

    private final FragmentManager fragmentManager;
    private final List<PagerItem> items;
    private final Map<PagerItem, Fragment> fragments = new HashMap<PagerItem, Fragment>();
    private FragmentTransaction transaction = null;
    private Fragment primaryItem = null;

    public FragmentListPagerAdapter(FragmentManager fragmentManager, List<PagerItem> items) {
        this.fragmentManager = fragmentManager;
        this.items = items;
    }

    /**
     * Creates the fragment showing the item.
     */
    protected abstract Fragment createFragment(PagerItem item);

    public Fragment getItem(int position) {
        return createFragment(items.get(position));
    }

    @Override
    public int getCount() {
        return items.size();
    }

    public int getPageCount() {
        return getCount();
    }

    /**
     * @return The live fragment of the page at the position, or null when it has none.
     */
    @SuppressWarnings("unchecked")
    public T getItemAt(int position) {
        if (position < 0 || position >= items.size()) {
            return null;
        }
        return (T) fragments.get(items.get(position));
    }

    /**
     * Removes the page at the position. The pages after it move down by one, so they get new items
     * with their new positions and their fragments are built again.
     */
    public void removeItem(int position) {
        if (position < 0 || position >= items.size()) {
            return;
        }
        items.remove(position);
        for (int i = position; i < items.size(); i++) {
            items.set(i, new PagerItemImpl(String.valueOf(items.get(i)), i));
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemPosition(Object object) {
        int position = items.indexOf(object);
        return position >= 0 ? position : POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        PagerItem item = items.get(position);
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }
        Fragment fragment = getItem(position);
        fragment.setMenuVisibility(false);
        fragment.setUserVisibleHint(false);
        fragments.put(item, fragment);
        transaction.add(container.getId(), fragment);
        return item;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Fragment fragment = fragments.remove(object);
        if (fragment != null) {
            if (transaction == null) {
                transaction = fragmentManager.beginTransaction();
            }
            transaction.remove(fragment);
            if (fragment == primaryItem) {
                primaryItem = null;
            }
        }
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = fragments.get(object);
        if (fragment != primaryItem) {
            if (primaryItem != null) {
                primaryItem.setMenuVisibility(false);
                primaryItem.setUserVisibleHint(false);
            }
            if (fragment != null) {
                fragment.setMenuVisibility(true);
                fragment.setUserVisibleHint(true);
            }
            primaryItem = fragment;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (transaction != null) {
            transaction.commitNowAllowingStateLoss();
            transaction = null;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        Fragment fragment = fragments.get(object);
        return fragment != null && fragment.getView() == view;
    }
}
