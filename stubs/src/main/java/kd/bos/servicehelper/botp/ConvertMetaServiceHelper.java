// Stand-in for the host platform's conversion rule metadata, from the host's settings.
package kd.bos.servicehelper.botp;

import java.util.List;

import kd.bos.entity.botp.ConvertRuleElement;
import host.Convert;

public class ConvertMetaServiceHelper {
    public static ConvertRuleElement loadRule(String ruleId) {
        return Convert.rule(ruleId);
    }

    public static List<ConvertRuleElement> loadRules(String sourceEntityNumber, String targetEntityNumber) {
        return Convert.rules(sourceEntityNumber, targetEntityNumber);
    }
}
