/*
 * Spreads a root cost record entry's actual cost over the child cost records descended from it.
 * The child entries are split into expense-A and expense-B write-off groups. Entry ids are
 * processed in chunks, and each chunk's records are grouped by ancestor entry into one node per
 * root. Each node's A children are priced before its B children, since B takes the root cost minus
 * the A amounts already set. Update parameters collect in the instance lists across all chunks and
 * run as two batch statements. After that, unit actual cost on the cost detail records of the
 * touched entries is recomputed.
 */
package kd.fi.cal.common.helper;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.common.enums.CostSrcEnum;
import kd.fi.cal.common.model.CostRecordChildNode;
import kd.fi.cal.common.util.CommonUtils;

/**
 * @Description 用于更新子单的成本记录成本数
 */
public class ChildBillCostUpdateHelper {

	/**
	 * Keyed by "costTypeId|materialId", e.g. "3|77"; only the first element id of the array is
	 * used.
	 */
	private Map<String, Long[]> cosTypeMaterialMap;

	/**
	 * Index 0 is the fallback element for every detail update, so the array must hold at least one
	 * id.
	 */
	private Long[] defaultElementIds;
	
	/**
	 * When true, the element mapped for the root's cost type and material replaces the default
	 * element, if such a mapping exists.
	 */
	private boolean isCostRecordDetail;

	// 成本记录分录更新参数
	private List<Object[]> paramList = new ArrayList<>();
	
	//成本记录明细费用要素 更新
	private List<Object[]> costDetailParamList = new ArrayList<>();
	
	//此次业务更新的子分录Id
	private Set<Long> childEntryIdSet = new HashSet<>();

	public ChildBillCostUpdateHelper(Map<String, Long[]> cosTypeMaterialMap, Long[] defaultElementIds,boolean isCostRecordDetail) {
		super();
		this.cosTypeMaterialMap = cosTypeMaterialMap;
		this.defaultElementIds = defaultElementIds;
		this.isCostRecordDetail = isCostRecordDetail;
	}

	/**
	 * 通过父单的分录头ID 更新核算系统标记的子单
	 * 
	 * @param entryIdSet 分录头ID
	 */
	public void updateChildBillCost(Set<Long> entryIdSet) {
		// An empty option selects the update statement without the `fcostsrc` column.
		this.updateChildBillCost(entryIdSet, "");
	}

	public void updateChildBillCost(Set<Long> entryIdSet, String isExpOption) {
		List<Long> entryIdList = new ArrayList<>(entryIdSet);
		// Chunks of 1000 keep each ancestor-id IN filter bounded; results of all chunks go into
		// the same parameter lists.
		List<List<Long>> partition = Lists.partition(entryIdList, 1000);
		for (List<Long> list : partition) {
			List<CostRecordChildNode> nodeList = this.buildTrees(list);
			for (CostRecordChildNode node : nodeList) {
				handleChildNode(node, isExpOption);
			}
		}

		if (!paramList.isEmpty()) {
			// The SQL shape must match the parameter arrays built in `handleChildNode`: six values
			// with `fcostsrc` for the expense-bill option, five without.
			DB.executeBatch(CommonUtils.getCalDBRouteKey(), getUpdateSql(CostSrcEnum.EXPBILL.getValue().equals(isExpOption)),
					paramList);
		}
		
		if (!costDetailParamList.isEmpty()) {
			DB.executeBatch(CommonUtils.getCalDBRouteKey(), getCostRecordDetailSql(), costDetailParamList);
		}
		//更新数量分录单位实际成本
		if(!childEntryIdSet.isEmpty()) {
			// This runs after both batches so the detail records it loads already carry the
			// incremented actual cost.
			caculateDetailUnitActual(childEntryIdSet);
		}
	}

	private void handleChildNode(CostRecordChildNode node, String isExpOption) {
		// A node with no root record has no cost to spread, so it is skipped.
		if (node == null || node.getBill() == null) {
			return;
		}

		List<DynamicObject> childBillAList = node.getBillAList();
		List<DynamicObject> childBillBList = node.getBillBList();

		if (childBillAList.isEmpty() && childBillBList.isEmpty()) {
			return;
		}

		DynamicObject fatherBill = node.getBill();

		// Child amounts are rounded to the currency's amount precision, while unit costs use a
		// fixed 10 decimal places.
		int amtPrecision = fatherBill.getInt("localcurrency.amtprecision");
		// 单位成本精度
		int pricePrecision = 10;
		// 父单实际成本金额
		BigDecimal fatherActualcost = fatherBill.getBigDecimal("entry.actualcost");
		// 父单单位实际成本
		BigDecimal fatherUnitactualcost = fatherBill.getBigDecimal("entry.unitactualcost");
		long costTypeId = fatherBill.getLong("costaccount.costtype");
		long materialId = fatherBill.getLong("entry.material");
		// The default element applies unless detail mode is on and the cost type and material pair
		// has a mapping.
		long elementId = this.defaultElementIds[0];
		Long[] elementIds = this.cosTypeMaterialMap.get(costTypeId + "|" + materialId);
		
		Long writeOffEndPeriod = fatherBill.getLong("writeoffendperiod");
		
		// 启用成本记录明细时取成本类型和物料对应的成本要素
		if (this.isCostRecordDetail && elementIds != null) {
			elementId = elementIds[0];
		}

		if (!childBillAList.isEmpty()) {
			int i = 0;
			BigDecimal totalActualCostA = BigDecimal.ZERO;
			for (DynamicObject childBillA : childBillAList) {
				// The index counts null entries too, so the last slot is marked last even when it
				// holds null.
				boolean isLastA = (i == childBillAList.size() - 1);
				
				//如果当前单据是终结分摊的单据; 则实际成本为父单减去前面的成本
				BigDecimal actualCostA = BigDecimal.ZERO;
				
				if (childBillA != null) {
					BigDecimal feeA = childBillA.getBigDecimal("entry.fee");
					BigDecimal processcostA = childBillA.getBigDecimal("entry.processcost");
					BigDecimal resourceA = childBillA.getBigDecimal("entry.resource");
					BigDecimal manufactureCostA =  childBillA.getBigDecimal("entry.manufacturecost");
					BigDecimal baseQtyA = childBillA.getBigDecimal("entry.baseqty");
					BigDecimal oldActualCostA = childBillA.getBigDecimal("entry.actualcost");
					BigDecimal materialCostA = BigDecimal.ZERO;
					BigDecimal unitMaterialCostA = BigDecimal.ZERO;
					// 计算子单金额
					if(isLastA && writeOffEndPeriod != null && writeOffEndPeriod != 0) {
						// The last A child takes the remainder so the A total equals the root
						// cost. For example, root 100.00 at unit 3.3333 with three children of
						// quantity 10: the first two get 33.33 each and the last gets 33.34.
						actualCostA = fatherActualcost.subtract(totalActualCostA);
					}else {
						// Without a write-off end period every A child, including the last, is
						// unit cost times base quantity, rounded half-up.
						actualCostA = fatherUnitactualcost.multiply(baseQtyA).setScale(amtPrecision, RoundingMode.HALF_UP);
					}
					
					// 从实际成本中扣除加工费等其他费用得到材料成本
					materialCostA = actualCostA.subtract(feeA).subtract(processcostA).subtract(resourceA).
							subtract(manufactureCostA);
					// 计算子单材料单位金额
					if (feeA.compareTo(BigDecimal.ZERO) == 0 && processcostA.compareTo(BigDecimal.ZERO) == 0 
							&& resourceA.compareTo(BigDecimal.ZERO) == 0 && manufactureCostA.compareTo(BigDecimal.ZERO) == 0) {
						// With no other cost parts, material unit cost equals the root unit cost,
						// so no division by quantity is done. Otherwise a zero base quantity makes
						// the division throw `ArithmeticException`.
						unitMaterialCostA = fatherUnitactualcost;
					} else {
						unitMaterialCostA = materialCostA.divide(baseQtyA, pricePrecision, RoundingMode.HALF_UP);
					}
					// 是否传入来源类型
					if (CostSrcEnum.EXPBILL.getValue().equals(isExpOption)) {
						// Order follows the update SQL placeholders: actual cost, unit actual
						// cost, material cost, unit material cost, optional cost source, then
						// entry id.
						paramList.add(new Object[] { actualCostA, fatherUnitactualcost, materialCostA, unitMaterialCostA,
								CostSrcEnum.EXPBILL.getValue(), childBillA.get("entry.id") });
					} else {
						paramList.add(new Object[] { actualCostA, fatherUnitactualcost, materialCostA, unitMaterialCostA,
								childBillA.get("entry.id") });
					}
					// The detail update adds to the stored value, so the delta is passed. For
					// example, old 30.00 and new 33.34 adds 3.34.
					costDetailParamList.add(new Object[] {actualCostA.subtract(oldActualCostA),childBillA.get("entry.id"),elementId});
					childEntryIdSet.add(childBillA.getLong("entry.id"));

					// 回写查询结果
					childBillA.set("entry.actualcost", actualCostA);
					childBillA.set("entry.unitactualcost", fatherUnitactualcost);
					childBillA.set("entry.materialcost", materialCostA);
					
					childBillA.set("entry.unitmaterialcost",unitMaterialCostA);
					
					totalActualCostA = totalActualCostA.add(actualCostA);
				}
			
				i++;
			}
		}

		if (!childBillBList.isEmpty()) {
			for (DynamicObject childBillB : childBillBList) {
				if (childBillB != null) {
					long writeOffPeriodB = childBillB.getLong("writeoffperiod");
					BigDecimal oldActualCostB = childBillB.getBigDecimal("entry.actualcost");
					// 费用A汇总实际成本
					BigDecimal totalActualCostA = BigDecimal.ZERO;
					// Only A children whose write-off period is not after this B's period are
					// subtracted. For example, root 100, A1 at period 5 costing 30, A2 at period 7
					// costing 20, and B at period 6 gives B 70.
					for(DynamicObject childBillA : childBillAList) {
						long writeOffPeriodA = childBillA.getLong("writeoffperiod");
						if(writeOffPeriodA > writeOffPeriodB) {
							continue;
						}
						totalActualCostA = totalActualCostA.add(childBillA.getBigDecimal("entry.actualcost"));
					}
					// B is not rounded or based on quantity; it is purely the root cost minus the
					// counted A costs.
					BigDecimal actualCostB = fatherActualcost.subtract(totalActualCostA);
					BigDecimal baseQtyB = childBillB.getBigDecimal("entry.baseqty");
					BigDecimal feeB = childBillB.getBigDecimal("entry.fee");
					BigDecimal processcostB = childBillB.getBigDecimal("entry.processcost");
					BigDecimal resourceB = childBillB.getBigDecimal("entry.resource");
					BigDecimal manufactureCostB = childBillB.getBigDecimal("entry.manufacturecost");
					BigDecimal materialCostB = actualCostB.subtract(feeB).subtract(processcostB).subtract(resourceB).
							subtract(manufactureCostB);
					// 计算子单材料单位金额
					BigDecimal unitMaterialCostB = BigDecimal.ZERO;
					if (feeB.compareTo(BigDecimal.ZERO) == 0 && processcostB.compareTo(BigDecimal.ZERO) == 0
					 && resourceB.compareTo(BigDecimal.ZERO) == 0 && manufactureCostB.compareTo(BigDecimal.ZERO) == 0) {
						unitMaterialCostB = fatherUnitactualcost;
					} else {
						// This division also throws on a zero base quantity when any other cost
						// part is nonzero.
						unitMaterialCostB = materialCostB.divide(baseQtyB, pricePrecision, RoundingMode.HALF_UP);
					}
					// 是否传入来源类型
					if (CostSrcEnum.EXPBILL.getValue().equals(isExpOption)) {
						paramList.add(new Object[] { actualCostB, fatherUnitactualcost, materialCostB, unitMaterialCostB,
								CostSrcEnum.EXPBILL.getValue(), childBillB.get("entry.id") });
					} else {
						paramList.add(new Object[] { actualCostB, fatherUnitactualcost, materialCostB, unitMaterialCostB,
								childBillB.get("entry.id") });
					}
					// The same delta rule as for A children keeps the detail total in line with
					// the new entry cost.
					costDetailParamList.add(new Object[] {actualCostB.subtract(oldActualCostB),childBillB.get("entry.id"),elementId});
					childEntryIdSet.add(childBillB.getLong("entry.id"));

					// 回写查询结果
					childBillB.set("entry.actualcost", actualCostB);
					childBillB.set("entry.unitactualcost", fatherUnitactualcost);
					childBillB.set("entry.materialcost",materialCostB);
					
					childBillB.set("entry.unitmaterialcost",unitMaterialCostB);

				}
			}
		}
	}

	private List<CostRecordChildNode> buildTrees(List<Long> entryIdSet) {
		// Filtering on ancestor entry id returns the root itself (its entry id equals its ancestor
		// id) together with all of its descendants.
		QFilter q = new QFilter("entry.ancestorentryid", "in", entryIdSet);
		Map<Long, List<DynamicObject>> treeMap = new HashMap<>();
		List<CostRecordChildNode> nodeList = new ArrayList<>(16);

		DynamicObjectCollection coll = QueryServiceHelper.query("cal_costrecord",
				"writeoffendperiod,costaccount.costtype,writeoffperiod,writeoffstatus,ischargeoff,ischargeoffed,"
						+ "localcurrency.amtprecision,entry.fatherentryid,entry.ancestorentryid,entry.material,"
						+ "entry.id,entry.fee,entry.resource,entry.actualcost,entry.unitactualcost,"
						+ "entry.manufacturecost,entry.processcost,entry.baseqty,entry.materialcost,"
						+ "entry.unitmaterialcost,entry.costpricesource as costpricesource",
				q.toArray());
		// `query` returns one flattened row per entry, so a record with several entries appears
		// once per entry.
		for (DynamicObject info : coll) {
			long ancestorentryid = info.getLong("entry.ancestorentryid");
			List<DynamicObject> billList = treeMap.get(ancestorentryid);
			if (billList != null) {
				billList.add(info);
			} else {
				billList = new ArrayList<>();
				billList.add(info);
				treeMap.put(ancestorentryid, billList);
			}
		}

		for (Map.Entry<Long, List<DynamicObject>> entry : treeMap.entrySet()) {
			CostRecordChildNode rootNode = new CostRecordChildNode();

			// 分录id等于祖先分录id的为根业务分录
			long ancestorentryid = entry.getKey();
			List<DynamicObject> list = entry.getValue();
			for (DynamicObject bill : list) {
				// The root is the row whose own entry id equals the ancestor id. Rows with a
				// write-off status other than A or B are dropped.
				if (bill.getLong("entry.id") == ancestorentryid) {
					// 根业务分录
					rootNode.setBill(bill);

				} else if ("A".equals(bill.getString("writeoffstatus"))) {
					// 费用A
					rootNode.addBillA(bill);
				} else if ("B".equals(bill.getString("writeoffstatus"))) {
					// 费用B
					rootNode.addBillB(bill);
				}
			}
			// Nodes without a root are still added; `handleChildNode` skips them.
			nodeList.add(rootNode);
		}

		return nodeList;
	}
	
	/**
	 * @Description 更新成本记录明细
	 * @return
	 */
	private String getCostRecordDetailSql() {
		StringBuilder sql =new StringBuilder();
		// The statement adds to the current value rather than replacing it, which is why callers
		// pass new minus old cost.
		sql.append(" update t_cal_costrecord_detail set factualcost = factualcost + ? where fentryid = ? and fcostsubelementid = ?");
		return sql.toString();
	}

	private String getUpdateSql(boolean isExpOption) {
		StringBuilder sql = new StringBuilder();
		sql.append(" update t_cal_calcostrecordentry set ");
		sql.append(" factualcost = ? ,funitactualcost = ?, ");
		sql.append(" fmaterialcost = ?,funitmaterialcost= ? ");
		//业务更新
		if(isExpOption) {
			// The cost source placeholder comes before the WHERE clause, matching the position of
			// `EXPBILL` in the six-value parameter arrays.
			sql.append(" ,fcostsrc = ?");
		}
		sql.append(" where fentryid = ?");
		return sql.toString();
	}
	
	/**
	 * Reloads the cost detail rows of the touched entries and sets unit actual cost to actual cost
	 * divided by base quantity at 10 decimals, half-up. For example, 33.34 / 10 gives
	 * 3.3340000000. Rows with zero quantity keep their old unit cost, and all loaded rows are
	 * saved.
	 */
	private void caculateDetailUnitActual(Set<Long> entryIdSet) {
		DynamicObject[] costDetailArray = BusinessDataServiceHelper.load("cal_costrecord_detail",
				"id,entryid,costsubelement,actualcost,unitactualcost,costsubelement.id,baseqty,standardcost,unitstandardcost,currency.priceprecision",
				new QFilter("entryid", "in", entryIdSet).toArray());
		if ( costDetailArray != null && costDetailArray.length > 0 ) {
			for(DynamicObject costDetail : costDetailArray) {

				//更新单位实际成本
				BigDecimal actualcost = costDetail.getBigDecimal("actualcost");
				BigDecimal baseqty = costDetail.getBigDecimal("baseqty");
				if(baseqty.compareTo(BigDecimal.ZERO) != 0) {
					BigDecimal unitActualcost = actualcost.divide(baseqty, 10, RoundingMode.HALF_UP);
					costDetail.set("unitactualcost", unitActualcost);
				}
			}
			SaveServiceHelper.save(costDetailArray);
		}
		
	}
}
