/*
 * Base for filters that judge one value pulled from a provider. A subclass names the single key it
 * accepts; the constructor caches it and setCriterionProvider rejects any other key. Each
 * evaluation reads the current value and runs the subclass check only when that value differs from
 * the one evaluated before.
 */
package au.com.melmeren.ruleEngine.model.filter;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

public abstract class CriterionFilter<TC> extends RuleFilter {

    private CriterionProvider<TC> criterionProvider;
    private String cachedCriterionProviderKey;
    private Set<String> cachedCriterionProviderKeys;
    private TC lastEvaluatedCriterion;


    public CriterionFilter() {
        commonInit();
    }


    private void commonInit() {
        cachedCriterionProviderKey = getCriterionProviderKey();
        cachedCriterionProviderKeys = new HashSet<String>();
        cachedCriterionProviderKeys.add(cachedCriterionProviderKey);
    }

    public CriterionProvider<?> getCriterionProvider(String key) {
        return key.equals(getCriterionProviderKey()) ? criterionProvider : null;
    }


    public void setCriterionProvider(String key, CriterionProvider<?> criterionProvider) {
        if (!key.equals(cachedCriterionProviderKey)) {
            throw new RuntimeException("Attempted to set a criterionProvider for unknown criterionProvider key '" + key + "', only the key '" + cachedCriterionProviderKey + "' is expected by " + this.getClass().getSimpleName());
        }
        this.criterionProvider = (CriterionProvider<TC>) criterionProvider;
    }

    public abstract String getCriterionProviderKey();

    @Override
    protected final boolean evaluateInternal(Context context) {

        // A provider must be set before the first evaluation.
        TC criterion = criterionProvider.getCriterion();

        // lastEvaluatedCriterion starts null, so the first call always runs the check; after that,
        // an equal value returns the stored result.
        if (criterion.equals(lastEvaluatedCriterion)) {
            return getLastEvaluation();
        }

        lastEvaluatedCriterion = criterion;
        return evaluateInternal(context, criterion);
    }

    protected abstract boolean evaluateInternal(Context context, TC criterion);

}
