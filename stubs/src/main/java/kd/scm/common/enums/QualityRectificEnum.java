// Stand-in for the vendor module's quality rectification stage statuses (icastatus, pcastatus, verifystatus): A pending feedback, B pending re-feedback, C confirmed.
package kd.scm.common.enums;

public enum QualityRectificEnum {
    PENDINGFEEDBACK("A"), PENDINGREFEEDBACK("B"), CONFIRMED("C");

    private final String value;

    QualityRectificEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
