package au.com.melmeren.process.notation;

import java.util.List;
import java.util.Map;

/**
 * Notation-agnostic "factory" for generating maps and lists.
 */
public interface Notation {

    /**
     * Construct map
     *
     * @return map
     */
    public Map<String, Object> newMap();

    /**
     * Construct ordered collection
     *
     * @return collection
     */
    public List<Object> newList();
}
