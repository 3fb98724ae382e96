/*
 * Groups rules under the exact target object they were registered for, looked up by identity
 * rather than equals; a beacon not found by identity falls back to a match on MAC address.
 */
package au.com.melmeren.point.net.engine.util;

import au.com.melmeren.application.model.indoor.Beacon;
import au.com.melmeren.ruleEngine.model.rule.Rule;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;

public class RuleRegistry {

    /**
     * Identity keys: two distinct but equal targets get separate rule lists.
     */
    private IdentityHashMap<Object, ArrayList<Rule>> rulesByTarget;

    public RuleRegistry(){
        rulesByTarget = new IdentityHashMap<>();
    }

    /**
     * Appends to the target's list, creating it on first use; putting the same list back again is
     * harmless.
     */
    public void addRule(Object geofence, Rule rule){
        ArrayList<Rule> rules =  rulesByTarget.get(geofence);
        if(rules == null){
            rules = new ArrayList<>();
        }
        rules.add(rule);

        rulesByTarget.put(geofence, rules);
    }


    /**
     * Returns the stored list itself, so changes to it change the registry; an unknown target
     * yields a fresh empty list.
     */
    public ArrayList<Rule> getRules(Object target){
        ArrayList<Rule> rules = rulesByTarget.get(target);
        if(rules == null){
            rules = new ArrayList<>();
            // beacons are matched by MAC address when the exact instance is not registered
            if(target instanceof Beacon){
                Beacon targetBeacon = (Beacon) target;
                Iterator<Object> iterator = rulesByTarget.keySet().iterator();
                while (iterator.hasNext()){
                    Object nextTarget = iterator.next();
                    if(nextTarget instanceof Beacon){
                        Beacon nextBeacon = (Beacon) nextTarget;
                        if(nextBeacon.getMacAddress().equals(targetBeacon.getMacAddress())){
                            // The first beacon key in iteration order with the same MAC address
                            // supplies the rules.
                            rules = rulesByTarget.get(nextTarget);
                            break;
                        }
                    }
                }
            }
        }
        return rules;
    }


}
