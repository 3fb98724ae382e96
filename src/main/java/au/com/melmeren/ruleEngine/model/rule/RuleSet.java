/*
 * Groups a set of Rules with a Geometry, a DateRange and separate lists of entry and exit actions.
 * Iterating a RuleSet walks its rule set directly. Equality first requires ManagedObject's
 * equality. It then compares geometry and date range with equals, and the rules and both action
 * lists through EqualityUtils, with null fields equal only to null.
 */
package au.com.melmeren.ruleEngine.model.rule;

import au.com.melmeren.lang.EqualityUtils;
import au.com.melmeren.model.ManagedObject;
import au.com.melmeren.model.geo.Geometry;
import au.com.melmeren.ruleEngine.model.action.ActionBase;
import au.com.melmeren.schedule.model.range.DateRange;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class RuleSet extends ManagedObject implements Iterable<Rule> {
  private Geometry geometry;
  /**
   * A HashSet relies on Rule's equals and hashCode. Rules differing only by name or label
   * therefore count as one entry.
   */
  private Set<Rule> rules = new HashSet<Rule>();
  private DateRange dateRange;
  /**
   * This class offers no accessors for either action list. They appear only in equality.
   */
  private List<ActionBase> exitActions = new ArrayList<ActionBase>();
  private List<ActionBase> entryActions = new ArrayList<ActionBase>();

  public Set<Rule> getRules() {
    return rules;
  }

  public Geometry getGeometry() {
    return geometry;
  }

  public DateRange getDateRange() {
    return dateRange;
  }

  @Override
  public boolean equals(Object obj) {
    if(this == obj) {
      return true;
    } else if(!(obj instanceof RuleSet)) {
      return (false);
    }
    if(!super.equals(obj)) {
      return false;
    }
    RuleSet ruleSet2 = (RuleSet) obj;

    if(geometry != null ? !geometry.equals(ruleSet2.geometry) : ruleSet2.geometry != null) {
      return false;
    }
    if(dateRange != null ? !dateRange.equals(ruleSet2.dateRange) : ruleSet2.dateRange != null) {
      return false;
    }
    if(rules != null ? !EqualityUtils.collectionsEqual(rules, ruleSet2.rules) : ruleSet2.rules != null) {
      return false;
    }
    if(entryActions != null ? !EqualityUtils.collectionsEqual(entryActions, ruleSet2.entryActions) : ruleSet2.entryActions != null) {
      return false;
    }
    if(exitActions != null ? !EqualityUtils.collectionsEqual(exitActions, ruleSet2.exitActions) : ruleSet2.exitActions != null) {
      return false;
    }

    return true;
  }

  @Override
  public Iterator<Rule> iterator() {
    // Hands out the live set's iterator, so removal through it removes rules. After setRules(null)
    // this call throws NullPointerException.
    return rules.iterator();
  }

  /**
   * Stores the given set itself, not a copy.
   */
  public void setRules(Set<Rule> rules) {
    this.rules = rules;
  }

  public void setDateRange(DateRange dateRange) {
    this.dateRange = dateRange;
  }

  public void setGeometry(Geometry geometry) {
    this.geometry = geometry;
  }
}
