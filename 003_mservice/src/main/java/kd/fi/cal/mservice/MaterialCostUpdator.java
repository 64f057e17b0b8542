/*
 * Adjusts the material cost of cost-record entries so that the entries matched by each request
 * group share an expected total quantity and cost, then refreshes the stored unit costs and the
 * balance. updateMaterialCost drives the work: for each group it queries entries, validates the
 * non-split ones with checkBizLegality, links split children through buildBillRelations, prices
 * each root entry and passes the difference to putCostUpdateInfo. Differences gather in instance
 * maps and are written in one batch after all groups, and the element, flag and period caches are
 * instance state too. Validation messages from all groups are thrown together after the write.
 */
package kd.fi.cal.mservice;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.balance.BalanceCalculator;
import kd.fi.cal.business.balance.BalanceOpInvoker;
import kd.fi.cal.business.balance.BalanceSourceEnum;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CostElementHelper;
import kd.fi.cal.common.helper.ParamsHelper;
import kd.fi.cal.common.helper.PeriodHelper;

public class MaterialCostUpdator {
	/**
	 * Error code carried by the KDBizException raised when any request group fails validation.
	 */
	private static final String BILL_CKECK_ERROR_CODE = "bill-check";
	private static final String PARAMKEY_QTY = "qty";
	private static final String PARAMKEY_FILTER = "filter";
	private static final String PARAMKEY_PRICE = "price";
	private static final String PARAMKEY_COST = "cost";
	private static final String PARAMKEY_COSTACCOUNT = "costaccount";
	/**
	 * Bill type id compared with billtype in checkBizLegality; only rows of this type are checked
	 * for invoice-verified split children.
	 */
	private static final Long IM_PURINBILL_STD_BT_S = 366348248593474560L;
	//更新单据材料费成本
	private static final String UPDATE_ENTRY_COST = "update t_cal_calcostrecordentry set  fmaterialcost = fmaterialcost+? ,factualcost = factualcost+?  where fentryid = ?";
	/**
	 * Adds the difference to the detail row of the sub-element chosen by getSubElementID, so the
	 * row that changes depends on the by-element setting of the cost account.
	 */
	private static final String UPDATE_DETAIL_COST = "update t_cal_costrecord_detail set factualcost = factualcost+? where fentryid = ? and fcostsubelementid = ?" ;
	//更新单据材料费单位成本
	private static final String UPDATE_ENTRY_UNITCOST = "update t_cal_calcostrecordentry set funitmaterialcost = fmaterialcost/fbaseqty ,funitactualcost = factualcost/fbaseqty where fentryid = ?";
	/**
	 * Runs after the cost statement in the same transaction, so the unit cost is derived from the
	 * total that has already been raised.
	 */
	private static final String UPDATE_DETAIL_UNITCOST = "update t_cal_costrecord_detail set funitactualcost = factualcost/fbaseqty where fentryid = ?" ;
	
	
	/**
	 * Entry id mapped to the parameters of UPDATE_ENTRY_COST: the difference twice, then the id. A
	 * later put for the same entry replaces the earlier parameters rather than adding to them.
	 */
	private Map<Long,Object[]> updateEntryObjs = new HashMap<Long,Object[]>();
	/**
	 * Entry id mapped to the parameters of UPDATE_DETAIL_COST: the difference, the entry id and
	 * the cost sub-element id.
	 */
	private Map<Long,Object[]> updateDetailObjs = new HashMap<Long,Object[]>();
	/**
	 * Root entry ids with a nonzero difference; only these go to the balance refresh, while split
	 * children are written only through the two maps above.
	 */
	private Set<Long> updateEntryIdSet = new HashSet<Long>();
	
	//成本类型+物料对应的成本要素缓存
	private Map<String,Long[]> subElementMap = new HashMap<String,Long[]>();
	//当前期间ID缓存
	private Map<Long,Long> currentPeriodCache = new HashMap<Long,Long>();
	//错误信息收集
	private List<String> errorInfos = new LinkedList<String>();
	
	/** 记录拆分的单据关系，主单->子单**/
	private Map<Long, Set<Long>> rootToLeaf = new HashMap<Long, Set<Long>>();
	
	/** 子单分录ID对应的基本数量**/
	private Map<Long, BigDecimal> childQtyMap = new HashMap<Long, BigDecimal>();
	/** 成本核算账簿是否按成本要素核算**/
	private Map<Long, Boolean> costAccountIsByElementMap = new HashMap<Long, Boolean>();
	/** 是否走新平衡表*/
	private boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
	
	/**
	 * Works in two phases: computing every difference inside an algo context, then executing the
	 * batches and the balance refresh in one new transaction. A group that fails validation is
	 * skipped, its messages are kept, and the loop continues. The KDBizException is thrown only
	 * after the transaction block, so groups that passed are not rolled back by it.
	 */
	public void updateMaterialCost(List<Map<String,Object>> paramList)  throws KDBizException{

        try (AlgoContext context = Algo.newContext()) {
            // 根据参数更新
            for (Map<String, Object> paramMap : paramList) {
                // 期望的总数量总成本
                BigDecimal qty = (BigDecimal) paramMap.get(PARAMKEY_QTY);
                BigDecimal price = (BigDecimal) paramMap.get(PARAMKEY_PRICE);
                BigDecimal cost =(BigDecimal) paramMap.get(PARAMKEY_COST);
                Long costaccount = (Long) paramMap.get(PARAMKEY_COSTACCOUNT);
                // The cost account is always part of the filter; the caller's filter can only
                // narrow it.
                QFilter filter = new QFilter("costaccount", "=", costaccount);
                QFilter exFilter = (QFilter) paramMap.get(PARAMKEY_FILTER);
                if(exFilter!=null){
                    filter = filter.and(exFilter);
                }
                // 查询单据明细
                DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord_subentity",
                        "id,billno,calorg,costaccount,costaccount.costtype as costtype,period,issplitcreate,issplit,issubbillinvoiceverify,"
                                + "billtype,isvoucher,localcurrency.amtprecision as amtprecision,entry.id as entryid,entry.material as material,"
                                + "entry.baseqty as baseqty,entry.materialcost as materialcost,entry.processcost as processcost,entry.fee as fee,"
                                + "entry.resource as resource,entry.manufacturecost as manufacturecost,entry.actualcost as actualcost,"
                                + "entry.accounttype as accounttype,entry.fatherentryid as fatherentryid,"
                                + "entry.ancestorentryid as ancestorentryid",
                        filter.toArray(), null);
                // 筛选主单（非拆分生成）数据
                DataSet rootBillSet = dataSet.copy().filter("issplitcreate = false");
                // Only non-split entries are validated and repriced; split children follow their
                // root through rootToLeaf.
                List<String> errorList = checkBizLegality(rootBillSet, qty);
                if (errorList.size() > 0) {
                    this.errorInfos.addAll(errorList);
                    continue;
                }

                // Filters dataSet itself, because rootBillSet was built from a copy of it.
                DataSet childBillSet = dataSet.filter("issplitcreate = true");
                buildBillRelations(childBillSet);
                // 计算平均成本
                if (price == null) {
                    // The average price keeps 10 decimals, e.g. cost 10 over qty 3 gives
                    // 3.3333333333; rounding to the currency precision happens per entry below.
                    price = cost.divide(qty, 10, RoundingMode.HALF_UP);
                }
                // 数据准备
                batchBuildElementCache(rootBillSet);
                BigDecimal currentTotalQty = BigDecimal.ZERO;
                BigDecimal currentTotalCost = BigDecimal.ZERO;
                while (rootBillSet.hasNext()) {
                    Row row = rootBillSet.next();
                    Long entryId = row.getLong("entryid");
                    Long material = row.getLong("material");
                    Long costType = row.getLong("costtype");
                    BigDecimal baseqty = row.getBigDecimal("baseqty");
                    int amtPrecision = row.getInteger("amtprecision");
                    BigDecimal newMaterialCost = null;
                    currentTotalQty = currentTotalQty.add(baseqty);
                    // 累计数量等于期望数量说明已到最后一条记录，用总成本减去已分配成本处理尾差
                    if (cost != null && currentTotalQty.compareTo(qty) == 0) {
                        // Example: qty 3, cost 10, precision 2, three entries of 1. The first two
                        // get 3.33 each from price times quantity; on the third the running
                        // quantity reaches 3, so it gets 10 - 6.66 = 3.34 and the total matches
                        // exactly. When no cost is given, only the price branch runs.
                        newMaterialCost = cost.subtract(currentTotalCost).setScale(amtPrecision, RoundingMode.HALF_UP);
                    } else {
                        newMaterialCost = price.multiply(baseqty).setScale(amtPrecision, RoundingMode.HALF_UP);
                    }
                    BigDecimal materialCost = row.getBigDecimal("materialcost");
                    // The difference is stored rather than the new cost, because the SQL adds it
                    // to both material and actual cost.
                    BigDecimal costDiff = newMaterialCost.subtract(materialCost);
                    currentTotalCost = currentTotalCost.add(newMaterialCost);
                    // 调整金额不为0的单据需要更新。
                    putCostUpdateInfo(costDiff, entryId, baseqty, amtPrecision, material, costType, costaccount);

                }
            }
        }
		DBRoute route = new DBRoute("cal");
		// A new transaction is opened so these writes commit or roll back on their own; any
		// RuntimeException marks it for rollback and is rethrown.
		try(TXHandle handle =TX.requiresNew()){
			try{
			if(!updateEntryObjs.isEmpty()){
				// Totals are raised before the unit-cost statements divide them by base quantity,
				// so this order must be kept.
				DB.executeBatch(route, UPDATE_ENTRY_COST, new ArrayList<Object[]>(updateEntryObjs.values()));
				List<Object[]> unitcostParams = new ArrayList<Object[]>(16);
				for(Long entryid : updateEntryObjs.keySet()){
					unitcostParams.add(new Object[]{entryid});
				}
				DB.executeBatch(route, UPDATE_ENTRY_UNITCOST, unitcostParams);
			}
			if(!updateDetailObjs.isEmpty()){
				DB.executeBatch(route, UPDATE_DETAIL_COST, new ArrayList<Object[]>(updateDetailObjs.values()));
				List<Object[]> unitcostParams = new ArrayList<Object[]>(16);
				for(Long entryid : updateDetailObjs.keySet()){
					unitcostParams.add(new Object[]{entryid});
				}
				DB.executeBatch(route, UPDATE_DETAIL_UNITCOST, unitcostParams);
			}
			if(!updateEntryIdSet.isEmpty()){
				// The new balance model works on header ids, so the updated entry ids are first
				// mapped to their cost record ids; the old model takes the entry ids directly.
				if(isNewBalance){
					Set<Long> idSet = new HashSet<Long>();
					try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
							"cal_costrecord", "id", new QFilter("entry.id", "in", updateEntryIdSet).toArray(), null)) {
						for(Row row : dataSet){
							idSet.add(row.getLong("id"));
						}
					}
					new BalanceOpInvoker().invokeCostRecordUpdateBalOp(idSet, BalanceSourceEnum.COST_UPDATE_INTERFACE);
				}else{
					new BalanceCalculator().updateBalance4Others(updateEntryIdSet.toArray(), BalanceSourceEnum.COST_UPDATE_INTERFACE);
				}
			}
			}catch(RuntimeException e){
				handle.markRollback();
				throw e;
			}
		}
		// Messages from every failed group are joined with semicolons into one exception.
		if(!errorInfos.isEmpty()){
			ErrorCode errorcode = new ErrorCode(BILL_CKECK_ERROR_CODE, String.format(ResManager.loadKDString("接口校验出现异常：%1$s", "MaterialCostUpdator_1", "fi-cal-mservice", new Object[0]), String.join(";", errorInfos)));
			throw new KDBizException(errorcode, errorInfos.toArray());
		}
	}

	/**
	 * Records the difference for a root entry and spreads it over its split children in proportion
	 * to quantity. A zero difference records nothing, so the entry is neither rewritten nor
	 * refreshed in the balance. Each child gets costDiff times childQty divided by the root
	 * quantity, rounded to amtPrecision, e.g. 10.00 * 1 / 3 = 3.33. Children are rounded
	 * separately, so their sum can differ from the root difference. Children use the root's
	 * material and cost type for the sub-element.
	 */
	private void putCostUpdateInfo(BigDecimal costDiff,Long entryId,BigDecimal qty, int amtPrecision, Long material, Long costType, Long costaccount)  {
		if(costDiff.compareTo(BigDecimal.ZERO)==0){
			return;
		}
		updateEntryIdSet.add(entryId);
		//更新单据成本
		updateEntryObjs.put(entryId, new Object[]{costDiff,costDiff,entryId});
		updateDetailObjs.put(entryId, new Object[]{costDiff,entryId,getSubElementID(costaccount,material, costType)});
		// 按子单数量比例把成本差额分摊到拆分子单
		Set<Long> leafEntryIDs = rootToLeaf.get(entryId);
		if (null == leafEntryIDs || leafEntryIDs.isEmpty()) {
			return;
		}
		BigDecimal dividedCost = BigDecimal.ZERO;
		Map<Long, BigDecimal> parentCostCache = new HashMap<Long, BigDecimal>();
		for (Long leafEntryId : leafEntryIDs) {
			BigDecimal cost = null;
			cost = costDiff.multiply(childQtyMap.get(leafEntryId)).divide(qty, amtPrecision, RoundingMode.HALF_UP);
			updateEntryObjs.put(leafEntryId, new Object[]{cost,cost,leafEntryId});
			updateDetailObjs.put(leafEntryId, new Object[]{cost,leafEntryId,getSubElementID(costaccount,material, costType)});
			dividedCost = dividedCost.add(cost);
		}
		for (Map.Entry<Long, BigDecimal> entry : parentCostCache.entrySet()) {
			Long childEntryId = entry.getKey();
			BigDecimal childCost = entry.getValue();
			updateEntryObjs.put(entry.getKey(), new Object[]{childCost,childCost,childEntryId});
			updateDetailObjs.put(entry.getKey(), new Object[]{childCost,childEntryId,getSubElementID(costaccount,material, costType)});
		}
	}
	

	protected final void putRootToLeafRelation(Long rootId, Long leafId) {
        Set<Long> leafIds = rootToLeaf.get(rootId);
        if(leafIds == null) {
        	leafIds = new HashSet<Long>(); 
        	rootToLeaf.put(rootId, leafIds);
        }
        leafIds.add(leafId);
    }

    /**
     * Records the base quantity of every split-created row, but links a row to its ancestor entry
     * only when its issplit flag is false, so only those rows receive a share of the root's
     * difference.
     */
    protected final void buildBillRelations(DataSet childBillSet) {
    	while(childBillSet.hasNext()){
    		Row row = childBillSet.next();
    		Long entryId = row.getLong("entryid");
    		Long rootId = row.getLong("ancestorentryid");
            BigDecimal qty = row.getBigDecimal("baseqty");
            childQtyMap.put(entryId, qty);
            if (!row.getBoolean("issplit")) {
                putRootToLeafRelation(rootId, entryId);
            }
        }
    }
    
    /**
     * Reads a copy, so the caller's rows stay unread for the costing loop.
     */
    protected void batchBuildElementCache(DataSet rootBill) {
    	subElementMap.putAll(CostElementHelper.getCostElementsByMaterial(rootBill.copy()));
    }
	
	/**
	 * Without element accounting, the first default material element is returned. Otherwise the
	 * key costType|material is looked up, and a missing key is filled with the default elements so
	 * later calls hit the cache. The first element of the array is returned in every case.
	 */
	protected final long getSubElementID(Long costaccount,Long material, Long costType) {
		if(isByElement(costaccount) == false){
			return CostElementHelper.getDefaultMaterialElements()[0];
		}
		String key = costType + "|" + material;
		Long[] elements = subElementMap.get(key);
		if(elements == null){
			elements = CostElementHelper.getDefaultMaterialElements();
			subElementMap.put(key, elements);
		}
		return  elements[0];
	}
	
	/**
	 * Asks ParamsHelper once per cost account and caches the flag for later entries.
	 */
	protected final Boolean isByElement(Long costaccount) {
		Boolean isByElement = costAccountIsByElementMap.get(costaccount);
		if(isByElement == null){
			isByElement = ParamsHelper.getCostElementByCostAccount(costaccount);
			costAccountIsByElementMap.put(costaccount, isByElement);
		}
		return  isByElement;
	}
	
	/**
	 * Returns at once with a single message when no root rows match, or when their summed baseqty
	 * differs from qty; compareTo ignores scale, so 3.00 matches 3. Otherwise it collects one
	 * message per offending row for valuation method, generated voucher, earlier period and
	 * invoice-verified split children, so one row can yield several messages.
	 */
	protected final List<String> checkBizLegality(DataSet rootBillSet, BigDecimal qty) {
        List<String> errorInfos = new LinkedList<String>();
        if (rootBillSet.isEmpty()) {
            errorInfos.add(ResManager.loadKDString("依据过滤条件没有查询出任何单据。", "MaterialCostUpdateServiceImpl_0", "fi-cal-mservice", new Object[0]));
            return errorInfos;
        }
        DataSet sumDataSet = rootBillSet.copy().groupBy().sum("baseqty", "baseqty").finish();
        BigDecimal currentTotalQty = sumDataSet.next().getBigDecimal("baseqty");
        if (currentTotalQty.compareTo(qty) != 0) {
            String content = String.format(ResManager.loadKDString("本次更新期望总数量%1$s与实际总数量%2$s不一致。", "MaterialCostUpdateServiceImpl_14", "fi-cal-mservice", new Object[0]), qty.stripTrailingZeros().toPlainString(),
                    currentTotalQty.stripTrailingZeros().toPlainString());
            errorInfos.add(content);
            return errorInfos;
        }
        DataSet accountTypeSet = rootBillSet.copy().filter("accounttype in ('" + AccountTypeEnum.FIN_FOUT.getValue() + "','" + AccountTypeEnum.MOVE_ADD_AVERAGE.getValue()+"')");
        while (accountTypeSet.hasNext()) {
            String content = String.format(ResManager.loadKDString("单据“%1$s”的计价方法为实时移动或先进先出不允许更新", "MaterialCostUpdateServiceImpl_15", "fi-cal-mservice", new Object[0]), accountTypeSet.next().getString("billno"));
            errorInfos.add(content);
        }
        DataSet voucherSet = rootBillSet.copy().filter("isvoucher = true");
        while (voucherSet.hasNext()) {
            String content = String.format(ResManager.loadKDString("单据%1$s已生成凭证不允许更新。", "MaterialCostUpdateServiceImpl_16", "fi-cal-mservice", new Object[0]), voucherSet.next().getString("billno"));
            errorInfos.add(content);
        }
        DataSet periodSet = rootBillSet.copy();
        while (periodSet.hasNext()) {
            Row row = periodSet.next();
            // Only periods before the account's current period are rejected; the current and later
            // periods pass.
            if (row.getLong("period").compareTo(getCurrentPeriodID(row.getLong("costaccount"))) < 0) {
                String content = String.format(ResManager.loadKDString("单据“%1$s”为往期单据不允许更新。", "MaterialCostUpdateServiceImpl_17", "fi-cal-mservice", new Object[0]), row.getString("billno"));
                errorInfos.add(content);
            }
        }
        DataSet invoiceSet = rootBillSet.copy().filter("billtype = " + IM_PURINBILL_STD_BT_S);
        invoiceSet = invoiceSet.filter("issubbillinvoiceverify = true");
        while (invoiceSet.hasNext()) {
            String content = String.format(ResManager.loadKDString("单据“%1$s”子单已发票核销不允许更新。", "MaterialCostUpdateServiceImpl_18", "fi-cal-mservice", new Object[0]), invoiceSet.next().getString("billno"));
            errorInfos.add(content);
        }
        return errorInfos;

    }

    /**
     * Caches the current period id per cost account, since the period check asks for it on every
     * row.
     */
    protected Long getCurrentPeriodID(Long costAccountID) {
        Long periodId = currentPeriodCache.get(costAccountID);
        if (periodId == null) {
            periodId = PeriodHelper.getCurrentPeriod(costAccountID).getLong("id");
            currentPeriodCache.put(costAccountID, periodId);
        }
        return periodId;
    }
}
