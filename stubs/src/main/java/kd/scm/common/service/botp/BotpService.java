// Stand-in for the vendor module's lookup of an outside ERP's conversion rules.
package kd.scm.common.service.botp;

import java.util.List;
import java.util.Map;

import kd.scm.common.service.botp.entity.BotpRule;

public interface BotpService {
    List<BotpRule> getRuleList(String srcType, String targetType, Map<String, Object> customParam);
}
