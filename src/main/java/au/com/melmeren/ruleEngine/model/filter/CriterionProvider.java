/*
 * Supplies the current value of type TC that a criterion filter evaluates.
 */
package au.com.melmeren.ruleEngine.model.filter;

public interface CriterionProvider<TC> {
    TC getCriterion();
}
