/*
 * Maps who created a quality-rectification entry row to the string code stored in that row's
 * source field.
 */
package kd.scm.scp.common.enums;

/**
 * 创建来源：质量整改单各分录行（整改小组、临时措施、原因分析、永久措施、执行验证、预防措施）由谁创建
 * <p>
 * 取值沿用本项目单据"来源"字段（origin）的约定："1" 为供应商创建，"2" 为采购方创建。
 * 采购方创建的行在供应商反馈时锁定、不能删除，也不做必填校验。
 */
public enum SourceEnum {

    /**
     * 供应商
     */
    SUP("1"),

    /**
     * 采购方
     */
    PUR("2");

    /**
     * Compare rows with getValue(): the stored code is "1" or "2", not the constant's name.
     */
    private final String value;

    SourceEnum(String value) {
        this.value = value;
    }

    /**
     * 分录行来源字段（tmsource、teamsource、casource、fmsource、evsource、pmsource）中保存的值
     */
    public String getValue() {
        return value;
    }
}
