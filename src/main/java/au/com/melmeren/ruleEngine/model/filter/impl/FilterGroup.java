/*
 * Combines child filters with a logical operator, evaluating children in the set's order and
 * stopping as soon as the result is decided. The group is itself a filter and also a live
 * collection of its children: the Collection methods edit the same set that getFilters returns and
 * setFilters replaces.
 */
package au.com.melmeren.ruleEngine.model.filter.impl;

import android.content.Context;

import au.com.melmeren.lang.EqualityUtils;
import au.com.melmeren.ruleEngine.model.filter.RuleFilter;
import au.com.melmeren.util.HashUtil;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class FilterGroup extends RuleFilter implements Collection<RuleFilter> {

    /**
     * A HashSet, so evaluation order is not defined. Because evaluation short-circuits, which
     * children get evaluated and have their last result updated can depend on that order.
     */
    private Set<RuleFilter> filters = new HashSet<RuleFilter>();
    private Operator operator;

    public FilterGroup() {
        this(Operator.AND);
    }

    public FilterGroup(Operator operator) {
        this.operator = operator;
    }

    public Set<RuleFilter> getFilters() {
        return filters;
    }

    public void setFilters(Set<RuleFilter> value) {
        this.filters = value;
    }

    public final void setOperator(Operator value) {
        this.operator = value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Only children and operator are compared; name, description and last result are ignored,
        // matching hashCode.
        if (!(o instanceof FilterGroup)) return false;

        FilterGroup that = (FilterGroup) o;


        if (filters != null ? !EqualityUtils.areEqual(filters, that.filters) : that.filters != null)
            return false;
        return operator == that.operator;
    }

    @Override
    public int hashCode() {

        int result = HashUtil.hashOf(filters);
        result = 31 * result + (operator != null ? operator.hashCode() : 0);
        return result;
    }

    @Override
    protected boolean evaluateInternal(Context context) {
        boolean seenTrue = false;
        boolean seenFalse = false;

        for (RuleFilter filter : filters) {

            // Both flags persist across children, so XOR stops at the first result that differs
            // from an earlier one.
            if (filter.evaluate(context)) {
                seenTrue = true;
            } else {
                seenFalse = true;
            }

            // Early exits: AND fails on the first false, NAND passes on the first false, OR passes
            // on the first true, XOR passes once both outcomes have been seen, and NOR fails on
            // the first true.
            switch (operator) {
                case AND:
                    if (seenFalse) {
                        return false;
                    }
                    break;
                case NAND:
                    if (seenFalse) {
                        return true;
                    }
                    break;
                case OR:
                    if (seenTrue) {
                        return true;
                    }
                    break;
                case XOR:
                    if (seenFalse && seenTrue) {
                        return true;
                    }
                    break;
                case NOR:
                    if (seenTrue) {
                        return false;
                    }
                    break;
            }

        }

        // Reached when no early exit fired, including for an empty group: AND and NOR pass, the
        // rest fail. XOR is true only for mixed results, so two true children give false.
        switch (operator) {
            case AND:
            case NOR:
                return true;

            case OR:
            case XOR:
            case NAND:
                return false;

            default:
                // Reached only by an operator with no case above.
                throw new RuntimeException("Unrecognised operator");
        }
    }


    @Override
    public boolean add(RuleFilter object) {
        // Adding a child equal to an existing one returns false and leaves the set unchanged.
        return filters.add(object);
    }

    @Override
    public boolean addAll(Collection<? extends RuleFilter> collection) {
        return filters.addAll(collection);
    }

    @Override
    public void clear() {
        filters.clear();
    }

    @Override
    public boolean contains(Object object) {
        return filters.contains(object);
    }

    @Override
    public boolean containsAll(Collection<?> collection) {
        return filters.containsAll(collection);
    }

    @Override
    public boolean isEmpty() {
        return filters.isEmpty();
    }

    @Override
    public Iterator<RuleFilter> iterator() {
        return filters.iterator();
    }

    @Override
    public boolean remove(Object object) {
        return filters.remove(object);
    }

    @Override
    public boolean removeAll(Collection<?> collection) {
        return filters.removeAll(collection);
    }

    @Override
    public boolean retainAll(Collection<?> collection) {
        return filters.retainAll(collection);
    }

    @Override
    public int size() {
        return filters.size();
    }

    @Override
    public Object[] toArray() {
        return filters.toArray();
    }

    @Override
    public <T> T[] toArray(T[] array) {
        return filters.toArray(array);
    }

    public enum Operator {
        AND,
        OR,
        XOR,
        NAND,
        NOR
    }

}
