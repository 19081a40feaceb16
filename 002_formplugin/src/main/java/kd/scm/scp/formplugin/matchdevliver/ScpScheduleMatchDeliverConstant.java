/*
 * Holds string keys for the screen that matches delivery schedules against purchase orders. Each
 * key is its constant's name in lower case, and the final class holds only static constants.
 */
package kd.scm.scp.formplugin.matchdevliver;

/**
 * 发货计划与采购订单匹配界面常量
 */
public final class ScpScheduleMatchDeliverConstant {

    /**
     * ORG, SUPPLIER and MATERIAL, with BASICUNIT and ENTRYRCVORG below, line up by name with the
     * five ids that DeliverScheduleMatchOrderInfo compares in equals.
     */
    public final static String ORG = "org";
    public final static String SUPPLIER = "supplier";
    public final static String MATERIAL = "material";
    public final static String MATERIALNAME = "materialname";

    public final static String BASICUNIT = "basicunit";
    public final static String UNIT = "unit";
    public final static String ENTRYRCVORG = "entryrcvorg";
    public final static String QTY = "qty";
    public final static String BASICQTY = "basicqty";
    public final static String AVAILABLEQTY = "availableqty";
    public final static String CURRENCYDELIVERBASICQTY="currencydeliverbasicqty";
    /**
     * The SCHEDULE keys name schedule bill and entry ids, and the ORDER keys further down name the
     * purchase order bill, entry, sequence and audit date.
     */
    public final static String SCHEDULEBILLID="schedulebillid";
    public final static String SCHEDULEENTRYID="scheduleentryid";
    public final static String WAREHOUSE="warehouse";
    public final static String DELIADDR="deliaddr";
    public final static String DELIVERYDATE="deliverydate";
    public final static String PROMISEDATE="promisedate";
    public final static String ESTIMATEDDELIVERYDATE="estimateddeliverydate";
    public final static String BILLNO="billno";
    public final static String PROMISEBASICQTY="promisebasicqty";
    public final static String PROMISEQTY="promiseqty";
    public final static String MATCHORDERBASICQTY="matchorderbasicqty";
    public final static String ORDERBILLNO="orderbillno";
    public final static String ORDERAUDITDATE="orderauditdate";
    public final static String ORDERSEQ="orderseq";
    public final static String ORDERBILLID="orderbillid";
    public final static String ORDERENTRYID="orderentryid";
    public final static String AVAILABLERECEIPTQTY="availablereceiptqty";
    public final static String AVAILABLEINSTOCKQTY="availableinstockqty";
    /**
     * These keys write the basic quantity as "baseqty" where the keys above use "basicqty". Keep
     * each spelling exactly, because any changed letter makes a different key.
     */
    public final static String RELATEOUTSTOCKBASEQTY="relateoutstockbaseqty";
    public final static String SUMOUTSTOCKBASEQTY="sumoutstockbaseqty";
    public final static String SUMRECEIPTBASEQTY="sumreceiptbaseqty";
    public final static String SUMINSTOCKBASEQTY="suminstockbaseqty";
    public final static String SUMREFUNDBASEQTY="sumrefundbaseqty";
}
