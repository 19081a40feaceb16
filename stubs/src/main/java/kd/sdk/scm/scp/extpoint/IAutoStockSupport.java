// Stand-in for the vendor SDK's extension point for auto-created stock bills.
package kd.sdk.scm.scp.extpoint;

import kd.sdk.scm.common.extpoint.ITransferDataSupport;

public interface IAutoStockSupport extends ITransferDataSupport {
}
