/*
 * Scheduled task that runs one pass of the automatic push from collaborative orders to sales
 * delivery documents, handing all work to AutoPushSalOutUtil and ignoring both the request context
 * and the parameter map.
 */
package kd.scm.scp.formplugin.task;

import java.text.MessageFormat;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.scm.common.util.AutoPushSalOutUtil;

public class ScpOrderToSalOutTask extends AbstractTask {

    private static final Log log = LogFactory.getLog(ScpOrderToSalOutTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // The start and end messages are built only when debug logging is on; {0} is filled with
        // this task's class.
        if (log.isDebugEnabled()) {
            log.info(MessageFormat.format(ResManager.loadKDString("{0}协同订单下推销售发货单任务启动开始。", "ScpOrderToSalOutTask_0", "scm-scp-formplugin"),
                    this.getClass()));
        }
        // Any unchecked exception thrown here leaves execute without the end message being logged.
        AutoPushSalOutUtil.autoPushToSalOut();
        if (log.isDebugEnabled()) {
            log.debug(MessageFormat.format(ResManager.loadKDString("{0}协同订单下推销售发货单任务启动结束。", "ScpOrderToSalOutTask_1", "scm-scp-formplugin"),
                    this.getClass()));
        }
    }
}
