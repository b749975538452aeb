package unnamed;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Annotations {
    // How a true flag reads back from the annotation database
    public static final List<String> VAL_TRUE = Collections.unmodifiableList(Arrays.asList("1"));
}
