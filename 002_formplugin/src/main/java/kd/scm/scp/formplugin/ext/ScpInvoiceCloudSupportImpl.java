package kd.scm.scp.formplugin.ext;

import kd.sdk.scm.scp.extpoint.IScpInvoiceCloudSupport;

/**
 * SCP 发票云扩展点实现
 */
public class ScpInvoiceCloudSupportImpl implements IScpInvoiceCloudSupport {
}
