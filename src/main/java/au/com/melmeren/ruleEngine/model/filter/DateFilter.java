/*
 * Narrows criterion filters to ones whose provider supplies a Date.
 */
package au.com.melmeren.ruleEngine.model.filter;

import java.util.Date;

public abstract class DateFilter extends CriterionFilter<Date> {
}
