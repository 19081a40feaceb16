package kd.scm.scp.mservice;

import java.util.Map;

/**
 * 销售出库单自动收货微服务（服务名 IPurSalOutStockToReceive，云 scm，应用 scp）
 * <p>
 * Both methods take one parameter map and answer a result map with "succed" (Boolean) and
 * "message" (String). The data-handle and joint plug-ins call them by service name.
 */
public interface IPurSalOutStockToReceive {

    /**
     * 采购订单下推入库单或领用单，并回写出库单分录的自动生成单据编号
     *
     * @param paramMap sourceEntity, targetEntity, pushOrderData (order id to order entry ids),
     *                 salOutInfoMap or rowSalOutInfoMap, salOutEntryIds, optional needWriteBillNo
     * @return succed, message
     */
    Map<String, Object> salOutStockToReceive(Map<String, Object> paramMap);

    /**
     * 删除自动生成的收货单，并清空出库单分录上的收货单号
     *
     * @param paramMap imReceiveBillIds (receipt bill ids), imReceiveBillNo (receipt bill numbers)
     * @return succed, message
     */
    Map<String, Object> salOutStockDeleteReceive(Map<String, Object> paramMap);
}
