package app.model;

import java.util.List;

/** Blocks an item for some minutes after an error whose code is one of the reasons. */
public class BlockRule {
    public List<Integer> reasons;
    public int minutes;

    public List<Integer> getReasons() {
        return reasons;
    }

    public int getMinutes() {
        return minutes;
    }
}
