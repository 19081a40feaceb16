/*
 * Supplies the extension-field mapping used when stock bills are generated automatically.
 */
package kd.scm.scp.business.transfer;

import java.util.Map;

import kd.sdk.scm.scp.extpoint.IAutoStockSupport;

/**
 * 自动生成库存单据使用接口默认的扩展字段映射
 */
public class AutoStockSupportDefault implements IAutoStockSupport {
    public AutoStockSupportDefault() {
    }

    @Override
    public Map<String, String> assembleExtPro() {
        // Delegates to the interface's default method, so the mapping is exactly the default one.
        return IAutoStockSupport.super.assembleExtPro();
    }
}
