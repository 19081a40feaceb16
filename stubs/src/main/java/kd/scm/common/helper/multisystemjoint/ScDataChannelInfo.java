// Stand-in for the vendor module's joint channel information: the integration link and data source of the other ERP.
package kd.scm.common.helper.multisystemjoint;

public class ScDataChannelInfo {
    private final String iscLinkNumber;
    private final String iscDataSourceNumber;

    public ScDataChannelInfo(String iscLinkNumber, String iscDataSourceNumber) {
        this.iscLinkNumber = iscLinkNumber;
        this.iscDataSourceNumber = iscDataSourceNumber;
    }

    public String getIscLinkNumber() {
        return iscLinkNumber;
    }

    public String getIscDataSourceNumber() {
        return iscDataSourceNumber;
    }
}
