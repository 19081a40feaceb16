/*
 * Reads bill parameters through ParamUtil and never throws a RuntimeException: it records it as
 * warning data and returns false or an empty string.
 */
package kd.scm.scp.business;

import kd.scm.common.store.SRMStoreExceptionTraceHelper;
import kd.scm.common.util.ParamUtil;

/*
 *
 *        描述:单据相关参数公用模块类
 *
 */
public final class ScpBillParamHelper {

    /**
     * 获取单据参数
     */
    public static Boolean getBooleanBillParam(String entityNumber, String billKey) {
        Boolean result = false;
        try {
            // A null parameter becomes the text "null" and so false. Only "true", ignoring case,
            // gives true.
            result = Boolean.valueOf(String.valueOf(ParamUtil.getBillParam(entityNumber, billKey)));
        } catch (RuntimeException exception) {
            SRMStoreExceptionTraceHelper.saveWarnData(exception);
        }
        return result;
    }

    /**
     * 获取单据参数 - 字符串
     */
    public static String getStringBillParam(String entityNumber, String billKey) {
        String result = "";
        try {
            // If the parameter is null, toString throws a NullPointerException that is caught
            // here, so the method returns "".
            result = ParamUtil.getBillParam(entityNumber, billKey).toString();
        } catch (RuntimeException exception) {
            SRMStoreExceptionTraceHelper.saveWarnData(exception);
        }
        return result;
    }
}
