/*
 * Pairs a RuleFilter that decides when the rule applies with a list of Actions, plus a name and a
 * label. Equality looks only at the actions, compared element by element through EqualityUtils,
 * and at the filter. Name and label take no part, so two rules differing only in name are equal.
 */
package au.com.melmeren.ruleEngine.model.rule;

import au.com.melmeren.lang.EqualityUtils;
import au.com.melmeren.ruleEngine.model.action.Action;
import au.com.melmeren.ruleEngine.model.filter.RuleFilter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Rule implements Serializable {
  /**
   * Starts empty. setActions may replace it with null, and equals handles that case.
   */
  private List<Action> actions = new ArrayList<Action>();
  private RuleFilter filter;
  private String label;
  private String name;

  public void setLabel(String label) {
    this.label = label;
  }

  public void setName(String pName) {
    name = pName;
  }

  public String getName() {
    return name;
  }

  @Override
  public boolean equals(Object obj) {
    if(this == obj) {
      return true;
    } else if(!(obj instanceof Rule)) {
      return (false);
    }
    Rule rf = (Rule) obj;

    if(actions != null ? !EqualityUtils.collectionsEqual(actions, rf.actions) : rf.actions != null) {
      return false;
    }
    if(filter != null ? !filter.equals(rf.filter) : rf.filter != null) {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    int prime = 31;
    int result = 0;
    // Starts from 0 and folds in the filter, then the actions, with the prime 31.
    result = prime * result + ((filter == null) ? 0 : filter.hashCode());
    result = prime * result + ((actions == null) ? 0 : actions.hashCode());
    return result;
  }

  public void setFilter(RuleFilter ruleFilter) {
    filter = ruleFilter;
  }

  public RuleFilter getFilter() {
    return filter;
  }

  /**
   * Returns the stored list itself, so changes made through it change this rule.
   */
  public List<Action> getActions() {
    return actions;
  }

  public void setActions(List<Action> pActions) {
    actions = pActions;
  }
}
