/*
 * Asks the pbd business service to match a logistics tracking number to a logistics supplier id
 * and returns that id. Any failure is rethrown as a new KDException whose message starts with a
 * localized notice that automatic matching is unavailable and the carrier must be entered by hand.
 */
package kd.scm.scp.business;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.scm.common.store.SRMStoreExceptionTraceHelper;

public final class ScpLogSupplierHelper {

    private static Log log = LogFactory.getLog(ScpLogSupplierHelper.class);

    public static Long assembleLogisticsSupplierInfo(String LogisticsNum) {
        Long LogisticsSupplierId = null;
        StringBuilder errorMessage = new StringBuilder(ResManager.loadKDString("物流单号智能匹配暂不可用，您只能手工录入物流公司。", "ScpLogSupplierHelper_0", "scm-scp-business"));

        try {
            LogisticsSupplierId = (Long) DispatchServiceHelper.invokeBizService("scm", "pbd", "IPbdLogisticsSupplierInfoService","matchFullLogisticsSupplierId",new Object[]{LogisticsNum});
            return LogisticsSupplierId;
        } catch (KDException exception) {
            String exceptionMessage = exception.getMessage();
            if (exceptionMessage != null) {
                errorMessage.append("\n\t").append(exceptionMessage);
            }
            // The service's own message, when it has one, goes on a new tabbed line after the
            // notice. Other runtime errors are first recorded through saveWarnData and carry only
            // the notice.
            throw new KDException(new ErrorCode("exception", errorMessage.toString()), new Object[]{errorMessage});
        } catch (RuntimeException runtimeException) {
            SRMStoreExceptionTraceHelper.saveWarnData(runtimeException);
            throw new KDException(new ErrorCode("exception", errorMessage.toString()), new Object[]{errorMessage});
        }
    }
}
