package au.com.melmeren.application.model.filter;

/**
 * Keys under which criterion providers are registered on filters. Each name equals the string a
 * filter returns from getCriterionProviderKey.
 */
public enum CriterionKeys {
    Fences,
    Beacons,
    Time,
    Bearing,
    Speed
}
