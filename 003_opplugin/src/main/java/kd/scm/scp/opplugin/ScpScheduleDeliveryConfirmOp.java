/*
 * Runs the supplier's confirmation of a delivery schedule, steered by the option variable
 * isOnlyValidator, which defaults to "false". In normal mode, before the transaction it marks each
 * material row as met or not by comparing the promised date and quantity with the delivery date
 * and quantity, and runs the confirmsendmsg operation on bills that have an unmet row. At the end
 * of the transaction it gathers the source order ids of all rows and runs agreeorder on scp_order
 * for them. When the variable is "true", the operation is cancelled as the transaction begins, so
 * it goes no further than validation.
 */
package kd.scm.scp.opplugin;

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
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.util.ExceptionUtil;

/**
 * 交付计划排程确认
 * <p>
 * 交货期承诺数量和日期都等于交货数量和日期时置为满足，否则发送确认消息；确认后来源订单自动确认。
 */
public final class ScpScheduleDeliveryConfirmOp extends AbstractOperationServicePlugIn {

    private static final Log log = LogFactory.getLog(ScpScheduleDeliveryConfirmOp.class);


    @Override
    public void initialize(InitOperationArgs args) {
        super.initialize(args);
        //设置当前业务应用为供应商协同平台
        this.getOption().setVariableValue("currbizappid", "scp");
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        super.onPreparePropertys(args);
        // Fields added here are loaded onto the data entities; the later events read these
        // materialentry fields and write ismeets back.
        List<String> fieldKeys = args.getFieldKeys();
        //交付计划行数据
        fieldKeys.add("qty");
        fieldKeys.add("basicqty");
        fieldKeys.add("deliverydate");
        //交货期承诺
        fieldKeys.add("promiseqty");
        fieldKeys.add("promisebasicqty");
        fieldKeys.add("promisedate");
        fieldKeys.add("promisestatus");

        fieldKeys.add("ismeets");

        //追溯单据
        fieldKeys.add("srcbillid");
        fieldKeys.add("srcentryid");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        super.beforeExecuteOperationTransaction(args);

        String isOnlyValidator = (String) this.getOption().getVariableValue("isOnlyValidator", "false");
        // Compared ignoring case; a value other than "true" or "false" skips both this work and
        // the cancellation in beginOperationTransaction.
        if("false".equalsIgnoreCase(isOnlyValidator)){
            Set<Object> needSendMsgIds = new HashSet<>(56);
            for (ExtendedDataEntity extendedDataEntity : args.getValidExtDataEntities()) {
                for (DynamicObject row : extendedDataEntity.getDataEntity().getDynamicObjectCollection("materialentry")) {
                    Date deliverydate = row.getDate("deliverydate");
                    // Dates are reduced to local dates in the JVM default zone, so a promise and a
                    // delivery on the same day at different times still match.
                    LocalDate deliveryLocalDate = deliverydate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
                    Date promisedate = row.getDate("promisedate");
                    LocalDate promiseLocalDate = promisedate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
                    BigDecimal promiseqty = row.getBigDecimal("promiseqty");
                    BigDecimal qty = row.getBigDecimal("qty");
                    //判断交货期承诺日期和数量是否等于交货日期和数量
                    if(deliveryLocalDate.compareTo(promiseLocalDate) == 0 && qty.compareTo(promiseqty) == 0){
                        //1.交货期承诺和交货一致，置上满足的勾
                        row.set("ismeets", Boolean.TRUE);
                    }else{
                        //2.交货期承诺和交货不一致
                        row.set("ismeets", Boolean.FALSE);
                        // Held in a set, so a bill with several mismatched rows is passed to the
                        // message operation only once.
                        needSendMsgIds.add(extendedDataEntity.getBillPkId());
                    }
                }
            }
            if(!needSendMsgIds.isEmpty()){
                try {
                    // The bills are loaded again by primary key and passed to a separate operation
                    // with a new option; any throwable is logged and the confirmation goes on.
                    OperationServiceHelper.executeOperate("confirmsendmsg", this.billEntityType.getName(), BusinessDataServiceHelper.load(needSendMsgIds.toArray(), this.billEntityType), OperateOption.create());
                } catch (Throwable throwable) {
                    //发送消息失败只记录日志，不影响确认
                    log.error(throwable);
                }

            }
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);

        String isOnlyValidator = (String) this.getOption().getVariableValue("isOnlyValidator", "false");
        if("true".equalsIgnoreCase(isOnlyValidator)){
            //仅校验时取消事务操作
            args.setCancelOperation(true);
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        super.endOperationTransaction(args);
        String isOnlyValidator = (String) this.getOption().getVariableValue("isOnlyValidator", "false");
        if("false".equalsIgnoreCase(isOnlyValidator)){
            //收集交付计划的来源订单id
            HashSet<Long> billIds = new HashSet<>(56);
            for (DynamicObject bill : args.getDataEntities()) {
                for (DynamicObject row : bill.getDynamicObjectCollection("materialentry")) {
                    String srcbillid = row.getString("srcbillid");
                    // Null or empty source ids are skipped, and the set merges rows that share an
                    // order, so each order is passed once.
                    if(srcbillid != null && !srcbillid.isEmpty()){
                        billIds.add(Long.parseLong(srcbillid));
                    }
                }
            }
            if(!billIds.isEmpty()){
                try {
                    //供应商确认交付计划过后，订单自动变为已确认
                    OperationResult agreeorder = OperationServiceHelper.executeOperate("agreeorder", "scp_order", billIds.toArray(), OperateOption.create());
                    // Logged only when the result is not a success and no order succeeded at all;
                    // a partial success writes nothing.
                    if (!agreeorder.isSuccess() && agreeorder.getSuccessPkIds().size() <= 0 && log.isInfoEnabled()) {
                        String errorTitle = agreeorder.getMessage() + "\r\n" + ExceptionUtil.getErrorInfoDetails(agreeorder.getAllErrorOrValidateInfo());
                        log.info(errorTitle);
                    }
                } catch (Exception exception) {
                    //确认订单失败时记录日志，不弹出提示
                    log.error(exception);
                    // The message is kept on this operation's result but hidden, so a failed order
                    // confirmation neither stops nor alerts the schedule confirmation.
                    getOperationResult().setMessage(exception.getMessage() != null ? exception.getMessage() : "exception");
                    getOperationResult().setShowMessage(false);
                }
            }

        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs args) {
        super.afterExecuteOperationTransaction(args);

        String isOnlyValidator = (String) this.getOption().getVariableValue("isOnlyValidator", "false");
        if("false".equals(isOnlyValidator)) {
            this.getOption().getVariableValue("bos_listselectedrowcollection", "");
        }
    }
}
