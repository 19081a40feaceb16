/*
 * Builds and annotates the rows of a vendor-managed-inventory panel. Stock records from
 * pur_iminventory are merged per material and receiving org, and optionally per warehouse. The
 * rows are then filled in place with min/max levels from inventory-level plans, a shortage,
 * pending replenishment requests, orders and shipments, and a status. A caller builds the base
 * filter with getInitCommonQfilter, loads rows with initImInventory or newinitImInventory, and
 * must run doDealMinMaxQty before doDealQtyFiled and doDealStatus, because those two read minqty
 * and maxqty. Each doDeal*Qty method queries one document type over the last twelve months, sums
 * remaining base quantities per "org_material" key, converts them into each row's unit with
 * getDesQtyConv, and returns the contributing bill ids.
 */
package kd.scm.scp.business;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Collector;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.DateType;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.DynamicObjectUtil;

/**
 * Holds no instance state: every member is static and works only on the collections and filters
 * passed in.
 */
public final class ScpVMIPanelServiceHelper {

	/**
	 * Used only by doDealStatus to log its start and end.
	 */
	private static final Log log = LogFactory.getLog(ScpVMIPanelServiceHelper.class.getName());
	/**
	 * Keys for summing qty after the union in step 11 of newinitImInventory; the warehouse variant
	 * keeps per-warehouse rows apart.
	 */
	private static final String[] GROUPBYFIELDS_WAREHOUSE = new String[] { "supplier", "material",
			"recorg", "unit", "warehouse", "materialgroup" };
	private static final String[] GROUPBYFIELDS_NOWAREHOUSE = new String[] { "supplier", "material",
			"recorg", "unit", "materialgroup" };
	/**
	 * Same keys plus updatetime, used in step 14 to merge rows again after unit conversion without
	 * losing the joined update time.
	 */
	private static final String[] GROUPBYTIME_NOWAREHOUSE = new String[] { "supplier", "material", "recorg",
			"unit", "materialgroup", "updatetime" };
	private static final String[] GROUPBYTIME_WAREHOUSE = new String[] { "supplier", "material", "recorg",
			"unit", "warehouse", "materialgroup", "updatetime" };

	/**
	 * 
	 * @return
	 *         数据权限过滤生成器
	 */
	public static QFilter getInitCommonQfilter() {
		// The filter keeps suppliers whose business partner is among the current user's partners,
		// and narrows recorg to the orgs the user may access for the scp_vmipanel app and the
		// given permission item.
		RequestContext rc = RequestContext.get();
		Set<Long> idSet = BizPartnerUtil.getBizPartnerIds();

		HasPermOrgResult permission = PermissionServiceHelper.getAllPermOrgs(rc.getCurrUserId(),
				OrgViewTypeEnum.IS_ORGUNIT.getViewType(), false, null, "scp_vmipanel",
				"47150e89000000ac");

		QFilter invqFilter = new QFilter("supplier.bizpartner", "in", idSet);
		// When the user has permission on all orgs, no org clause is added, so every recorg
		// passes.
		if (!permission.hasAllOrgPerm()) {
			invqFilter.and(new QFilter("recorg", "in", permission.getHasPermOrgs()));
		}
		return invqFilter;

	}

	/**
	 * 
	 * 初始化数据，将物料、库存组织、是否分仓
	 * 组织，当有重复物料时需要整合数据=>qty累加。
	 * 
	 * @return 过滤条件内的数据。
	 */
	public static DynamicObjectCollection initImInventory(QFilter qFilter, Boolean iswarehouse) {
		// 选择需要取的字段（拼接字符串）名称
		String selectfields = DynamicObjectUtil.getSelectfields("pur_iminventory", false);
		// Besides the entity's own fields, unit.precision is selected because doDealReqQty,
		// doDealOrderQty and doDealInQty read it as the target scale when converting quantities
		// into the row's unit.
		DynamicObjectCollection pur_iminventorys = QueryServiceHelper.query("pur_iminventory",
				selectfields + ",unit.precision,id", qFilter.toArray());
		Map<String, DynamicObject> groupData = new HashMap<>(1024);
		for (DynamicObject dyn : pur_iminventorys) {
			// 物料
			Long material = dyn.getLong("material.id");
			// 库存组织。
			Long recorg = dyn.getLong("recorg.id");
			// 仓库
			Long warehouse = dyn.getLong("warehouse.id");

			StringBuilder strBuffer = new StringBuilder();

			// The merge key is material_recorg, extended with the warehouse only when iswarehouse
			// is set; for material 10, org 20 and no warehouse it becomes "10_20_0".
			strBuffer.append(material).append("_").append(recorg);

			if (iswarehouse) {
				if (null != warehouse) {
					strBuffer.append("_").append(warehouse);
				} else {
					strBuffer.append("_").append(0);
				}
			}
			String keyStr = strBuffer.toString();
			// On a repeated key, the current row takes the running total and replaces the stored
			// row, so the last row carries the sum and its other columns; quantities 5, 3 and 2
			// leave one row with qty 10.
			if (groupData.containsKey(keyStr)) {
				BigDecimal newQty = dyn.getBigDecimal("qty").add(groupData.get(keyStr).getBigDecimal("qty"));
				dyn.set("qty", newQty);
				groupData.put(keyStr, dyn);
			} else {
				groupData.put(keyStr, dyn);
			}
		}
		// Output order follows HashMap iteration, not the query order.
		DynamicObjectCollection newImInv = new DynamicObjectCollection();
		for (Map.Entry<String, DynamicObject> map : groupData.entrySet()) {
			newImInv.add(map.getValue());
		}
		return newImInv;
	}

	/**
	 * 初始化数据，将物料、库存组织、是否分仓
	 * 组织，当有重复物料时需要整合数据=>qty累加。
	 * 
	 * @return 过滤条件内的数据。
	 */
	public static DynamicObjectCollection newinitImInventory(QFilter qFilter, Boolean iswarehouse,
			Set<Long> materialIdSet, List<Long> orgs, QFilter conmaterialQfilter) {
		// 数据按 供应商、物料、组织、仓库（非必填字段）、组织
		// 1.通过汇总取得供应商、物料、组物、库存、组织（是否按仓库汇总）
		DataSet part1DataSet = getImInventoryGroupDataSet(qFilter, iswarehouse);
		// The copy is iterated to gather material ids, so part1DataSet itself stays unread for the
		// union in step 10.
		DataSet copypart1DataSet = part1DataSet.copy();
		// baseunitMap maps material id to its base unit. unitOrgMap maps "material_createorg" to
		// the inventory unit. Step 13 tries unitOrgMap first.
		HashMap<Long, Long> baseunitMap = new HashMap<Long, Long>();
		HashMap<String, Long> unitOrgMap = new HashMap<String, Long>();
		// 存放所有单位ID
		HashSet<Long> invunitSet = new HashSet<Long>();

		// 2.通过供应商约定交货周期取得供应商、物料、组织
		QFilter materialFilter = new QFilter("entryentity.material", "in", materialIdSet);
		// Agreed materials are limited both to materialIdSet and to the caller's extra conditions.
		materialFilter.and(conmaterialQfilter);
		DataSet conmaterialSet = QueryServiceHelper.queryDataSet("ScpVMIPanelService", "pur_conmatreial",
				"supplier,entryentity.material material,entryentity.material.name",
				materialFilter.toArray(), null);
		// 获取所有的物料id
		HashSet<Long> allMaterialIdSet = new HashSet<Long>(materialIdSet);
		// Unit lookups cover the passed materials plus every material that already has stock rows.
		for (Row row : copypart1DataSet) {
			allMaterialIdSet.add(row.getLong("material"));
		}

		// 3.取物料的材料单位
		QFilter filter1 = new QFilter("masterid", "in", allMaterialIdSet);
		// filter1 is reused for bd_material in step 4, so both unit queries see the same material
		// and status conditions.
		filter1.and(new QFilter("status", "=", "C"));
		DataSet unitDataSet = QueryServiceHelper.queryDataSet("ScpVMIPanelService",
				"bd_materialinventoryinfo", "masterid,inventoryunit unit,createorg", filter1.toArray(),
				null);

		DataSet unitCopyDataset = unitDataSet.copy();
		for (Row row : unitCopyDataset) {
			Long masterid = row.getLong("masterid");
			Long unit = row.getLong("unit");
			Long createorg = row.getLong("createorg");
			String materialOrg = masterid + "_" + createorg;
			// A null or zero inventory unit is not recorded, so step 13 falls back to the
			// material's base unit.
			if (unit != null && unit != 0) {
				unitOrgMap.put(materialOrg, unit);
				invunitSet.add(unit);
			}
		}
		// 4.如果该物料根据上一步取不到，取物料表的基本单位
		DataSet baseunitDataSet = QueryServiceHelper.queryDataSet("ScpVMIPanelService", "bd_material",
				"id,baseunit", filter1.toArray(), null);
		// Every base unit is also added to invunitSet so the target-unit object can be loaded for
		// either source of the target unit.
		for (Row row : baseunitDataSet) {
			Long materialid = row.getLong("id");
			baseunitMap.put(materialid, row.getLong("baseunit"));
			invunitSet.add(row.getLong("baseunit"));
		}
		// One cached load of all candidate target units; step 13 passes the chosen unit's object
		// to CommonUtil.getDesQtyConv.
		Map<Object, DynamicObject> multimeasureunitMap = BusinessDataServiceHelper
				.loadFromCache(invunitSet.toArray(), "bd_measureunits");

		// 5.取物料的所属物料组
		QFilter materialGroupFilter = new QFilter("material.id", "in", materialIdSet);
		// Only materials in materialIdSet are looked up, which matches the agreed materials from
		// step 2 that this group is joined to.
		DataSet materialGroupDataSet = QueryServiceHelper.queryDataSet("ScpVMIPanelService",
				"bd_materialgroupdetail", "group materialgroup,material", materialGroupFilter.toArray(),
				null);

		// 6.2、3 关联 ，得到 供应商 物料 单位（材料单位） 则供应商、物料、单位（材料单位）

		JoinDataSet joinUnitSet = conmaterialSet.join(unitDataSet, JoinType.LEFT);
		joinUnitSet.on("material", "masterid");
		joinUnitSet.select(new String[] { "supplier", "material", "unit" });
		DataSet unitDataset = joinUnitSet.finish();
		// 7.5 关联，得到供应商、物料、物料组、单位（材料单位）
		JoinDataSet joiMaterialGroupSet = unitDataset.join(materialGroupDataSet, JoinType.LEFT);
		joiMaterialGroupSet.on("material", "material");
		// "0 as qty" makes these placeholder rows, so agreed materials still reach the panel when
		// they have no stock at all.
		joiMaterialGroupSet.select(new String[] { "supplier", "material", "materialgroup", "unit",
				"0 as qty" });
		DataSet groupUnitDataSet = joiMaterialGroupSet.finish();

		// 8. 从最小/最大库存中取得库存组织/仓库/物料/数量
		QFilter invlevelFilter = buildInvlevelQFilter(materialIdSet, orgs, iswarehouse);
		DataSet invlevelSet = QueryServiceHelper.queryDataSet("ScpVMIPanelService", "msplan_invlevel",
				"entryentity.bos_org recorg,entryentity.bd_warehouse warehouse,entryentity.bd_material bdmaterial,entryentity.min min,entryentity.max max",
				invlevelFilter.toArray(), null);
		// groupBy with no aggregate just yields the distinct material, org (and warehouse)
		// combinations that have an inventory level.
		GroupbyDataSet groupbyDataSet = null;
		if (iswarehouse) {
			groupbyDataSet = invlevelSet != null
					? invlevelSet.groupBy(new String[] { "bdmaterial", "recorg", "warehouse" })
					: null;
		} else {
			groupbyDataSet = invlevelSet != null ? invlevelSet.groupBy(new String[] { "bdmaterial", "recorg" })
					: null;
		}
		DataSet part2DataSet = null;

		// 9. 2，条件key关联得到 组织/供应商/物料/物料组/单位（材料单位）/库存数量（是否按仓库组织）/仓库
		if (groupbyDataSet != null) {
			DataSet sumDataSet = groupbyDataSet.finish();

			// The inner join keeps an agreed material only for the orgs (and warehouses) where an
			// inventory level exists, each as a zero-qty row carrying that recorg.
			JoinDataSet joinDataSet = groupUnitDataSet.join(sumDataSet, JoinType.INNER);
			joinDataSet.on("material", "bdmaterial");
			JoinDataSet resultSet;
			if (iswarehouse) {
				resultSet = joinDataSet
						.select(new String[] { "supplier", "material", "materialgroup", "recorg", "qty",
								"unit", "warehouse" });
			} else {
				resultSet = joinDataSet.select(new String[] { "supplier", "material", "materialgroup",
						"recorg", "qty", "unit" });
			}
			part2DataSet = resultSet.finish();
		}

		// 10. union合并
		DataSet unionData = getUnionData(part1DataSet, part2DataSet);

		// 11. 按（是否按仓库组织）汇总union
		String[] groupBy = null;
		if (!iswarehouse) {
			groupBy = GROUPBYFIELDS_NOWAREHOUSE;
		} else {
			groupBy = GROUPBYFIELDS_WAREHOUSE;
		}
		// null is returned only when both parts are null.
		if (unionData == null) {
			return null;
		}
		// Summing per key folds placeholders into real stock: stock 7 plus placeholder 0 for the
		// same key gives 7, while a placeholder alone stays 0.
		GroupbyDataSet unionGroupBySet = unionData.groupBy(groupBy);
		unionGroupBySet.sum("qty");
		DataSet finalUnionSet = unionGroupBySet.finish();
		String[] orderBy = new String[] { "material", "recorg" };
		DataSet finalSet = finalUnionSet.orderBy(orderBy);

		// 12. 关联，从即时库存中取供应商/物料/组织的最新更新时间
		DataSet updateTimeSet = getUpdateTimeSet(qFilter);
		JoinDataSet joinUpadateTimeSet = finalSet.join(updateTimeSet, JoinType.LEFT);
		joinUpadateTimeSet.on("supplier", "supplier");
		joinUpadateTimeSet.on("material", "material");
		joinUpadateTimeSet.on("recorg", "recorg");
		if (!iswarehouse) {
			joinUpadateTimeSet.select(new String[] { "supplier", "material", "recorg", "unit",
					"materialgroup", "qty", "updatetime" });
		} else {
			joinUpadateTimeSet.select(new String[] { "supplier", "material", "recorg", "unit", "warehouse",
					"materialgroup", "qty", "updatetime" });
		}
		DataSet finish = joinUpadateTimeSet.finish();

		// 13.统一不同单位数量为材料单位数量（目标单位的取值：先取物料库存信息表上的材料单位，如果为空，取物料表的基本单位）
		DataSet sameunitDataset = finish.reduceGroup(new ReduceGroupFunctionWithCollector() {
			@Override
			public void reduce(Iterator<Row> iter, Collector collector) {
				Object[] resultRow = null;
				while (iter.hasNext()) {
					Row row = iter.next();
					Long material = row.getLong("material");
					Long recorg = row.getLong("recorg");
					String materialAndOrg = material + "_" + recorg;
					Long desUnit;
					if (unitOrgMap.containsKey(materialAndOrg)) {
						desUnit = unitOrgMap.get(materialAndOrg);
					} else {
						desUnit = baseunitMap.get(material);
					}

					BigDecimal desQty = CommonUtil.getDesQtyConv(material, row.getLong("unit"),
							row.getBigDecimal("qty"), multimeasureunitMap.get(desUnit));
					if (!iswarehouse) {
						resultRow = new Object[] { row.get("supplier"), row.get("material"),
								row.get("recorg"), desUnit, row.get("materialgroup"), desQty,
								row.get("updatetime") };
					} else {
						resultRow = new Object[] { row.get("supplier"), row.get("material"),
								row.get("recorg"), desUnit, row.get("warehouse"), row.get("materialgroup"),
								desQty, row.get("updatetime") };
					}
					collector.collect(resultRow);
				}

			}

			@Override
			public RowMeta getResultRowMeta() {
				// The column order here must match the resultRow arrays built in reduce, with and
				// without the warehouse column.
				if (!iswarehouse) {
					return new RowMeta(new String[] { "supplier", "material", "recorg", "unit",
							"materialgroup", "qty", "updatetime" }, new DataType[] { DataType.LongType,
									DateType.LongType, DateType.LongType, DateType.LongType,
									DateType.LongType, DataType.BigDecimalType, DateType.DateType });
				} else {
					return new RowMeta(new String[] { "supplier", "material", "recorg", "unit", "warehouse",
							"materialgroup", "qty", "updatetime" }, new DataType[] { DataType.LongType,
									DateType.LongType, DateType.LongType, DateType.LongType,
									DateType.LongType, DateType.LongType, DataType.BigDecimalType,
									DateType.DateType });
				}
			}
		});

		// 14.然后按照（供应商 物料 采购组织 物料组 最大更新时间 是否按仓库汇总）分组，汇总 累加数量
		if (!iswarehouse) {
			GroupbyDataSet groupbyWarehouseDataSet = sameunitDataset.groupBy(GROUPBYTIME_NOWAREHOUSE);
			DataSet sumqtyDataSet = groupbyWarehouseDataSet.sum("qty").finish();
			return buildResultData(iswarehouse, sumqtyDataSet);
		} else {
			GroupbyDataSet groupbyWarehouseDataSet = sameunitDataset.groupBy(GROUPBYTIME_WAREHOUSE);
			DataSet sumqtyDataSet = groupbyWarehouseDataSet.sum("qty").finish();
			return buildResultData(iswarehouse, sumqtyDataSet);
		}
	}

	// 拼装返回客户端数据
	private static DynamicObjectCollection buildResultData(Boolean iswarehouse, DataSet finish) {
		DynamicObjectCollection dynamicObjects = new DynamicObjectCollection();
		// A first pass over a copy gathers ids per base-data type, so each type is loaded with a
		// single loadFromCache call. The second pass over finish builds the rows.
		DataSet copyCache = finish.copy();
		Collection<Long> materialIds = new HashSet<>(64);
		Collection<Long> warehouseIds = new HashSet<>(64);
		Collection<Long> supplierIds = new HashSet<>(64);
		Collection<Long> recorgIds = new HashSet<>(64);
		Collection<Long> unitIds = new HashSet<>(64);
		Collection<Long> materialgroupIds = new HashSet<>(64);
		while (copyCache.hasNext()) {
			Row row = copyCache.next();
			materialIds.add(row.getLong("material"));
			if (iswarehouse) {
				warehouseIds.add(row.getLong("warehouse"));
			}
			supplierIds.add(row.getLong("supplier"));
			recorgIds.add(row.getLong("recorg"));
			unitIds.add(row.getLong("unit"));
			materialgroupIds.add(row.getLong("materialgroup"));
		}
		// Null ids, such as those left by unmatched left joins, are removed before loading.
		materialIds.remove(null);
		warehouseIds.remove(null);
		supplierIds.remove(null);
		recorgIds.remove(null);
		unitIds.remove(null);
		materialgroupIds.remove(null);
		Map<Object, DynamicObject> materialCacheMap = BusinessDataServiceHelper
				.loadFromCache(materialIds.toArray(), "bd_material");
		Map<Object, DynamicObject> warehouseCacheMap = BusinessDataServiceHelper
				.loadFromCache(warehouseIds.toArray(), "bd_warehouse");
		Map<Object, DynamicObject> supplierCacheMap = BusinessDataServiceHelper
				.loadFromCache(supplierIds.toArray(), "bd_supplier");
		Map<Object, DynamicObject> orgCacheMap = BusinessDataServiceHelper.loadFromCache(recorgIds.toArray(),
				"bos_org");
		Map<Object, DynamicObject> measureunitsCacheMap = BusinessDataServiceHelper
				.loadFromCache(unitIds.toArray(), "bd_measureunits");
		Map<Object, DynamicObject> materialgroupCacheMap = BusinessDataServiceHelper
				.loadFromCache(materialgroupIds.toArray(), "bd_materialgroup");
		for (Row row : finish) {
			// Each output row is a new pur_iminventory object holding loaded base-data objects
			// instead of ids, so callers can read fields like material.id from it.
			DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("pur_iminventory");
			dynamicObject.set("material", materialCacheMap.get(row.get("material")));
			if (iswarehouse) {
				dynamicObject.set("warehouse", warehouseCacheMap.get(row.get("warehouse")));
			}
			dynamicObject.set("supplier", supplierCacheMap.get(row.get("supplier")));
			dynamicObject.set("recorg", orgCacheMap.get(row.get("recorg")));
			dynamicObject.set("unit", measureunitsCacheMap.get(row.get("unit")));
			dynamicObject.set("materialgroup", materialgroupCacheMap.get(row.get("materialgroup")));
			dynamicObject.set("qty", row.get("qty"));
			dynamicObject.set("updatetime", row.get("updatetime"));
			dynamicObjects.add(dynamicObject);
		}

		return dynamicObjects;

	}

	/**
	 * Returns whichever part exists, and null only when both are null.
	 */
	private static DataSet getUnionData(DataSet part1DataSet, DataSet part2DataSet) {
		if (part1DataSet == null && part2DataSet == null) {
			return null;
		}
		if (part1DataSet != null) {
			return part1DataSet.union(part2DataSet);
		}
		return part2DataSet.union(part1DataSet);
	}

	private static DataSet getUpdateTimeSet(QFilter qFilter) {
		String selectfields = "supplier,material,recorg,updatetime";
		DataSet dataSet = QueryServiceHelper.queryDataSet("ScpVMIPanelService", "pur_iminventory",
				selectfields, qFilter.toArray(), "updatetime desc");
		// Only the first row of each supplier/material/recorg group is kept. Because the query is
		// sorted by updatetime descending, that row is taken as the latest update time.
		GroupbyDataSet groupbyDataSet = dataSet.groupBy(new String[] { "supplier", "material", "recorg" });
		return groupbyDataSet.reduceGroup(new ReduceGroupFunctionWithCollector() {

			@Override
			public void reduce(Iterator<Row> iter, Collector collector) {
				Object[] resultRow = null;
				int i = 0;
				while (iter.hasNext()) {
					Row row = iter.next();
					if (i == 0) {
						resultRow = new Object[] { row.get("supplier"), row.get("material"),
								row.get("recorg"), row.get("updatetime") };
					}
					i++;
				}
				collector.collect(resultRow);
			}

			@Override
			public RowMeta getResultRowMeta() {
				return new RowMeta(new String[] { "supplier", "material", "recorg", "updatetime" },
						new DataType[] { DataType.LongType, DateType.LongType, DateType.LongType,
								DateType.DateType });
			}

		});
	}

	private static QFilter buildInvlevelQFilter(Set<Long> materialIdSet, List<Long> hasPermOrgs,
			Boolean iswarehouse) {
		// Only inventory-level plans with status C and enable 1 are read, limited to the given
		// materials and orgs.
		QFilter statusFiler = new QFilter("status", "=", "C");
		QFilter enableFiler = new QFilter("enable", "=", "1");
		statusFiler.and(enableFiler);
		QFilter materialIdFilter = new QFilter("entryentity.bd_material", "in", materialIdSet);
		QFilter orgFilter = new QFilter("entryentity.bos_org", "in", hasPermOrgs);
		if (iswarehouse) {
			// In warehouse mode, only plan entries naming a warehouse are kept, so step 9 joins on
			// real warehouse ids.
			QFilter warehouseFilter = new QFilter("entryentity.bd_warehouse", "!=", 0);
			return statusFiler.and(materialIdFilter).and(orgFilter).and(warehouseFilter);

		} else {
			return statusFiler.and(materialIdFilter).and(orgFilter);
		}
	}

	/**
	 * Returns the raw stock rows; grouping happens after the union in newinitImInventory.
	 */
	private static DataSet getImInventoryGroupDataSet(QFilter qFilter, Boolean iswarehouse) {
		String selectfields;
		if (iswarehouse) {
			selectfields = "supplier,material,materialgroup,recorg,qty,unit,warehouse";
		} else {
			selectfields = "supplier,material,materialgroup,recorg,qty,unit";
		}
		DataSet dataSet = QueryServiceHelper.queryDataSet("ScpVMIPanelService", "pur_iminventory",
				selectfields, qFilter.toArray(), null);
		return dataSet;
	}

	/**
	 * 处理（最大库存）,关联/设置
	 * 
	 * @param pur_iminventorys
	 *            处理对象
	 * @param iswarehouse
	 *            是否分仓。
	 */
	public static void doDealMinMaxQty(DynamicObjectCollection pur_iminventorys, boolean iswarehouse) {
		// Zero ids are skipped so the plan and stock lookups only see set references.
		Set<Long> materialIdSet = new HashSet<>(1024);
		Set<Long> materialGroupIdSet = new HashSet<>(1024);
		Set<Long> orgIdSet = new HashSet<Long>(1024);
		DynamicObject iminv;
		for (int i = 0; i < pur_iminventorys.size(); i++) {
			iminv = pur_iminventorys.get(i);
			if (0L != iminv.getLong("material.id")) {
				materialIdSet.add(iminv.getLong("material.id"));
			}
			if (0L != iminv.getLong("materialgroup.id")) {
				materialGroupIdSet.add(iminv.getLong("materialgroup.id"));
			}
			if (0L != iminv.getLong("recorg.id")) {
				orgIdSet.add(iminv.getLong("recorg.id"));
			}
		}
		// 取check主组织范围内的所有物料下该物料所有的仓库组合
		Map<String, Set<String>> warehouseMap = getWarehouseMapByIminventory(materialIdSet, orgIdSet);
		// 库存策略 key:物料_组织_仓库_物料组 value:最小值_最大值
		Map<String, String> group_value = getMsplanInvlevelGroup(orgIdSet, materialIdSet, materialGroupIdSet);
		// 补货待处理数据
		setMinMaxQty(pur_iminventorys, group_value, warehouseMap, iswarehouse);

	}

	/**
	 * 根据优先级设置最大最小值
	 * 
	 * @param pur_iminventorys
	 *            待处理是数据
	 * @param group_value
	 *            安全库存策略节点
	 * @param warehouseMap
	 *            物料、组织在库存管理的所有仓库
	 * @param iswarehouse
	 *            是否按仓库范围
	 * 
	 */
	private static void setMinMaxQty(DynamicObjectCollection pur_iminventorys,
			Map<String, String> group_value, Map<String, Set<String>> warehouseMap, boolean iswarehouse) {
		// A missing reference becomes "0" so the lookup keys line up with the "0" placeholders
		// written by getMsplanInvlevelGroup.
		for (int i = 0; i < pur_iminventorys.size(); i++) {
			DynamicObject dyn = pur_iminventorys.get(i);
			// 物料
			DynamicObject material = dyn.getDynamicObject("material");
			// 物料组
			DynamicObject materialgroup = dyn.getDynamicObject("materialgroup");
			// 库存组织
			DynamicObject recorg = dyn.getDynamicObject("recorg");
			// 仓库
			DynamicObject warehouse = dyn.getDynamicObject("warehouse");

			String materialStr = material == null ? "0" : material.getString("id");
			String materialgroupStr = materialgroup == null ? "0" : materialgroup.getString("id");
			String recorgStr = recorg == null ? "0" : recorg.getString("id");
			String warehouseStr = warehouse == null ? "0" : warehouse.getString("id");

			if (iswarehouse) {

				// 库存是否按仓库范围
				// 1)	物料+库存组织+仓库
				StringBuilder strBuffer = new StringBuilder();
				// In warehouse mode, a plan for material, org and warehouse (group part "0") wins
				// first; for material 10, org 20, warehouse 30 the key is "10_20_30_0".
				strBuffer.append(materialStr).append("_").append(recorgStr).append("_").append(warehouseStr)
						.append("_").append("0");
				if (group_value.containsKey(strBuffer.toString())) {
					String min_max = group_value.get(strBuffer.toString());
					setImInventoryMinMax(dyn, min_max);
				}
				// 2)	仓库+物料组
				else {
					strBuffer.setLength(0);
					strBuffer.append("0").append("_").append(recorgStr).append("_").append(warehouseStr)
							.append("_").append(materialgroupStr);
					if (group_value.containsKey(strBuffer.toString())) {
						String min_max = group_value.get(strBuffer.toString());
						setImInventoryMinMax(dyn, min_max);
					}
				}
			} else {
				// 3)	物料+库存组织
				BigDecimal min = BigDecimal.ZERO;
				BigDecimal max = BigDecimal.ZERO;
				boolean flag = false;
				// Without warehouses, the min and max of every plan entry whose material and org
				// parts match are added up. Entries "10_20_30_0" with 5_50 and "10_20_31_0" with
				// 3_30 give min 8 and max 80.
				for (Map.Entry<String, String> entry : group_value.entrySet()) {
					String[] keyArr = entry.getKey().split("_");
					String[] min_max = entry.getValue().split("_");
					if (keyArr[0] != null && materialStr.equals(keyArr[0])) {
						if (keyArr[1] != null && recorgStr.equals(keyArr[1])) {
							min = min.add(new BigDecimal(min_max[0]));
							max = max.add(new BigDecimal(min_max[1]));
							flag = true;
						}
					}

				}
				String min_maxStr = min + "_" + max;
				// minqty and maxqty are always written here, as 0 and 0 when nothing matched, and
				// may be overwritten by the fallback below.
				setImInventoryMinMax(dyn, min_maxStr);
				// Fallback when no material-and-org plan matched: only plan entries whose
				// warehouse holds stock for this material, group and org are summed.
				if (!flag) {
					// 4)	物料+物料组+仓库
					StringBuilder strBuffer = new StringBuilder();
					BigDecimal min1 = BigDecimal.ZERO;
					BigDecimal max1 = BigDecimal.ZERO;
					for (Map.Entry<String, String> group : group_value.entrySet()) {
						String groupKey = group.getKey();
						strBuffer.setLength(0);
						strBuffer.append(materialStr).append("_").append(recorgStr);
						String[] min_maxArr = group.getValue().split("_");
						String[] groupArr = groupKey.split("_");
						// The set comes from getWarehouseMapByIminventory, keyed by
						// material_group_org.
						Set<String> warehouseSet = warehouseMap.get(
								materialStr + "_" + materialgroupStr + "_" + recorgStr);

						// 从库存中获取物料物料组下的仓库
						if (null != warehouseSet) {
							// 判断当前物料物料组下是否包含策略中的组织仓库
							if (warehouseSet.contains(groupArr[2])) {
								// 判断key是否为（物料+库存组织）的集合
								if (groupKey.contains(strBuffer.toString())) {
									min1 = min1.add(new BigDecimal(min_maxArr[0]));
									max1 = max1.add(new BigDecimal(min_maxArr[1]));

								} else if ("0".equals(groupArr[0]) && groupKey.contains(recorgStr)
										&& groupKey.contains(materialgroupStr)) {
									min1 = min1.add(new BigDecimal(min_maxArr[0]));
									max1 = max1.add(new BigDecimal(min_maxArr[1]));
								}
							}
						}
					}

					String min_maxStr1 = String.valueOf(min1) + "_" + String.valueOf(max1);
					setImInventoryMinMax(dyn, min_maxStr1);
				}
			}
		}
	}

	/**
	 * 设置最大最小域值
	 * 
	 * @param dyn
	 *            数据实体
	 * @param min_max
	 *            最大最小值结构 min_max
	 */
	private static void setImInventoryMinMax(DynamicObject dyn, String min_max) {
		// The input must be "min_max" with two decimal strings; BigDecimal.toString output,
		// including exponent forms such as "1E+3", parses back through new BigDecimal.
		String[] min_maxArr = min_max.split("_");
		BigDecimal min = new BigDecimal(min_maxArr[0]);
		BigDecimal max = new BigDecimal(min_maxArr[1]);
		dyn.set("minqty", min);
		dyn.set("maxqty", max);

	}

	/**
	 * 在安全库存策略表中获取数据，
	 * 
	 * @param orgIdSet
	 *            主组织
	 * @param materialIdSet
	 *            物料
	 * 
	 * @param materialGroupIdSet
	 *            物料组
	 * @return 策略表 以物料_组织_仓库_物料组为key,最小值最大值为value的
	 */
	private static Map<String, String> getMsplanInvlevelGroup(Set<Long> orgIdSet, Set<Long> materialIdSet,
			Set<Long> materialGroupIdSet) {
		// 取所有的可用的安全库存方案
		QFilter qFilter = new QFilter("status", "=", "C");
		// Only active plan dimensions with status C and enable 1 are read, and only their entries
		// whose association object is one of the four ids below, so each set built next holds only
		// those names.
		qFilter.and(new QFilter("enable", "=", "1"));

		Set<String> objectNum = new HashSet<>(1024);
		objectNum.add("bd_material");
		objectNum.add("bd_warehouse");
		objectNum.add("bos_org");
		objectNum.add("bd_materialgroup");
		qFilter.and(new QFilter("entryentity.associationobject.id", "in", objectNum));
		DynamicObjectCollection msplan_plan_dimensions = QueryServiceHelper.query("msplan_plan_dimension",
				"entryentity.associationobject,id", qFilter.toArray());
		// 所有有效的方案维度ID
		Set<Long> dimensionIdSet = new HashSet<Long>(1024);
		Map<Long, Set<String>> dimensionIdMap = new HashMap<Long, Set<String>>(1024);
		// A dimension comes back once per entry, so the rows of one dimension id are merged into
		// one set of association objects.
		for (DynamicObject dyn : msplan_plan_dimensions) {
			long id = dyn.getLong("id");
			Set<String> associateSet = dimensionIdMap.get(id);
			if (null == associateSet) {
				associateSet = new HashSet<String>(1024);
			}
			associateSet.add(dyn.getString("entryentity.associationobject"));

			dimensionIdMap.put(id, associateSet);

		}

		// 按关联对象组合筛选有效的方案维度ID
		for (Map.Entry<Long, Set<String>> map : dimensionIdMap.entrySet()) {
			Set<String> associateSet = map.getValue();
			// 物料+库存
			if (associateSet.size() == 2) {
				if (associateSet.contains("bos_org")) {
					if (associateSet.contains("bd_material") || associateSet.contains("bd_materialgroup")) {
						dimensionIdSet.add(map.getKey());
					}
				}
			}
			// 物料+库存+仓库
			if (associateSet.size() == 3) {
				if (associateSet.contains("bos_org")) {
					if (associateSet.contains("bd_warehouse")) {
						if (associateSet.contains("bd_material") || associateSet.contains("bd_materialgroup")) {
							dimensionIdSet.add(map.getKey());
						}
					}
				}
			}
		}

		// 根据有效的维度取方案数据（部分条件不符合计划类型为绝对值的，）
		qFilter = new QFilter("status", "=", "C");
		qFilter.and(new QFilter("enable", "=", "1"));
		qFilter.and(new QFilter("dimension.id", "in", dimensionIdSet));
		qFilter.and(new QFilter("entryentity.bos_org.id", "in", orgIdSet));
		// An entry qualifies by its material or by its material group, so group-level plans are
		// returned alongside material plans.
		qFilter.and(new QFilter("entryentity.bd_material.id", "in", materialIdSet)
				.or(new QFilter("entryentity.bd_materialgroup.id", "in", materialGroupIdSet)));

		// Only entries with plan type B whose date window strictly contains the current system
		// time are read.
		qFilter.and(new QFilter("entryentity.plantype", "=", "B"));

		// 日期条件：满足开始日期<当前日期, 且结束日期>当前日期
		Date currentSystemTime = TimeServiceHelper.getCurrentSystemTime();
		qFilter.and(new QFilter("entryentity.datestart", "<", currentSystemTime));
		qFilter.and(new QFilter("entryentity.dateend", ">", currentSystemTime));

		String selectors = "number,status,enable,entryentity.bd_material,entryentity.bos_org,entryentity.bd_warehouse,entryentity.bd_materialgroup,entryentity.max,entryentity.min";
		DynamicObjectCollection msplan_invlevels = QueryServiceHelper.query("msplan_invlevel", selectors,
				qFilter.toArray());

		Map<String, String> group_value = new HashMap<String, String>(1024);

		// 物料+库存+仓库+物料组
		for (DynamicObject entry : msplan_invlevels) {
			StringBuilder strBuffer = new StringBuilder();

			// Each zero id becomes "0", so every key has four parts, material_org_warehouse_group.
			// Material 10, org 20, no warehouse and group 40 give "10_20_0_40". A later entry with
			// the same key overwrites the earlier one.
			String material = entry.getLong("entryentity.bd_material") == 0 ? "0_"
					: entry.getString("entryentity.bd_material") + "_";
			String org = entry.getLong("entryentity.bos_org") == 0 ? "0_"
					: entry.getString("entryentity.bos_org") + "_";
			String warehouse = entry.getLong("entryentity.bd_warehouse") == 0 ? "0_"
					: entry.getString("entryentity.bd_warehouse") + "_";
			String group = entry.getLong("entryentity.bd_materialgroup") == 0 ? "0"
					: entry.getString("entryentity.bd_materialgroup") + "";
			String min_max = entry.getBigDecimal("entryentity.min").toString() + "_"
					+ entry.getBigDecimal("entryentity.max").toString();

			strBuffer.append(material).append(org).append(warehouse).append(group);
			group_value.put(strBuffer.toString(), min_max);
		}
		return group_value;
	}

	/**
	 * 
	 * 
	 * 取出所有物料在库存管理设置的仓库范围（根据检查的组织）、
	 * 
	 * @param materialIdSet
	 *            物料
	 * @param orgIdSet
	 *            组织
	 * @return
	 *         Map<String, Set<String>>
	 *         物料、物料组、组织为数据校对key，value为该物料、物料组、组织的仓库集合。
	 */
	private static Map<String, Set<String>> getWarehouseMapByIminventory(Set<Long> materialIdSet,
			Set<Long> orgIdSet) {
		// Maps "material_materialgroup_recorg" to the warehouse id strings seen in stock rows,
		// which setMinMaxQty uses to filter plan entries by warehouse.
		Map<String, Set<String>> warehouseMap = new HashMap<String, Set<String>>(1024);
		QFilter invQfilter = new QFilter("material", "in", materialIdSet);
		invQfilter.and(new QFilter("recorg", "in", orgIdSet));
		DynamicObjectCollection iminventory = QueryServiceHelper.query("pur_iminventory",
				"material,materialgroup,recorg,warehouse", invQfilter.toArray());
		for (DynamicObject iminv : iminventory) {
			String key = iminv.getString("material") + "_" + iminv.getString("materialgroup") + "_"
					+ iminv.getString("recorg");
			// The first row of a key creates its set, and later rows add to it; repeated
			// warehouses collapse because it is a set.
			if (warehouseMap.containsKey(key)) {
				Set<String> idSet = warehouseMap.get(key);
				idSet.add(iminv.getString("warehouse"));
				warehouseMap.put(key, idSet);
			} else {
				Set<String> idSet = new HashSet<String>(1024);
				idSet.add(iminv.getString("warehouse"));
				warehouseMap.put(key, idSet);

			}
		}
		return warehouseMap;

	}

	/**
	 * 
	 * 
	 * 处理（缺货数量）字段
	 * 
	 * @param pur_iminventorys
	 *            处理对象
	 */
	public static void doDealQtyFiled(DynamicObjectCollection pur_iminventorys) {
		// outqty is set only when stock is below the minimum: min 10 and qty 4 give 6. Otherwise
		// outqty is left as it was. minqty must already be set by doDealMinMaxQty.
		for (DynamicObject dyn : pur_iminventorys) {
			if (dyn.getBigDecimal("qty").compareTo(dyn.getBigDecimal("minqty")) < 0) {
				dyn.set("outqty", dyn.getBigDecimal("minqty").subtract(dyn.getBigDecimal("qty")));
			}
		}
	}

	/**
	 * 处理（待生成补货申请）qty 字段,补货申请是基本单位
	 * 
	 * @param pur_iminventorys
	 *            处理对象
	 * @param bizQFilter
	 *            过滤条件生成器
	 *            过滤条件为配置的
	 *            供应商、物料、组织。
	 * @param org_material
	 *            组织_物料，pur_iminventorys为null的时候使用
	 * @return
	 *         本次参计算补货申请集合
	 */
	public static Set<Long> doDealReqQty(DynamicObjectCollection pur_iminventorys, QFilter bizQFilter,
			String org_material) {
		Set<Long> materialIdSet = new HashSet<Long>(1024);
		Set<Long> orgIdSet = new HashSet<Long>(1024);

		// 此处计算补货申请是否条件修改： 单据日期为近12月 ，供应商为当前登录用户对应的业务伙伴；
		// 业务状态为“已审核” ；订货完成度 状态为“未订货”或“部分订货”；
		// 物料、库存组织、 条件符合。
		Date startDate = DateUtil.string2date(DateUtil.getFormatStartDate(DateUtil.addMonth(new Date(), -12)),
				null);
		QFilter qFilter = new QFilter("billdate", ">=", startDate);

		// When no rows are passed (refresh mode), the material and org sets stay empty and only
		// bizQFilter can narrow the query.
		if (null != pur_iminventorys) {
			setFilterValue(materialIdSet, orgIdSet, pur_iminventorys);
		}

		Set<Long> idSet = BizPartnerUtil.getBizPartnerIds();// 供应商
		qFilter.and(new QFilter("bizpartner", "in", idSet));
		qFilter.and(new QFilter("billstatus", "=", "C"));// 已审批
		qFilter.and(new QFilter("orderstatus", "=", "A").or(new QFilter("orderstatus", "=", "B"))); // 未订货、 部分订货

		// A supplied bizQFilter replaces the org and material restriction taken from the rows.
		if (null != bizQFilter) {
			qFilter.and(bizQFilter);
		} else {
			qFilter.and(new QFilter("entryentity.invorg", "in", orgIdSet));
			qFilter.and(new QFilter("entryentity.material", "in", materialIdSet));

		}

		String seltor = "id,entryentity.invorg,entryentity.material,entryentity.baseqty,entryentity.orderedbaseqty,entryentity.baseunit";
		DynamicObjectCollection reqlenishReqCols = QueryServiceHelper.query("pur_replenishreq", seltor,
				qFilter.toArray());
		// 采购组织、物料组成key，采购申请组织的剩余数量数量为value
		Map<String, BigDecimal> reqQtyMap = new HashMap<String, BigDecimal>(1024);
		// 存放每个key对应的单位,但是同个物料时，可能单位一样，或者不一样，取最后一条数据的单位为单位
		Map<String, Long> baseUnitMap = new HashMap<String, Long>(1024);
		// 存放每个key对应的单据id set
		Map<String, Set<Long>> billIDSetMap = new HashMap<String, Set<Long>>(1024);

		for (DynamicObject entry : reqlenishReqCols) {
			Long baseunit = entry.getLong("entryentity.baseunit");
			BigDecimal baseqty = entry.getBigDecimal("entryentity.baseqty");
			BigDecimal orderedbaseqty = entry.getBigDecimal("entryentity.orderedbaseqty");

			// The remaining base quantity is baseqty minus orderedbaseqty: 100 requested and 40
			// ordered leave 60. Only positive remainders are counted.
			BigDecimal qty = baseqty.subtract(orderedbaseqty);
			// The key is invorg_material, built the same way as the row key recorg_material below
			// so the two can be matched.
			String keyStr = entry.getString("entryentity.invorg") + "_"
					+ entry.getString("entryentity.material");
			if (!reqQtyMap.containsKey(keyStr)) {
				if (qty.compareTo(BigDecimal.ZERO) > 0) {
					reqQtyMap.put(keyStr, qty);
					baseUnitMap.put(keyStr, baseunit);
					Set<Long> billIdSet = new HashSet<Long>(1024);
					billIdSet.add(entry.getLong("id"));
					billIDSetMap.put(keyStr, billIdSet);
				}
			} else {
				if (qty.compareTo(BigDecimal.ZERO) > 0) {
					BigDecimal invQty = reqQtyMap.get(keyStr);
					reqQtyMap.put(keyStr, invQty.add(qty));
					Set<Long> billIdSet = billIDSetMap.get(keyStr);
					billIdSet.add(entry.getLong("id"));
					billIDSetMap.put(keyStr, billIdSet);

					// For repeated keys, the unit of the last contributing entry wins unless it is
					// null.
					if (baseunit != null) {
						baseUnitMap.put(keyStr, baseunit);
					}
				}
			}

		}
		Set<Long> billIDSet = new HashSet<Long>(1024);

		if (null != pur_iminventorys) {
			for (DynamicObject dyn : pur_iminventorys) {
				Long recorg = dyn.getLong("recorg.id");
				Long material = dyn.getLong("material.id");
				Long unit = dyn.getLong("unit.id");
				int precision = dyn.getInt("unit.precision");

				String keyStr = recorg + "_" + material;

				// The summed base quantity is converted into the row's own unit at that unit's
				// precision and written to repqty. The ids of all contributing bills are
				// collected.
				if (reqQtyMap.containsKey(keyStr)) {
					Long baseunit = baseUnitMap.get(keyStr); // 该key对应的 单位
					BigDecimal qty = reqQtyMap.get(keyStr); // 该key对应的 数量
					BigDecimal reqQty = getDesQtyConv(material, baseunit, qty, unit, precision); // 源单位到目标单位的转化
					dyn.set("repqty", reqQty);
					billIDSet.addAll(billIDSetMap.get(keyStr));
				}
			}
		} else {
			// 刷新单据的时候使用，根据单据上的信息取 待生成补货申请
			for (Map.Entry<String, Set<Long>> key : billIDSetMap.entrySet()) {
				if (key.getKey().equals(org_material)) {
					billIDSet.addAll(key.getValue());
				}
			}
		}
		return billIDSet;
	}

	/**
	 * 处理（──待生成订单 ）字段,订单数量是基本单位
	 * 
	 * @param pur_iminventorys
	 *            处理对象
	 * @param bizQFilter
	 *            过滤条件生成器
	 *            过滤条件为配置的供应商、物料、组织。
	 * @param org_material
	 *            组织_物料，pur_iminventorys为null的时候使用
	 * 
	 * @return
	 *         本次参计算订单集合
	 */
	public static Set<Long> doDealOrderQty(DynamicObjectCollection pur_iminventorys, QFilter bizQFilter,
			String org_material) {
		Set<Long> materialIdSet = new HashSet<Long>(1024);
		Set<Long> orgIdSet = new HashSet<Long>(1024);
		if (null != pur_iminventorys) {
			setFilterValue(materialIdSet, orgIdSet, pur_iminventorys);
		}

		Date startDate = DateUtil.string2date(DateUtil.getFormatStartDate(DateUtil.addMonth(new Date(), -12)),
				null);
		QFilter qFilter = new QFilter("billdate", ">=", startDate);
		Set<Long> idSet = BizPartnerUtil.getBizPartnerIds(); // 供应商
		qFilter.and(new QFilter("bizpartner", "in", idSet));
		// Only bills with billstatus C are read; in the loop below only entries with entry status
		// A are counted.
		qFilter.and(new QFilter("billstatus", "=", "C"));// 已提交

		if (null != bizQFilter) {
			qFilter.and(bizQFilter);
		} else {
			qFilter.and(new QFilter("materialentry.entryrcvorg", "in", orgIdSet));
			qFilter.and(new QFilter("materialentry.material", "in", materialIdSet));

		}

		String seltor = "id,materialentry.entryrcvorg,materialentry.material,materialentry.basicqty,materialentry.sumoutstockbaseqty,materialentry.entrystatus,materialentry.basicunit";
		DynamicObjectCollection reqlenishReqCols = QueryServiceHelper.query("pur_order", seltor,
				qFilter.toArray());
		// 采购组织、物料组成key，采购申请组织的剩余数量数量为value
		Map<String, BigDecimal> reqQtyMap = new HashMap<String, BigDecimal>(1024);
		// 存放每个key对应的单位,但是同个物料时，可能单位一样，或者不一样，取最后一条数据的单位为单位
		Map<String, Long> baseUnitMap = new HashMap<String, Long>(1024);
		// 存放每个key对应的单据id set
		Map<String, Set<Long>> billIDSetMap = new HashMap<String, Set<Long>>(1024);

		for (DynamicObject entry : reqlenishReqCols) {
			long invorg = entry.getLong("materialentry.entryrcvorg");
			long material = entry.getLong("materialentry.material");
			long baseunit = entry.getLong("materialentry.basicunit");
			BigDecimal baseqty = entry.getBigDecimal("materialentry.basicqty");
			BigDecimal orderedbaseqty = entry.getBigDecimal("materialentry.sumoutstockbaseqty");
			// The remaining base quantity is basicqty minus sumoutstockbaseqty; only positive
			// values are counted.
			BigDecimal qty = baseqty.subtract(orderedbaseqty);

			String invorgStr = invorg == 0 ? "0" : entry.getString("materialentry.entryrcvorg");
			String materialStr = material == 0 ? "0" : entry.getString("materialentry.material");

			String keyStr = invorgStr + "_" + materialStr;

			// 采购组织、物料组成key，采购申请组织的剩余数量数量为value
			if ("A".equals(entry.getString("materialentry.entrystatus"))) {
				if (!reqQtyMap.containsKey(keyStr)) {
					if (qty.compareTo(BigDecimal.ZERO) > 0) {
						reqQtyMap.put(keyStr, qty);
						// Unlike doDealReqQty, the unit is stored only for the first entry of a
						// key and is never replaced.
						baseUnitMap.put(keyStr, baseunit);
						Set<Long> billIdSet = new HashSet<Long>(1024);
						billIdSet.add(entry.getLong("id"));
						billIDSetMap.put(keyStr, billIdSet);
					}
				} else {
					if (qty.compareTo(BigDecimal.ZERO) > 0) {
						BigDecimal invQty = reqQtyMap.get(keyStr);
						reqQtyMap.put(keyStr, invQty.add(qty));
						Set<Long> billIdSet = billIDSetMap.get(keyStr);
						billIdSet.add(entry.getLong("id"));
						billIDSetMap.put(keyStr, billIdSet);

					}
				}
			}

		}

		Set<Long> billIDSet = new HashSet<Long>(1024);

		if (null != pur_iminventorys) {
			for (DynamicObject dyn : pur_iminventorys) {
				long recorg = dyn.getLong("recorg.id");
				long material = dyn.getLong("material.id");
				long unit = dyn.getLong("unit.id");
				int precision = dyn.getInt("unit.precision");

				String keyStr = recorg + "_" + material;

				if (reqQtyMap.containsKey(keyStr)) {
					// The key was added together with its unit, so the unboxing here always finds
					// a value.
					long baseunit = baseUnitMap.get(keyStr); // 该key对应的 单位
					BigDecimal qty = reqQtyMap.get(keyStr); // 该key对应的 数量
					BigDecimal reqQty = getDesQtyConv(material, baseunit, qty, unit, precision); // 源单位到目标单位的转化
					dyn.set("orderqty", reqQty);
					billIDSet.addAll(billIDSetMap.get(keyStr));
				}
			}
		} else {
			// 刷新单据的时候使用，根据单据上的信息取订单信息
			for (Map.Entry<String, Set<Long>> key : billIDSetMap.entrySet()) {
				if (key.getKey().equals(org_material)) {
					billIDSet.addAll(key.getValue());
				}
			}
		}
		return billIDSet;

	}

	/**
	 * 处理（──待生成到货 ）字段
	 * 
	 * @param pur_iminventorys
	 *            处理对象
	 * @param bizQFilter
	 *            过滤条件生成器
	 *            过滤条件为配置的供应商、物料、组织。
	 * @param org_material
	 *            组织_物料，pur_iminventorys为null的时候使用
	 * 
	 * @return
	 *         本次有参计算待到货单据
	 */
	public static Set<Long> doDealInQty(DynamicObjectCollection pur_iminventorys, QFilter bizQFilter,
			String org_material) {
		Set<Long> materialIdSet = new HashSet<Long>(1024);
		Set<Long> orgIdSet = new HashSet<Long>(1024);
		if (null != pur_iminventorys) {
			setFilterValue(materialIdSet, orgIdSet, pur_iminventorys);
		}

		Date startDate = DateUtil.string2date(DateUtil.getFormatStartDate(DateUtil.addMonth(new Date(), -12)),
				null);
		QFilter qFilter = new QFilter("billdate", ">=", startDate);

		if (null != bizQFilter) {
			qFilter.and(bizQFilter);
		} else {
			qFilter.and(new QFilter("materialentry.entryrcvorg", "in", orgIdSet));
			qFilter.and(new QFilter("materialentry.material", "in", materialIdSet));
		}
		Set<Long> idSet = BizPartnerUtil.getBizPartnerIds();// 供应商
		qFilter.and(new QFilter("bizpartner", "in", idSet));
		qFilter.and(new QFilter("billstatus", "=", "C")); // 已提交

		String seltor = "id,materialentry.unit.precision,materialentry.entryrcvorg,materialentry.material,materialentry.unit,materialentry.basicqty,materialentry.sumreceiptqty,materialentry.suminstockqty,materialentry.basicunit,materialentry.entrystatus";
		DynamicObjectCollection reqlenishReqCols = QueryServiceHelper.query("pur_saloutstock", seltor,
				qFilter.toArray());
		// 采购组织、物料组成key，采购申请组织的剩余数量数量
		Map<String, BigDecimal> reqQtyMap = new HashMap<String, BigDecimal>(1024);
		// 存放每个key对应的单位,但是同个物料时，可能单位一样，或者不一样，取最后一条数据的单位为单位
		Map<String, Long> baseUnitMap = new HashMap<String, Long>(1024);
		// 存放每个key对应的单据id set
		Map<String, Set<Long>> billIDSetMap = new HashMap<String, Set<Long>>(1024);

		for (DynamicObject entry : reqlenishReqCols) {
			if ("A".equals(entry.getString("materialentry.entrystatus"))) {
				long invorg = entry.getLong("materialentry.entryrcvorg");
				long material = entry.getLong("materialentry.material");
				long baseunit = entry.getLong("materialentry.basicunit");
				long unit = entry.getLong("materialentry.unit");
				BigDecimal baseqty = entry.getBigDecimal("materialentry.basicqty");
				BigDecimal suminstockqty = entry.getBigDecimal("materialentry.suminstockqty");
				BigDecimal sumreceiptqty = entry.getBigDecimal("materialentry.sumreceiptqty");

				// The quantity already received is the larger of the stocked-in and receipt
				// totals, in the entry's own unit.
				BigDecimal sumQty = getMaxSumQty(suminstockqty, sumreceiptqty);

				int precision = entry.getInt("materialentry.unit.precision");
				// That quantity is converted to the base unit at the entry unit's precision before
				// being subtracted. With 100 base, 3 boxes received, 2 stocked in and a box worth
				// 10 base, the remainder is 100 - 30 = 70.
				BigDecimal sumBaseQty = getDesQtyConv(material, unit, sumQty, baseunit, precision);
				BigDecimal qty = baseqty.subtract(sumBaseQty);

				// The key is built from the raw long ids, so a zero org or material appears as
				// "0".
				String keyStr = invorg + "_" + material;

				// 采购组织、物料组成key，采购申请组织的剩余数量数量为value
				if (!reqQtyMap.containsKey(keyStr)) {
					if (qty.compareTo(BigDecimal.ZERO) > 0) {
						reqQtyMap.put(keyStr, qty);
						baseUnitMap.put(keyStr, baseunit);
						Set<Long> billIdSet = new HashSet<Long>(1024);
						billIdSet.add(entry.getLong("id"));
						billIDSetMap.put(keyStr, billIdSet);
					}
				} else {
					if (qty.compareTo(BigDecimal.ZERO) > 0) {
						BigDecimal invQty = reqQtyMap.get(keyStr);
						reqQtyMap.put(keyStr, invQty.add(qty));

						Set<Long> billIdSet = billIDSetMap.get(keyStr);
						billIdSet.add(entry.getLong("id"));
						billIDSetMap.put(keyStr, billIdSet);
					}
				}
			}
		}

		Set<Long> billIDSet = new HashSet<Long>(1024);

		if (null != pur_iminventorys) {
			for (DynamicObject dyn : pur_iminventorys) {
				long recorg = dyn.getLong("recorg.id");
				long material = dyn.getLong("material.id");
				long unit = dyn.getLong("unit.id");
				int precision = dyn.getInt("unit.precision");

				String keyStr = recorg + "_" + material;

				// The summed remainder is converted into the row's unit and written to inqty, and
				// the bill ids of that key are collected.
				if (reqQtyMap.containsKey(keyStr)) {
					long baseunit = baseUnitMap.get(keyStr); // 该key对应的 单位
					BigDecimal qty = reqQtyMap.get(keyStr); // 该key对应的 数量
					BigDecimal reqQty = getDesQtyConv(material, baseunit, qty, unit, precision); // 源单位到目标单位的转化
					dyn.set("inqty", reqQty);
					billIDSet.addAll(billIDSetMap.get(keyStr));
				}
			}
		} else {
			// 刷新单据的时候使用，根据单据上的信息取到货信息
			for (Map.Entry<String, Set<Long>> key : billIDSetMap.entrySet()) {
				if (key.getKey().equals(org_material)) {
					billIDSet.addAll(key.getValue());
				}
			}
		}
		return billIDSet;

	}

	/**
	 * Returns the larger of the two totals, or either one when they are equal; a null argument
	 * throws NullPointerException from compareTo.
	 */
	private static BigDecimal getMaxSumQty(BigDecimal suminstockqty, BigDecimal sumreceiptqty) {
		if (suminstockqty.compareTo(sumreceiptqty) == 0) {
			return suminstockqty;
		} else {
			if (suminstockqty.compareTo(sumreceiptqty) > 0) {
				return suminstockqty;
			} else {
				return sumreceiptqty;
			}
		}

	}

	/**
	 * 处理状态字段
	 * 
	 * @param pur_iminventorys
	 *            处理对象
	 */
	public static void doDealStatus(DynamicObjectCollection pur_iminventorys) {
		log.info("$$$$doDealStatus$$$$");
		for (DynamicObject dyn : pur_iminventorys) {
			BigDecimal minqty = dyn.getBigDecimal("minqty");
			BigDecimal maxqty = dyn.getBigDecimal("maxqty");
			BigDecimal qty = dyn.getBigDecimal("qty");

			// With no positive minimum, the status is B. Otherwise it is A below min, C above max,
			// and B in between: with min 10 and max 50, qty 5 gives A, 60 gives C and 30 gives B.
			if (minqty.compareTo(BigDecimal.ZERO) <= 0) {
				dyn.set("status", "B");
			} else {
				if (qty.compareTo(minqty) < 0) {
					dyn.set("status", "A");
				} else {
					if (qty.compareTo(maxqty) > 0) {
						dyn.set("status", "C");
					} else {
						dyn.set("status", "B");
					}
				}
			}
		}

		log.info("$$$$doDealStatus--end$$$$");

	}

	/**
	 * 
	 * @param materialId
	 *            物料
	 * @param srcUnit
	 *            源单位
	 * @param srcQty
	 *            源数量
	 * @param desUnit
	 *            目标单位
	 * @param unitPrecision
	 *            目标单位精度
	 * @return
	 *         目标单位数量
	 */
	public static BigDecimal getDesQtyConv(Long materialId, Long srcUnit, BigDecimal srcQty, Long desUnit,
			Integer unitPrecision) {
		BigDecimal desQty = BigDecimal.ZERO;
		// Any null argument returns zero rather than failing.
		if (materialId == null || srcUnit == null || desUnit == null || srcQty == null) {
			return BigDecimal.ZERO;
		}
		// With the same source and target unit, the quantity passes through unchanged and
		// unrounded.
		if (srcUnit.equals(desUnit)) {
			desQty = srcQty;
		} else {
			// Other units use the material's conversion ratio: quantity times numerator divided by
			// denominator, rounded HALF_UP to unitPrecision. 7 with ratio 1/3 at precision 2 gives
			// 2.33.
			DynamicObject muConv = BaseDataServiceHelper.getMUConv(materialId, srcUnit, desUnit);
			if (muConv != null) {
				int numerator = muConv.getInt("numerator");
				int denominator = muConv.getInt("denominator");
				// No conversion record, or a zero denominator, leaves the result at zero.
				if (denominator != 0) {
					RoundingMode unitPrecisionType = RoundingMode.HALF_UP;
					desQty = srcQty.multiply(new BigDecimal(numerator)).divide(new BigDecimal(denominator),
							unitPrecision, unitPrecisionType);
				}
			}
		}
		return desQty;
	}

	private static void setFilterValue(Set<Long> materialIdSet, Set<Long> orgIdSet,
			DynamicObjectCollection pur_iminventorys) {
		// Only non-zero material and recorg ids are collected; these sets become the default org
		// and material filters when no bizQFilter is given.
		for (int i = 0; i < pur_iminventorys.size(); i++) {
			DynamicObject iminv = pur_iminventorys.get(i);
			if (0L != iminv.getLong("material.id")) {
				materialIdSet.add(iminv.getLong("material.id"));
			}

			if (0L != iminv.getLong("recorg.id")) {
				orgIdSet.add(iminv.getLong("recorg.id"));
			}
		}
	}

}
