// Stand-in for the vendor module's invoice-cloud configuration: which cloud flavour is on (the script's "invcloudxh" parameter).
package kd.scm.common.invcloud;

import host.Session;

public class KingdeeInvoiceCloudConfig {
    public static boolean isEnableXhInvoiceCloud() {
        return Boolean.parseBoolean(String.valueOf(Session.params.get("invcloudxh")));
    }
}
