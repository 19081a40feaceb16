// Stand-in for the vendor module's stages of a quality rectification; "<value>tab" names the stage's tab on the bill.
package kd.scm.common.enums;

public enum QualityRectificStatusEnum {
    START("start"), ICA("ica"), PCA("pca"), VILIFY("vilify"), FINISH("finish");

    private final String value;

    QualityRectificStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
