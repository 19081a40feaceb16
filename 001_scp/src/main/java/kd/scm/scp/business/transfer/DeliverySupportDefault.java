/*
 * Transfer-data support whose extension field mapping is exactly what ITransferDataSupport's
 * default assembleExtPro returns, with nothing added or changed.
 */
package kd.scm.scp.business.transfer;

import java.util.Map;

import kd.sdk.scm.common.extpoint.ITransferDataSupport;

/**
 * 使用接口默认的扩展字段映射
 */
public class DeliverySupportDefault implements ITransferDataSupport {
    public DeliverySupportDefault() {
    }

    @Override
    public Map<String, String> assembleExtPro() {
        return ITransferDataSupport.super.assembleExtPro();
    }


}
