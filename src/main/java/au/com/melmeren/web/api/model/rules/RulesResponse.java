package au.com.melmeren.web.api.model.rules;

import au.com.melmeren.ruleEngine.model.rule.RuleSet;
import au.com.melmeren.util.Version;

/**
 * The server's answer to a rules request: the rule set and the version it was made for.
 */
public class RulesResponse {
    private RuleSet rule;
    private Version version;

    public RuleSet getRule() {
        return rule;
    }

    public void setRule(RuleSet rule) {
        this.rule = rule;
    }

    public Version getVersion() {
        return version;
    }

    public void setVersion(Version version) {
        this.version = version;
    }
}
