// Stand-in for the vendor module's preset data ids: the VMI and reverse-VMI business types.
package kd.scm.common.constant;

public class InitDataConstant {
    public static final Long BUSINESSTYPE_VMI_ID = 688852433954466816L;
    public static final Long BUSINESSTYPE_REVMI_ID = 691915699186345984L;
}
