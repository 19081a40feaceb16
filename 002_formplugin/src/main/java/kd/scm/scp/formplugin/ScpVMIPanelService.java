/*
 * Service facade for the VMI inventory panel. Most of its methods pass their arguments straight to
 * ScpVMIPanelServiceHelper and return that helper's result. Two methods carry their own logic:
 * setStatusColor sets a text color on the status cell of each grid row, and getDesQtyConv converts
 * a quantity from one unit of measure to another. The warehouse panel plugin first loads an
 * inventory collection, then runs the doDeal methods on that same collection, and calls
 * setStatusColor only after the grid rows exist.
 */
package kd.scm.scp.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.scm.scp.business.ScpVMIPanelServiceHelper;

public class ScpVMIPanelService {

    /**
     * 获取协同数据过滤条件
     * @return
     */
    public QFilter getInitCommonQfilter() {
        return ScpVMIPanelServiceHelper.getInitCommonQfilter();
    }

    /**
     * 
     * 设置状态文本显示文本颜色
     * @param view
     * @param keyName
     */
    public void setStatusColor(IFormView view, String keyName) {
        EntryGrid grid = view.getControl("entryentity");
        ArrayList<CellStyle> cellStyles = new ArrayList<>();
        IDataModel model = view.getModel();
        // One CellStyle is built for every entry row, so a row with no matching status still gets
        // a style entry without a fore color.
        int entryCount = model.getEntryRowCount("entryentity");
        for (int i = 0; i < entryCount; i++) {
            DynamicObject rowEntiry = model.getEntryRowEntity("entryentity", i);
            String nodeStatus = rowEntiry.getString("status");
            String foreColor = null;
            // Statuses A, B and C each get a fixed text color. Any other value, including null,
            // leaves the fore color unset.
            if (null != nodeStatus && nodeStatus.equals("A")) {
                foreColor = "#FB2324";
            }
            if (null != nodeStatus && nodeStatus.equals("B")) {
                foreColor = "#21A854";
            }
            if (null != nodeStatus && nodeStatus.equals("C")) {
                foreColor = "#FF991C";
            }

            CellStyle cs = new CellStyle();
            if (foreColor != null) {
                cs.setForeColor(foreColor);
            }
            cs.setRow(i);
            cs.setFieldKey(keyName);
            cellStyles.add(cs);
        }

        // The grid call is skipped when the entry has no rows.
        if (cellStyles != null && cellStyles.size() > 0) {
            grid.setCellStyle(cellStyles);
        }
    }

    /**
     * 初始化协同数据
     * @param qFilter qFilter
     * @param iswarehouse iswarehouse 是否为多仓库
     * @return DynamicObjectCollection
     */
    public DynamicObjectCollection initImInventory(QFilter qFilter, Boolean iswarehouse) {
        return ScpVMIPanelServiceHelper.initImInventory(qFilter, iswarehouse);
    }

    /**
     * 获取多仓库的协同数据
     * @param qFilter
     * @param iswarehouse
     * @param materialIdSet
     * @param orgs
     * @param commaterialQfilter
     * @return
     */
    public DynamicObjectCollection newinitImInventory(QFilter qFilter, boolean iswarehouse, Set<Long> materialIdSet, List<Long> orgs, QFilter commaterialQfilter) {
        return ScpVMIPanelServiceHelper.newinitImInventory(qFilter, iswarehouse, materialIdSet, orgs, commaterialQfilter);
    }

    /**
     * 初始化协同数据
     * @param qFilter qFilter
     * @param iswarehouse iswarehouse 是否为多仓库
     * @param materialIdSet
     * @param orgs
     * @param conmaterialQfilter
     * @return List<DynamicObject>
     */
    public List<DynamicObject> newInitImInventory(QFilter qFilter, Boolean iswarehouse, Set<Long> materialIdSet, List<Long> orgs, QFilter conmaterialQfilter) {
        DynamicObjectCollection dynamicObjects = this.newinitImInventory(qFilter, iswarehouse, materialIdSet, orgs, conmaterialQfilter);
        // The collection is copied into a plain ArrayList so that callers get a
        // List<DynamicObject>.
        return new ArrayList<>(dynamicObjects);
    }

    /**
     * 处理现存量状态
     * @param pur_iminventorys
     */
    public void doDealStatus(DynamicObjectCollection pur_iminventorys) {
        ScpVMIPanelServiceHelper.doDealStatus(pur_iminventorys);
    }

    /**
     * 处理多仓库的最小最大库存
     * @param pur_iminventorys
     * @param iswarehouse
     */
    public void doDealMinMaxQty(DynamicObjectCollection pur_iminventorys, boolean iswarehouse) {
        ScpVMIPanelServiceHelper.doDealMinMaxQty(pur_iminventorys, iswarehouse);
    }

    /**
     * 入库单在途量处理
     * @param pur_iminventorys
     * @param bizQFilter
     * @param org_material
     */
    public Set<Long> doDealInQty(DynamicObjectCollection pur_iminventorys, QFilter bizQFilter, String org_material) {
        return ScpVMIPanelServiceHelper.doDealInQty(pur_iminventorys, bizQFilter, org_material);
    }

    /**
     * 收货单在途量
     *
     * @param pur_iminventorys
     * @param bizQFilter
     * @param org_material
     */
    public Set<Long> doDealReqQty(DynamicObjectCollection pur_iminventorys, QFilter bizQFilter, String org_material) {
        return ScpVMIPanelServiceHelper.doDealReqQty(pur_iminventorys, bizQFilter, org_material);

    }

    /**
     * Converts srcQty for the given material from srcUnit into desUnit and returns the quantity in
     * desUnit.
     */
    public static BigDecimal getDesQtyConv(Long materialId, DynamicObject srcUnit, BigDecimal srcQty, DynamicObject desUnit) {
        BigDecimal desQty = BigDecimal.ZERO;
        // Any null argument gives zero instead of an exception.
        if (materialId == null || srcUnit == null || desUnit == null || srcQty == null) {
            return BigDecimal.ZERO;
        }
        // When the unit ids match, srcQty is returned as it is, with no rounding to the target
        // precision.
        if (srcUnit.getPkValue().equals(desUnit.getPkValue())) {
            desQty = srcQty;
        } else {
            DynamicObject muConv = BaseDataServiceHelper.getMUConv(materialId, (Long) srcUnit.getPkValue(), (Long) desUnit.getPkValue());
            // When there is no conversion record for the material and the two units, or its
            // denominator is zero, the result stays zero.
            if (muConv != null) {
                int numerator = muConv.getInt("numerator");
                int denominator = muConv.getInt("denominator");
                if (denominator != 0) {
                    int unitPrecision = desUnit.getInt("precision");
                    RoundingMode unitPrecisionType = RoundingMode.HALF_UP;
                    // The result is srcQty times numerator divided by denominator, rounded half-up
                    // to the target unit's precision. For example, 10 with a ratio of 1/12 and
                    // precision 2 gives 0.8333, which rounds to 0.83.
                    desQty = srcQty.multiply(new BigDecimal(numerator)).divide(new BigDecimal(denominator), unitPrecision, unitPrecisionType);
                }
            }
        }

        return desQty;
    }

    /**
     *  订单数量、待发货数量、待确认数量、预计可用量
     * @param pur_iminventorys
     * @param bizQFilter
     * @param org_material
     */
    public Set<Long> doDealOrderQty(DynamicObjectCollection pur_iminventorys, QFilter bizQFilter, String org_material) {
        return ScpVMIPanelServiceHelper.doDealOrderQty(pur_iminventorys, bizQFilter, org_material);
    }

    /**
     *  数量字段处理
     * @param pur_iminventorys
     */
    public void doDealQtyFiled(DynamicObjectCollection pur_iminventorys) {
        ScpVMIPanelServiceHelper.doDealQtyFiled(pur_iminventorys);
    }

}
