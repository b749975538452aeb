/*
 * Plain mutable record of a name, id, count and timestamp, with void setters that do not chain.
 */
package unnamed;

public class SyncRecord {
    private String name;
    private long timestamp;
    private int count;
    private String id;

    public SyncRecord() {
        setName("");
        setCount(0);
        setId("");
        // Starts at -1, which no non-negative timestamp can equal, while the strings start empty
        // and count starts at zero.
        setTimestamp(-1);
    }

    public String getName() {
        return name;
    }

    public void setCount(int count) {
        this.count = count;
    }
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getCount() {
        return count;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
