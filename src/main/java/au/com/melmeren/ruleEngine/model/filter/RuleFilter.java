/*
 * Base of every filter: evaluate runs the subclass check and keeps the result, and
 * getLastEvaluation returns it until the next evaluation. Each filter also carries a name, a
 * description and an id that is generated on first request unless one was set.
 */
package au.com.melmeren.ruleEngine.model.filter;

import android.content.Context;

import au.com.melmeren.util.id.IdGenerator;
import au.com.melmeren.util.id.UuidGenerator;

import java.io.Serializable;

public abstract class RuleFilter implements Serializable {

    private static IdGenerator idGenerator = UuidGenerator.getInstance();
    private String description;
    private boolean lastEvaluation;
    private String name;
    private String id;

    public final boolean evaluate(Context context) {
        // Storing the result here lets criterion filters return it when their value has not
        // changed.
        lastEvaluation = evaluateInternal(context);
        return lastEvaluation;
    }

    protected abstract boolean evaluateInternal(Context context);

    public String getDescription() {
        return description;
    }

    public String getId() {
        // The id is generated lazily, so a filter never asked for one never gets one, and after
        // setId(null) the next call generates a new one.
        if (id == null) {
            id = idGenerator.generate();
        }
        return id;
    }

    public final boolean getLastEvaluation() {
        return lastEvaluation;
    }

    public String getName() {
        return name;
    }


    public void setDescription(String description) {
        this.description = description;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RuleFilter)) return false;

        RuleFilter that = (RuleFilter) o;

        // Equality covers the last result, description and name but not the id.
        if (lastEvaluation != that.lastEvaluation) return false;
        if (description != null ? !description.equals(that.description) : that.description != null)
            return false;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        return true;
    }


    @Override
    public int hashCode() {
        // The hash covers only name and description, so it does not change after evaluate or
        // the first getId().
        int result = (name != null ? name.hashCode() : 0);
        result = 31 * result + (description != null ? description.hashCode() : 0);
        return result;
    }
}
