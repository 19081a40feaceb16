// Stand-in for the vendor module's conversion rule of an outside ERP.
package kd.scm.common.service.botp.entity;

public class BotpRule {
    private final String id;
    private final boolean defRule;

    public BotpRule(String id, boolean defRule) {
        this.id = id;
        this.defRule = defRule;
    }

    public String getId() {
        return id;
    }

    public boolean isDefRule() {
        return defRule;
    }
}
