/*
 * Supplies a plain HashMap for maps (no key order) and an ArrayList for lists (insertion order
 * kept).
 */
package au.com.melmeren.process.notation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DefaultNotation implements Notation {

    @Override
    public Map<String, Object> newMap() {
        return new HashMap<>();
    }

    @Override
    public List<Object> newList() {
        return new ArrayList<>();
    }

}
