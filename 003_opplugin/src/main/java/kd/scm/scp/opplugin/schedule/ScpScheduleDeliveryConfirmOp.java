/*
 * Confirms delivery schedules and follows up on the linked purchase orders and suppliers. The
 * option variable isOnlyValidator is read in every phase and switches between a full run and a
 * validation-only run, which is cancelled when the transaction begins. In a full run, the phase
 * before the transaction sets each entry row's ismeets flag by comparing the requested and
 * promised date and quantity. The end of the transaction then runs agreeorder on the source
 * orders. Afterwards, selected rows that do not meet the schedule get promise status D, and their
 * bills are sent confirmsendmsg.
 */
package kd.scm.scp.opplugin.schedule;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.InitOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.store.SRMStoreDataTraceHelper;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.scp.business.ScpDeliveryScheduleHelper;

/**
 * 交货计划确认插件
 *
 */
public final class ScpScheduleDeliveryConfirmOp extends AbstractOperationServicePlugIn {
    
    private static final Log log = LogFactory.getLog(ScpScheduleDeliveryConfirmOp.class);

    @Override
    public void initialize(InitOperationArgs e) {
        super.initialize(e);
        // Stores scp as currbizappid on the operation option, which all phases of this run share.
        getOption().setVariableValue("currbizappid", "scp");
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        // These are the fields the phases below read or write. ismeets is written before the
        // transaction and read after it.
        fieldKeys.add("qty");
        fieldKeys.add("basicqty");
        fieldKeys.add("deliverydate");
        fieldKeys.add("promiseqty");
        fieldKeys.add("promisebasicqty");
        fieldKeys.add("promisedate");
        fieldKeys.add("promisestatus");
        fieldKeys.add("ismeets");
        fieldKeys.add("srcbillid");
        fieldKeys.add("srcentryid");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        
        // A missing variable counts as false, so a plain confirm runs the full path.
        String isOnlyValidator = getOption().getVariableValue("isOnlyValidator", "false");
        if ("false".equalsIgnoreCase(isOnlyValidator)) {
            // 交货计划是否满足
            for (ExtendedDataEntity extendedDataEntity : e.getValidExtDataEntities()) {
                for (DynamicObject row : extendedDataEntity.getDataEntity().getDynamicObjectCollection("materialentry")) {
                    Date deliverydate = row.getDate("deliverydate");
                    Date promisedate  = row.getDate("promisedate");
                    BigDecimal promiseqty = row.getBigDecimal("promiseqty");
                    // Rows with no promise date, or with a promised quantity of zero or less, are
                    // skipped and keep their existing ismeets value.
                    if (promisedate != null && promiseqty.compareTo(BigDecimal.ZERO) > 0) {
                        // Both dates are cut to calendar days in the server's default time zone,
                        // so the same day at 08:00 and at 17:00 compares equal.
                        LocalDate deliveryLocalDate = deliverydate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
                        LocalDate promiseLocalDate  = promisedate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
                        BigDecimal qty = row.getBigDecimal("qty");
                        // compareTo ignores scale, so qty 10 and a promised 10.00 count as
                        // meeting. Date and quantity must both match for true.
                        if (deliveryLocalDate.compareTo(promiseLocalDate) == 0 && qty.compareTo(promiseqty) == 0) {
                            row.set("ismeets", Boolean.TRUE);
                        } else {
                            row.set("ismeets", Boolean.FALSE);
                        }
                    }
                }
            }
        }
    }
    
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        
        // 当用于操作校验时，事务开始时终止
        String isOnlyValidator = getOption().getVariableValue("isOnlyValidator", "false");
        if ("true".equalsIgnoreCase(isOnlyValidator)) {
            // Cancelling here stops a validation-only run as the transaction begins, so nothing is
            // saved, and the other phases skip their work on the same flag.
            e.setCancelOperation(true);
        }
    }
    
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        
        String srcbillid = "srcbillid";
        String isOnlyValidator = getOption().getVariableValue("isOnlyValidator", "false");
        if ("false".equalsIgnoreCase(isOnlyValidator)) {
            //关联采购订单审核
            HashSet<Long> billIds = new HashSet<Long>(56);
            // The ids go into a set, so several rows from the same order add its id only once.
            for (DynamicObject bill : e.getDataEntities()) {
                for (DynamicObject row : bill.getDynamicObjectCollection("materialentry")) {
                    String srcbillidVal = row.getString(srcbillid);
                    if (srcbillidVal == null || srcbillidVal.isEmpty()) {
                        continue;
                    }
                    // srcbillid must hold a numeric id, because any other text throws
                    // NumberFormatException out of this phase.
                    Long billId = Long.parseLong(srcbillidVal);
                    billIds.add(billId);
                }
            }
            if (!billIds.isEmpty()) {
                // All collected orders go into a single agreeorder call on scp_order.
                try {
                    // 执行自定义操作 agreeorder
                    OperationResult agreeorder = OperationServiceHelper.executeOperate("agreeorder", "scp_order",
                            billIds.toArray(), OperateOption.create());
                    // A failure is logged only when no order succeeded at all and info logging is
                    // on, so a partial success writes nothing.
                    if (!agreeorder.isSuccess() && agreeorder.getSuccessPkIds().size() <= 0 && log.isInfoEnabled()) {
                        String errorTitle = agreeorder.getMessage() + "\r\n" + ExceptionUtil.getErrorInfoDetails(agreeorder.getAllErrorOrValidateInfo());
                        log.info(errorTitle);
                    }
                } catch (Exception exception) {
                    log.error(exception);
                    // The exception is caught so that it does not end this phase. Its message, or
                    // the text 'exception' when it has none, is set on this operation's result
                    // without being shown.
                    getOperationResult().setMessage(exception.getMessage() != null ? exception.getMessage() : "exception");
                    getOperationResult().setShowMessage(false);
                }
            }
        }
    }
    
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        
        String isOnlyValidator = getOption().getVariableValue("isOnlyValidator", "false");
        // Runs only when the flag is exactly 'false', which includes the missing-variable default.
        if ("false".equals(isOnlyValidator)) {
            String listselectedrowcollection = getOption().getVariableValue("bos_listselectedrowcollection", "");
            // The row ids come from the list selection passed in the option.
            Set<Long> selectRowIds = ScpDeliveryScheduleHelper.assembleSelectRowIds(listselectedrowcollection);
            
            // 不满足的行，确认状态置为D，并记录需要发送消息的单据
            Set<Object> needSendMsgIds = new HashSet<>(56);
            DynamicObject[] dynamicObjects = e.getDataEntities();
            for(DynamicObject bill : dynamicObjects) {
                for (DynamicObject row : bill.getDynamicObjectCollection("materialentry")) {
                    // A selected row that does not meet the schedule is set to status D, and its bill
                    // is queued for one message.
                    if (row.getBoolean("ismeets") || !selectRowIds.contains(row.getLong("id"))) {
                        continue;
                    }
                    row.set("promisestatus", "D");
                    // Bill ids go into a set, so a bill with several such rows is sent one
                    // message.
                    needSendMsgIds.add(bill.get("id"));
                }
            }
            // All bills of the operation are passed here, whether or not a row was changed above.
            SRMStoreDataTraceHelper.updateStoreData(dynamicObjects);
            if (!needSendMsgIds.isEmpty()) {
                // confirmsendmsg runs once on pur_deliveryschedule for all collected bills.
                try {
                    // 自定义操作 confirmsendmsg
                    OperationServiceHelper.executeOperate("confirmsendmsg", "pur_deliveryschedule", 
                            needSendMsgIds.toArray(), OperateOption.create());
                } catch (Throwable throwable) {
                    // Any failure is only logged, so the confirmation result is not affected.
                    log.error(throwable);
                }
            }
        }
    }
}
