package unnamed;

/**
 * A page described by a text and the index of its data in the source list.
 */
public class PagerItemImpl implements PagerItem {

    private final String description;
    private final int position;

    public PagerItemImpl(String description, int position) {
        this.description = description;
        this.position = position;
    }

    @Override
    public int getPosition() {
        return position;
    }

    @Override
    public String toString() {
        return description;
    }
}
