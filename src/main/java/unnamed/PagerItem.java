package unnamed;

/**
 * One page of a {@link FragmentListPagerAdapter}.
 */
public interface PagerItem {

    /**
     * @return The index of the page's data in the source list.
     */
    int getPosition();
}
