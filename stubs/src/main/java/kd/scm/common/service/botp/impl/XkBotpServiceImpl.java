// Stand-in for the vendor module's lookup of the cloud ERP's conversion rules: records the request, answers the rules the script gives that ERP.
package kd.scm.common.service.botp.impl;

import java.util.List;
import java.util.Map;

import kd.scm.common.service.botp.BotpService;
import kd.scm.common.service.botp.entity.BotpRule;
import host.Erp;

public class XkBotpServiceImpl implements BotpService {
    @Override
    public List<BotpRule> getRuleList(String srcType, String targetType, Map<String, Object> customParam) {
        return Erp.rules("cloud ERP", srcType, targetType, customParam);
    }
}
