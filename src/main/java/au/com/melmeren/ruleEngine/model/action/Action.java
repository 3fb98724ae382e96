package au.com.melmeren.ruleEngine.model.action;

/**
 * Marker interface for actions.  <p/> An {@link ActionBase} may be used as comfortable base implementation for
 * concrete Actions.
 *
 */
public interface Action {
}
