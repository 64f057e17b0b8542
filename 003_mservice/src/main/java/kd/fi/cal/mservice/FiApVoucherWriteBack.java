/*
 * Writes voucher results for AP finance bills back onto inventory cost records and cost adjust
 * bills. batchFiApWriteBack receives a map from voucher id to AP bill ids plus the voucher
 * numbers. It splits the bills by their written-off flag and follows ap_verifyrecord rows from
 * each bill to cal_costrecord rows. doWriteBack then runs once for each group. The operation code,
 * voucher maps and id sets sit in instance fields that every step reads, so batchFiApWriteBack
 * must assign them before the public batchCostAdjustWriteBack is used. Code "1" (or "7") stamps
 * voucher fields and adds tracker and cal_voucher rows, "2" clears them and deletes cal_voucher
 * rows, and any other code only rewrites the voucher number.
 */
package kd.fi.cal.mservice;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.cal.common.enums.DischargeTypeEnum;
import kd.fi.cal.common.util.CommonUtils;

public class FiApVoucherWriteBack {

	private static final Log logger = LogFactory.getLog(FiApVoucherWriteBack.class);

	/**
	 * Operation code: "1" generates, "2" deletes, and any other value only rewrites the voucher
	 * number; "7" is turned into "1" on entry.
	 */
	private String voucherOperationValue;

	/**
	 * Maps each voucher id to the ap_finapbill ids it was made from; every per-voucher map in this
	 * class is keyed from it.
	 */
	private Map<Long, Set<Long>> voucherBillMap;
	/**
	 * Cost record ids of the phase in progress; each phase replaces it before its doWriteBack can
	 * see a non-empty map, so the update and adjust-bill steps use that phase's ids.
	 */
	private Set<Long> recordAllIdSet = new HashSet<>(16);
	/**
	 * Cost records found for written-off bills whose ischargeoff flag is false; they are not
	 * stamped themselves but are the invbillid values used to find adjust bills in
	 * getVouAdjIdsMap.
	 */
	private Set<Long> recordChargeOffCostIdSet = new HashSet<>(16);
	/**
	 * Voucher id to the voucher number passed by the caller; used in number-only mode and in log
	 * lines.
	 */
	private Map<Long, String> voucherNumMap;
	/**
	 * Keys of the form voucherId+billType+sourceBillId for ai_daptracker rows that already exist,
	 * so getDapTracks adds no duplicate trackers.
	 */
	private Set<String> hasDapVouTypeIdStrs = new HashSet<>(16);

	/**
	 * Entry point for a single voucher: wraps the bill ids and number into one-entry maps and
	 * delegates.
	 */
	public void fiApWriteBack(String voucherOperationValue, Set<Long> ids, long voucherid, String voucherNumber) {
		final Map<Long, Set<Long>> voucherBillMap = new HashMap<>(8);
		voucherBillMap.put(voucherid, ids);
		Map<Long, String> voucherNumMap = new HashMap<>(8);
		voucherNumMap.put(voucherid, voucherNumber);
		batchFiApWriteBack(voucherOperationValue, voucherBillMap, voucherNumMap);
	}

	/**
	 * Runs the whole write-back in a transaction from TX.requiresNew; any Throwable marks it for
	 * rollback, is logged and is rethrown, so the caller still sees the failure.
	 */
	public void batchFiApWriteBack(String voucherOperationValue, Map<Long, Set<Long>> voucherBillMap,
								   Map<Long, String> voucherNumMap) {

		try (TXHandle tx = TX.requiresNew()) {
			try {
				doBatchFiApWriteBack(voucherOperationValue, voucherBillMap, voucherNumMap);
			} catch (Throwable e) {
				tx.markRollback();
				logger.error("FiApVoucherWriteBack-batchFiApWriteBack", e);
				throw e;
			}
		}
	}

	private void doBatchFiApWriteBack(String voucherOperationValue, Map<Long, Set<Long>> voucherBillMap,
									  Map<Long, String> voucherNumMap) {
		// Assigns the shared fields first because every later helper reads them rather than
		// parameters; hasDapVouTypeIdStrs needs voucherBillMap and the normalized code, so it is
		// loaded only after both are set.
		long startTime = TimeServiceHelper.now().getTime();
		this.voucherNumMap = voucherNumMap;
		this.voucherBillMap = voucherBillMap;
		this.voucherOperationValue = voucherOperationValue;
		if ("7".equals(this.voucherOperationValue)) {
			this.voucherOperationValue = "1";
		}

		hasDapVouTypeIdStrs = getDbDapVouTypeIdStrSet();

		// Flattens the bill ids of all vouchers, so a bill used by two vouchers is queried once;
		// results are mapped back per voucher later.
		Set<Long> srcApBillIdSet = new HashSet<>(16);
		for (Set<Long> set : this.voucherBillMap.values()) {
			srcApBillIdSet.addAll(set);
		}
		Set<Long> apBillIds = new HashSet<>(16);
		Set<Long> chargeOffedApBillIds = new HashSet<>(16);
		Map<Long, Long> apfinapbillSouMap = new HashMap<>(16);
		// Fills three outputs in one query: non-written-off ids, written-off ids, and a
		// source-bill to written-off-bill map used to route adjust bills.
		splitApBillIds(srcApBillIdSet, apBillIds, chargeOffedApBillIds, apfinapbillSouMap);

		// The non-written-off group runs fully before the written-off group, because each phase
		// overwrites recordAllIdSet for its own doWriteBack.
		Map<Long, Set<Long>> notChargeOffVouIdCostRecIdsMap = getNotChargeOffVouIdCostRecIdsMap(apBillIds);
		doWriteBack(notChargeOffVouIdCostRecIdsMap, false, apfinapbillSouMap);

		Map<Long, Set<Long>> chargeOffVouIdCostRecIdsMap = getChargeOffVouIdCostRecIdsMap(chargeOffedApBillIds);
		doWriteBack(chargeOffVouIdCostRecIdsMap, true, apfinapbillSouMap);
		logger.info("fiApWriteBack-准备数据耗时：" + (TimeServiceHelper.now().getTime() - startTime) + "ms");
	}

	/**
	 * Reads each ap_finapbill once. Bills with iswrittenoff true go to chargeOffedApBillIds and
	 * add sourcebillid to bill id in apfinapbillSouMap; all others go to apBillIds. Ids with no
	 * row land in neither set, and if two written-off bills share a source bill, the later row
	 * wins.
	 */
	private void splitApBillIds(Set<Long> srcApBillIdSet, Set<Long> apBillIds, Set<Long> chargeOffedApBillIds,
								Map<Long, Long> apfinapbillSouMap) {

		QFilter billIdF = new QFilter("id", QCP.in, srcApBillIdSet);
		try (DataSet apBillDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "ap_finapbill",
				"id,iswrittenoff,sourcebillid", new QFilter[] { billIdF }, null)) {
			for (Row row : apBillDs) {
				Long billId = row.getLong("id");
				Long sourcebillid = row.getLong("sourcebillid");
				if (row.getBoolean("iswrittenoff")) {
					chargeOffedApBillIds.add(billId);
					apfinapbillSouMap.put(sourcebillid, billId);
				} else {
					apBillIds.add(billId);
				}
			}
		}

	}

	/**
	 * Trace for a written-off bill: voucher V holds bill 20; an AP-to-AP verify row pairs 20 with
	 * bill 15; verify record 300 links 15 to inbound bill 900; cost record 7000 with writeoffid
	 * 300, bizbillid 900 and ischargeoff true then gives V to {7000}. Empty input returns an empty
	 * map, so doWriteBack skips this phase.
	 */
	private Map<Long, Set<Long>> getChargeOffVouIdCostRecIdsMap(Set<Long> apBillIdSet) {

		Map<Long, Set<Long>> vouIdCostRecIdsMap = new HashMap<>(16);
		if (apBillIdSet.isEmpty()) {
			return vouIdCostRecIdsMap;
		}

		Map<Long, Set<Long>> chargeOffApBillIdsMap = getChargeOffApBillIds(apBillIdSet);

		Set<Long> allChargeOffedApIds = new HashSet<>(16);
		for (Set<Long> chargeOffedApIds : chargeOffApBillIdsMap.values()) {
			allChargeOffedApIds.addAll(chargeOffedApIds);
		}

		Set<Long> purBillIds = new HashSet<>(16);
		Map<Long, Set<Long>> chargeOffedApIdWfRecIds = getChargeOffedApIdWfRecIdsMap(allChargeOffedApIds, purBillIds);

		Set<Long> allChargeOffedRecIds = new HashSet<>(16);
		for (Set<Long> wfRecIds : chargeOffedApIdWfRecIds.values()) {
			allChargeOffedRecIds.addAll(wfRecIds);
		}

		Map<Long, Set<Long>> wfRecIdCostRecIdsMap = new HashMap<>(16);
		Set<Long> recordAllIdSet = getChargeOffCostRecIdsAndWfRecMap(allChargeOffedRecIds, purBillIds,
				wfRecIdCostRecIdsMap);
		this.recordAllIdSet = recordAllIdSet;
		// No charge-off cost record matched, so the map is returned empty and doWriteBack skips;
		// recordAllIdSet and recordChargeOffCostIdSet have already been updated by then.
		if (wfRecIdCostRecIdsMap.isEmpty()) {
			return vouIdCostRecIdsMap;
		}

		Map<Long, Set<Long>> apBillIdWfRecIdsMap = getChargeOffApIdRecIdsMap(chargeOffApBillIdsMap,
				chargeOffedApIdWfRecIds);
		vouIdCostRecIdsMap = getVouIdCostRecIdMap(apBillIdWfRecIdsMap, wfRecIdCostRecIdsMap);
		return vouIdCostRecIdsMap;
	}

	/**
	 * Joins the two hops so each written-off bill maps straight to the verify record ids of every
	 * bill it was paired with; a bill whose partners have no records still gets an empty set.
	 */
	private Map<Long, Set<Long>> getChargeOffApIdRecIdsMap(Map<Long, Set<Long>> chargeOffApBillIdsMap,
			Map<Long, Set<Long>> chargeOffedApIdWfRecIds) {
		Map<Long, Set<Long>> apBillIdWfRecIdsMap = new HashMap<>(16);
		for (Map.Entry<Long, Set<Long>> entry : chargeOffApBillIdsMap.entrySet()) {
			Long chargeOffApId = entry.getKey();
			Set<Long> chargeOffedApIds = entry.getValue();
			Set<Long> wfRecIds = apBillIdWfRecIdsMap.computeIfAbsent(chargeOffApId, k -> new HashSet<>(16));

			for (Long chargeOffedApId : chargeOffedApIds) {
				Set<Long> chargeOffedWfRecIds = chargeOffedApIdWfRecIds.get(chargeOffedApId);
				if (chargeOffedWfRecIds == null || chargeOffedWfRecIds.isEmpty()) {
					continue;
				}
				wfRecIds.addAll(chargeOffedWfRecIds);
			}
		}
		return apBillIdWfRecIdsMap;
	}

	/**
	 * Counts only verify records whose main bill is one of the three inbound bill types, whose
	 * entry is an AP bill and whose entry is marked written off; the main bill ids go into
	 * purBillIds so cost records can be matched by bizbillid.
	 */
	private Map<Long, Set<Long>> getChargeOffedApIdWfRecIdsMap(Set<Long> allChargeOffedApIds, Set<Long> purBillIds) {
		Map<Long, Set<Long>> chargeOffedApIdWfRecIds = new HashMap<>(16);
		QFilter chargeOffAssBillIdF = new QFilter("entry.e_billid", QCP.in, allChargeOffedApIds);
		Set<String> billtypeSet = new HashSet<>(16);
		billtypeSet.add("im_purinbill");
		billtypeSet.add("im_mdc_ominbill");
		billtypeSet.add("im_ospurinbill");
		QFilter mainBillTypeF = new QFilter("billtype", QCP.in, billtypeSet);
		QFilter chargeOffassBillTypeF = new QFilter("entry.e_billtype", QCP.equals, "ap_finapbill");
		QFilter chargeOffedF = new QFilter("entry.e_hadwrittenoff", QCP.equals, true);
		QFilter[] filters = new QFilter[] { chargeOffAssBillIdF, mainBillTypeF, chargeOffassBillTypeF,
				chargeOffedF };
		try (DataSet chargeOffDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "ap_verifyrecord",
				"id,billid,entry.e_billid as e_billid", filters, null)) {
			for (Row row : chargeOffDs) {
				Set<Long> chargeOffedWfRecIds = chargeOffedApIdWfRecIds.computeIfAbsent(row.getLong("e_billid"),
						k -> new HashSet<>(16));
				chargeOffedWfRecIds.add(row.getLong("id"));
				purBillIds.add(row.getLong("billid"));
			}
		}

		return chargeOffedApIdWfRecIds;
	}

	/**
	 * For each given bill, finds the AP bills it was verified against in AP-to-AP verify records;
	 * the key is the entry bill (the caller's bill) and the values are the main bill ids.
	 */
	private Map<Long, Set<Long>> getChargeOffApBillIds(Set<Long> apBillIdSet) {

		Map<Long, Set<Long>> chargeOffApBillIdsMap = new HashMap<>(16);
		QFilter assBillIdF = new QFilter("entry.e_billid", QCP.in, apBillIdSet);
		QFilter billTypeF = new QFilter("billtype", QCP.equals, "ap_finapbill");
		QFilter assBillTypeF = new QFilter("entry.e_billtype", QCP.equals, "ap_finapbill");

		try (DataSet billDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "ap_verifyrecord",
				"billid,entry.e_billid as e_billid", new QFilter[] { assBillIdF, billTypeF, assBillTypeF }, null)) {
			for (Row row : billDs) {
				Set<Long> chargeOffedApIds = chargeOffApBillIdsMap.computeIfAbsent(row.getLong("e_billid"), k -> new HashSet<>(16));
				chargeOffedApIds.add(row.getLong("billid"));
			}
		}
		return chargeOffApBillIdsMap;
	}

	/**
	 * Path for bills that are not written off: bill to verify record ids and their main bill ids,
	 * then cost records with ischargeoff false. Returns an empty map as soon as a hop finds
	 * nothing.
	 */
	private Map<Long, Set<Long>> getNotChargeOffVouIdCostRecIdsMap(Set<Long> apBillIdSet) {
		Map<Long, Set<Long>> vouIdCostRecIdsMap = new HashMap<>(16);
		if (apBillIdSet.isEmpty()) {
			return vouIdCostRecIdsMap;
		}

		Map<Long, Set<Long>> apBillIdWfRecIdsMap = new HashMap<>(16);
		Set<Long> writeOffAllIdSet = new HashSet<>(16);
		Set<Long> mainBillIdSet = new HashSet<>(16);
		getWriteOffIdAndPurInIds(apBillIdSet, apBillIdWfRecIdsMap, writeOffAllIdSet, mainBillIdSet);
		if (writeOffAllIdSet.isEmpty()) {
			return vouIdCostRecIdsMap;
		}

		Map<Long, Set<Long>> wfRecIdCostRecIdsMap = new HashMap<>(writeOffAllIdSet.size());
		Set<Long> recordAllIdSet = getCostRecIdsAndWfRecMap(writeOffAllIdSet, mainBillIdSet, wfRecIdCostRecIdsMap,
				false);
		this.recordAllIdSet = recordAllIdSet;
		if (wfRecIdCostRecIdsMap.isEmpty()) {
			return vouIdCostRecIdsMap;
		}

		vouIdCostRecIdsMap = getVouIdCostRecIdMap(apBillIdWfRecIdsMap, wfRecIdCostRecIdsMap);
		return vouIdCostRecIdsMap;
	}

	/**
	 * Voucher info is loaded before collecting because op "1" reads billno, org, book type and
	 * period from it. The adjust ids are computed before the cost record updates but written after
	 * them, with trackers enabled.
	 */
	private void doWriteBack(Map<Long, Set<Long>> vouIdCostRecIdsMap, boolean isChargeOff,
			Map<Long, Long> apfinapbillSouMap) {

		if (vouIdCostRecIdsMap.isEmpty()) {
			logger.info("fiApWriteBack-doWriteBack-数据为空");
			return;
		}

		Long startTime = TimeServiceHelper.now().getTime();
		logger.info("fiApWriteBack-doWriteBack- start");

		Map<Long, DynamicObject> voucherIdVouInfoDycMap = getVouIdVouInfoMap();

		Map<Long, Set<Long>> voucherAdjustBillIdsMap = getVouAdjIdsMap(vouIdCostRecIdsMap, isChargeOff,
				apfinapbillSouMap);

		Set<DynamicObject> needAddDapTrackSet = new HashSet<>(voucherBillMap.size());
		Set<DynamicObject> needAddCalVoucherSet = new HashSet<>(voucherBillMap.size());
		List<Object[]> updateCostRecParamList = new ArrayList<>(recordAllIdSet.size());
		int costRecordSize = recordAllIdSet.size();

		String voucherOperation = getVoucherOperationName();
		// iterator().next() throws NoSuchElementException when voucherNumMap is empty, so callers
		// must pass at least one voucher number.
		Map.Entry<Long, String> firstVoucher = voucherNumMap.entrySet().iterator().next();
		logger.info("fiApWriteBack-开始" + voucherOperation + "反写，凭证id为" + firstVoucher.getKey() + ",核算成本记录单量为"
				+ costRecordSize + "条：" );

		Set<Long> needDelVouIds = collectUpdateData( vouIdCostRecIdsMap, voucherIdVouInfoDycMap,
				needAddDapTrackSet, needAddCalVoucherSet, updateCostRecParamList);

		updateCostRec2Db( needDelVouIds, needAddDapTrackSet, needAddCalVoucherSet,
				updateCostRecParamList);

		batchCostAdjustWriteBack(voucherAdjustBillIdsMap, voucherIdVouInfoDycMap, true);

		logger.info("fiApWriteBack-结束" + voucherOperation + "反写，凭证id为" + firstVoucher.getKey()
				+ "，单量为" + costRecordSize + "条，耗时：" + (TimeServiceHelper.now().getTime() - startTime) + "ms" );
	}

	/**
	 * Matches cost records whose entry writeoffid is one of the verify record ids, whose
	 * dischargetype is A or B, whose bizbillid is a collected main bill, and whose ischargeoff
	 * equals the flag. Returns all matched ids and fills writeoffid to cost record ids; a record
	 * with several matching entries is listed under each writeoffid.
	 */
	private Set<Long> getCostRecIdsAndWfRecMap(Set<Long> writeOffAllIdSet, Set<Long> mainBillIdSet,
			Map<Long, Set<Long>> writeOffIdCostRecIdMap, boolean isChargeOffed) {
		Set<Long> recordAllIdSet = new HashSet<>(writeOffAllIdSet.size());
		QFilter q = new QFilter("entry.writeoffid", QCP.in, writeOffAllIdSet);
		q.and("dischargetype", QCP.in, new String[] { "A", "B" });
		q.and("bizbillid", QCP.in, mainBillIdSet);
		q.and("ischargeoff", QCP.equals, isChargeOffed);
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord",
				"id,entry.writeoffid", new QFilter[] { q }, null)) {
			for (Row row : dataSet) {
				recordAllIdSet.add(row.getLong("id"));
				Set<Long> records = writeOffIdCostRecIdMap.get(row.getLong("entry.writeoffid"));
				if (records == null) {
					records = new HashSet<>(16);
					writeOffIdCostRecIdMap.put(row.getLong("entry.writeoffid"), records);
				}
				records.add(row.getLong("id"));
			}
		}
		return recordAllIdSet;
	}

	/**
	 * Uses the same filter without ischargeoff. Rows with the flag true are returned and mapped;
	 * rows with it false go only to recordChargeOffCostIdSet, where they feed the adjust-bill
	 * lookup.
	 */
	private Set<Long> getChargeOffCostRecIdsAndWfRecMap(Set<Long> writeOffAllIdSet, Set<Long> mainBillIdSet,
			Map<Long, Set<Long>> writeOffIdCostRecIdMap) {
		Set<Long> recordAllIdSet = new HashSet<>(writeOffAllIdSet.size());
		QFilter q = new QFilter("entry.writeoffid", QCP.in, writeOffAllIdSet);
		q.and("dischargetype", QCP.in, new String[] { "A", "B" });
		q.and("bizbillid", QCP.in, mainBillIdSet);
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord",
				"id,entry.writeoffid,ischargeoff", new QFilter[] { q }, null)) {
			for (Row row : dataSet) {
				boolean ischargeoff = row.getBoolean("ischargeoff");
				if (ischargeoff) {
					recordAllIdSet.add(row.getLong("id"));
					Set<Long> records = writeOffIdCostRecIdMap.get(row.getLong("entry.writeoffid"));
					if (records == null) {
						records = new HashSet<>(16);
						writeOffIdCostRecIdMap.put(row.getLong("entry.writeoffid"), records);
					}
					records.add(row.getLong("id"));
				}else {
					recordChargeOffCostIdSet.add(row.getLong("id"));
				}
			}
		}

		return recordAllIdSet;
	}

	/**
	 * Persists what collectUpdateData gathered, one chunk at a time from CommonUtils split
	 * helpers, each chunk in its own TX.requiresNew. Op "1" stamps the finance voucher fields,
	 * saves trackers and cal_voucher rows, then raises fisvoucher. Op "2" deletes cal_voucher
	 * rows, clears the stamps and recomputes fisvoucher. Any other code updates only the number.
	 */
	private void updateCostRec2Db(Set<Long> delVouchers,
			Set<DynamicObject> dapTrackSet, Set<DynamicObject> calVoucherSet,
			List<Object[]> paramList) {
		if ("1".equals(voucherOperationValue)) {
			if (!paramList.isEmpty()) {
				List<List<Object[]>> splitList = CommonUtils.getSplitList(paramList);
				for (List<Object[]> list : splitList) {
					try (TXHandle h1 = TX.requiresNew()) {
						// Placeholders are bound in the order billno, voucher id, record id,
						// matching the Object[] rows built in collectUpdateData.
						String updateSql = "update t_cal_calcostrecord set fisfivoucher = '1',ffivouchernum = ?,ffivoucherid = ? where fid = ?";
						DB.executeBatch(DBRoute.of("cal"), updateSql, list);
					}
				}
			}
			if (!dapTrackSet.isEmpty()) {
				List<Set<DynamicObject>> splitList = CommonUtils.getSplitDynList(dapTrackSet);
				for (Set<DynamicObject> set : splitList) {
					try (TXHandle h1 = TX.requiresNew()) {
						SaveServiceHelper.save(set.toArray(new DynamicObject[0]));
					}
				}
			}
			if (!calVoucherSet.isEmpty()) {
				List<Set<DynamicObject>> splitList = CommonUtils.getSplitDynList(calVoucherSet);
				for (Set<DynamicObject> set : splitList) {
					try (TXHandle h1 = TX.requiresNew()) {
						SaveServiceHelper.save(set.toArray(new DynamicObject[0]));
					}
				}
			}

			// Runs after the finance voucher stamps, so the aggregate fisvoucher flag is raised
			// only once those stamps are written.
			if (!recordAllIdSet.isEmpty()) {
				List<Set<Long>> splitList = CommonUtils.getSplitList(recordAllIdSet);
				for (Set<Long> set : splitList) {
					try (TXHandle h1 = TX.requiresNew()) {
						writeBackIsVoucherSelect(set);
					}
				}
			}

		}else if("2".equals(voucherOperationValue)){
			if (!delVouchers.isEmpty()) {
				List<Set<Long>> splitList = CommonUtils.getSplitList(delVouchers);
				for (Set<Long> set : splitList) {
					try (TXHandle h1 = TX.requiresNew()) {
						delCalVouchers(set);
					}
				}
			}

			if (!recordAllIdSet.isEmpty()) {
				List<Set<Long>> splitList = CommonUtils.getSplitList(recordAllIdSet);
				for (Set<Long> set : splitList) {
					try (TXHandle h1 = TX.requiresNew()) {
						// Order matters here: writeBackIsVoucherUncheck decides partly from the
						// isfivoucher flag, so it must come after this clear in the same chunk.
						DB.execute(DBRoute.of("cal"), "update t_cal_calcostrecord set fisfivoucher = '0',ffivouchernum = ' ',ffivoucherid = 0 where fid in (" + StringUtils.join(set.toArray(), ',') +")");
						writeBackIsVoucherUncheck(set);
					}
				}
			}
		} else {
			if (!paramList.isEmpty()) {
				List<List<Object[]>> splitList = CommonUtils.getSplitList(paramList);
				for (List<Object[]> list : splitList) {
					try (TXHandle h1 = TX.requiresNew()) {
						// Number-only mode binds the voucher number, then the record id.
						String updateSql = "update t_cal_calcostrecord set ffivouchernum = ? where fid = ?";
						DB.executeBatch(DBRoute.of("cal"), updateSql, list);
					}
				}
			}
		}
	}

	/**
	 * Builds the update inputs per voucher in voucherBillMap and skips vouchers with no cost
	 * records. It returns the voucher ids whose cal_voucher rows must be deleted; that set is
	 * filled only in op "2".
	 */
	private Set<Long> collectUpdateData( Map<Long, Set<Long>> voucherRecordIdsMap,
			Map<Long, DynamicObject> voucherMap, Set<DynamicObject> dapTrackSet,
			Set<DynamicObject> calVoucherSet, List<Object[]> paramList) {
		Set<Long> delVouchers = new HashSet<>(voucherBillMap.size());
		Map<Long, Set<DynamicObject>> voucherRecordInfosMap = getVouIdCostRecInfoMap(voucherRecordIdsMap);
		// Existing voucherid_costrecordid pairs, so getCalVouchers does not create a second
		// cal_voucher row for the same voucher and record.
		Set<String> hasVoucherSet = getDbVouRecIdStrSet();

		for (Map.Entry<Long, Set<Long>> entry : voucherBillMap.entrySet()) {
			Long voucherid = entry.getKey();
			String voucherNumber = voucherNumMap.get(voucherid);
			Set<Long> recordIdSet = voucherRecordIdsMap.get(voucherid);
			Set<DynamicObject> costRecords = voucherRecordInfosMap.get(voucherid);
			if (recordIdSet == null || recordIdSet.isEmpty()) {
				continue;
			}
			if ("1".equals(voucherOperationValue)) {
				DynamicObject voucher = voucherMap.get(voucherid);
				for (Long recordId : recordIdSet) {
					paramList.add(new Object[] { voucher.get("billno"), voucher.getPkValue(), recordId });
				}
				dapTrackSet.addAll(getDapTracks("cal_costrecord_subentity", voucher, recordIdSet));
				// Cost-record cal_voucher rows are created with voucher source "C" and voucher
				// type "A".
				calVoucherSet.addAll(getCalVouchers(costRecords, hasVoucherSet, voucher, "C", "A"));

			} else if ("2".equals(voucherOperationValue)) {
				delVouchers.add(voucherid);

			} else {
				for (Long recordId : recordIdSet) {
					paramList.add(new Object[] { voucherNumber, recordId });
				}
			}
		}

		return delVouchers;
	}

	/**
	 * Returns an empty set for delete, since no trackers are created then; otherwise collects keys
	 * for the four cost record and cost adjust bill types.
	 */
	private Set<String> getDbDapVouTypeIdStrSet() {
		Set<String> hasDapVouTypeIdStrs = new HashSet<>(16);
		if ("2".equals(voucherOperationValue)) {
			return hasDapVouTypeIdStrs;
		}
		QFilter vouIdF = new QFilter("voucherid", QCP.in, voucherBillMap.keySet());
		QFilter billTypeF = new QFilter("billType", QCP.in,
				new String[] { "cal_costrecord_subentity", "cal_costrecord", "cal_costadjust_subentity",
						"cal_costadjustbill" });
		try (DataSet hasDapDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "ai_daptracker",
				"voucherid,billType,sourcebillid", new QFilter[] { vouIdF, billTypeF }, null)) {
			for (Row row : hasDapDs) {
				Long vouId = row.getLong("voucherid");
				String billType = row.getString("billType");
				Long billId = row.getLong("sourcebillid");
				// Example: voucher 1001, type cal_costrecord_subentity and source 55 give
				// "1001cal_costrecord_subentity55"; getDapTracks builds the same string, so both
				// formats must stay identical.
				String vouTypeIdStr = vouId + billType + billId;
				hasDapVouTypeIdStrs.add(vouTypeIdStr);
			}
		}
		return hasDapVouTypeIdStrs;
	}

	/**
	 * Localized label used only in log lines: "generate voucher" for "1", "delete voucher" for
	 * "2", and empty for any other code.
	 */
	private String getVoucherOperationName() {
		String voucherOperation = "";
		if ("1".equals(voucherOperationValue)) {
			voucherOperation = ResManager.loadKDString("生成凭证", "VoucherWriteBackServiceImpl_1", "fi-cal-mservice");
		} else if ("2".equals(voucherOperationValue)) {
			voucherOperation = ResManager.loadKDString("删除凭证", "VoucherWriteBackServiceImpl_2", "fi-cal-mservice");
		}
		return voucherOperation;
	}

	/**
	 * Returns voucher id to the cost adjust bill ids that batchCostAdjustWriteBack should stamp,
	 * found by the adjust bills' invbillid entries.
	 */
	private Map<Long, Set<Long>> getVouAdjIdsMap(Map<Long, Set<Long>> voucherRecordIdsMap, boolean isChargeOff,
			Map<Long, Long> apfinapbillSouMap) {
		Map<Long, Set<Long>> voucherAdjustBillIdsMap = new HashMap<>(voucherRecordIdsMap.size());
		Map<Long, Long> recordAdjustIdMap = new HashMap<>(16);

		Map<Long, Set<Long>> appAdjustBillIdsMap = new HashMap<>(voucherRecordIdsMap.size());

		// Adjust bills are grouped by srcbillid. That id is looked up in apfinapbillSouMap to
		// reach the written-off AP bill, and every voucher whose bill set holds it gets the group.
		// Groups that reach the same voucher are merged. A missing lookup gives null,
		// which no bill set contains.
		if (isChargeOff) {
			QFilter q = new QFilter("entryentity.invbillid", QCP.in, recordChargeOffCostIdSet);
			q.and("ischargeoff", QCP.equals, isChargeOff);

			try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costadjustbill",
					"id,entryentity.invbillid,entryentity.srcbillid", new QFilter[] { q }, (String) null)) {
				for (Row row : dataSet) {
					recordAdjustIdMap.put(row.getLong("entryentity.invbillid"), row.getLong("id"));
					Long id = row.getLong("id");
					Long srcbillid = row.getLong("entryentity.srcbillid");
					if (!appAdjustBillIdsMap.containsKey(srcbillid)) {
						Set<Long> adjustIds = new HashSet<>(10);
						adjustIds.add(id);
						appAdjustBillIdsMap.put(srcbillid, adjustIds);
					} else {
						appAdjustBillIdsMap.get(srcbillid).add(id);
					}
				}
			}
			for (Map.Entry<Long, Set<Long>> entry : appAdjustBillIdsMap.entrySet()) {
				Set<Long> adjustIds = entry.getValue();
				Long appid = entry.getKey();
				Long tarappid = apfinapbillSouMap.get(appid);
				for (Map.Entry<Long, Set<Long>> voucherBill : voucherBillMap.entrySet()) {
					Set<Long> appids = voucherBill.getValue();
					if (appids != null && appids.contains(tarappid)) {
						voucherAdjustBillIdsMap.computeIfAbsent(voucherBill.getKey(), k -> new HashSet<>(16))
								.addAll(adjustIds);
					}
				}
			}

		} else {
			// Each cost record keeps one adjust bill id, so if several adjust bills name the same
			// record, the last row read wins. Every voucher gets an entry, possibly empty, and
			// batchCostAdjustWriteBack skips empty ones.
			QFilter q = new QFilter("entryentity.invbillid", QCP.in, recordAllIdSet);
			q.and("ischargeoff", QCP.equals, isChargeOff);
			try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costadjustbill",
					"id,entryentity.invbillid", new QFilter[] { q }, null)) {
				for (Row row : dataSet) {
					recordAdjustIdMap.put(row.getLong("entryentity.invbillid"), row.getLong("id"));
				}
			}

			for (Map.Entry<Long, Set<Long>> entry : voucherRecordIdsMap.entrySet()) {
				Set<Long> costRecordIds = entry.getValue();
				Set<Long> costAdjustIds = new HashSet<>(costRecordIds.size());
				for (Long costRecordId : costRecordIds) {
					Long costAdjustId = recordAdjustIdMap.get(costRecordId);
					if (costAdjustId != null) {
						costAdjustIds.add(costAdjustId);
					}
				}
				voucherAdjustBillIdsMap.put(entry.getKey(), costAdjustIds);
			}
		}

		return voucherAdjustBillIdsMap;
	}

	/**
	 * Example key: voucher 1001 and cost record 7000 give "1001_7000", the same form
	 * getCalVouchers checks.
	 */
	private Set<String> getDbVouRecIdStrSet() {
		Set<String> hasVoucherSet = new HashSet<>(16);
		QFilter q = new QFilter("voucherid", QCP.in, voucherBillMap.keySet());
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_voucher",
				"voucherid,vouchertype,id,costrecordid", new QFilter[] { q }, null)) {
			for (Row row : dataSet) {
				String key = String.valueOf(row.getLong("voucherid")) + "_"
						+ String.valueOf(row.getLong("costrecordid"));
				hasVoucherSet.add(key);
			}
		}
		return hasVoucherSet;
	}

	/**
	 * Loads gl_voucher header, org, book type, dates and period for each voucher id. In op "2" the
	 * map stays empty; collectUpdateData and batchCostAdjustWriteBack branch away before reading a
	 * voucher in that mode.
	 */
	private Map<Long, DynamicObject> getVouIdVouInfoMap() {
		Map<Long, DynamicObject> voucherMap = new HashMap<>(voucherBillMap.size());
		if (!"2".equals(voucherOperationValue)) {
			DynamicObject[] vouchers = BusinessDataServiceHelper.load("gl_voucher",
					"id,billno," + "org,booktype," + "bizdate,bookeddate,createtime,vouchertype,"
							+ "period.periodyear,period.periodnumber",
					new QFilter("id", QCP.in, voucherBillMap.keySet()).toArray());
			for (DynamicObject voucher : vouchers) {
				voucherMap.put(voucher.getLong("id"), voucher);
			}
		}
		return voucherMap;
	}

	/**
	 * Fetches the cost record fields once for all of recordAllIdSet and regroups them per voucher;
	 * ids outside recordAllIdSet are dropped. The rows feed getCalVouchers.
	 */
	private Map<Long, Set<DynamicObject>> getVouIdCostRecInfoMap(Map<Long, Set<Long>> voucherRecordIdsMap) {
		Map<Long, Set<DynamicObject>> voucherRecordInfosMap = new HashMap<>(16);
		Map<Long, DynamicObject> costRecordMap = new HashMap<>(32);
		DynamicObjectCollection allCostRecords = QueryServiceHelper.query("cal_costrecord",
				"id,vouchertype," + "bizentityobject,calorg,costaccount,dischargetype",
				new QFilter[] { new QFilter("id", QCP.in, recordAllIdSet) });
		for (DynamicObject info : allCostRecords) {
			costRecordMap.put(info.getLong("id"), info);
		}

		for (Map.Entry<Long, Set<Long>> entry : voucherRecordIdsMap.entrySet()) {
			Long voucherId = entry.getKey();
			Set<Long> billIds = entry.getValue();

			Set<DynamicObject> billSet = new HashSet<>(billIds.size());
			for (Long id : billIds) {
				DynamicObject billInfo = costRecordMap.get(id);
				if (billInfo != null) {
					billSet.add(billInfo);
				}
			}
			voucherRecordInfosMap.put(voucherId, billSet);
		}
		return voucherRecordInfosMap;
	}

	/**
	 * For each voucher in voucherBillMap, unions the cost record ids reached through its AP bills
	 * and their verify records. Every voucher gets an entry, empty if nothing matches, so the
	 * result is empty only when voucherBillMap is.
	 */
	private Map<Long, Set<Long>> getVouIdCostRecIdMap(Map<Long, Set<Long>> apBillWriteRecordMap,
			Map<Long, Set<Long>> writeOffRecordMap) {
		Map<Long, Set<Long>> voucherRecordIdsMap = new HashMap<>(voucherBillMap.size());
		for (Map.Entry<Long, Set<Long>> entry : voucherBillMap.entrySet()) {
			Set<Long> apBillIds = entry.getValue();
			Set<Long> recordIds = new HashSet<>(16);
			for (Long apBillId : apBillIds) {
				Set<Long> writeOffIds = apBillWriteRecordMap.get(apBillId);
				if (writeOffIds == null) {
					continue;
				}
				for (Long writeOffId : writeOffIds) {
					Set<Long> recordIdSet = writeOffRecordMap.get(writeOffId);
					if (recordIdSet != null) {
						recordIds.addAll(recordIdSet);
					}
				}
			}
			voucherRecordIdsMap.put(entry.getKey(), recordIds);
		}
		return voucherRecordIdsMap;
	}

	/**
	 * Applies no bill type filter: every verify record whose entry bill is one of the AP ids
	 * counts. Fills bill to verify record ids, the flat set of verify ids and the main bill ids.
	 */
	private void getWriteOffIdAndPurInIds(Set<Long> apBillIdSet, Map<Long, Set<Long>> apBillIdWfRecIdsMap,
			Set<Long> writeOffAllIdSet, Set<Long> mainBillIdSet) {
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "ap_verifyrecord",
				"id,billid,entry.e_billid", new QFilter[] { new QFilter("entry.e_billid", QCP.in, apBillIdSet) },
				null)) {
			for (Row row : dataSet) {
				Set<Long> writeOffIdSet = apBillIdWfRecIdsMap.get(row.getLong("entry.e_billid"));
				if (writeOffIdSet == null) {
					writeOffIdSet = new HashSet<>(16);
					apBillIdWfRecIdsMap.put(row.getLong("entry.e_billid"), writeOffIdSet);
				}
				writeOffIdSet.add(row.getLong("id"));
				writeOffAllIdSet.add(row.getLong("id"));
				mainBillIdSet.add(row.getLong("billid"));
			}
		}
	}

	/**
	 * Creates one ai_daptracker for each id not yet tracked for this voucher and bill type,
	 * copying org and book type from the voucher; both cost record ids and adjust bill ids arrive
	 * through the raw Set.
	 */
	private Set<DynamicObject> getDapTracks(String billType, DynamicObject voucher, Set set) {
		Set<DynamicObject> trackersToSave = new HashSet<>(set.size());
		for (Object id : set) {
			Object vouId = voucher.getPkValue();
			String vouTypeIdStr = vouId + billType + id;
			if (hasDapVouTypeIdStrs.contains(vouTypeIdStr)) {
				continue;
			}
			DynamicObject daptracker = BusinessDataServiceHelper.newDynamicObject("ai_daptracker");
			daptracker.set("billtype", billType);
			daptracker.set("sourcebillid", id);
			daptracker.set("createdate", new Date());
			daptracker.set("voucherid", voucher.getPkValue());
			daptracker.set("org", voucher.get("org"));
			daptracker.set("booktype", voucher.get("booktype"));
			trackersToSave.add(daptracker);
		}
		return trackersToSave;
	}

	/**
	 * Public entry for adjust bills alone. It reads the operation code, voucherBillMap and
	 * voucherNumMap left by an earlier batchFiApWriteBack on this instance, and it never adds
	 * trackers.
	 */
	public void batchCostAdjustWriteBack(Map<Long, Set<Long>> voucherAdjustBillIdsMap) {
		Map<Long, DynamicObject> voucherMap = getVouIdVouInfoMap();
		batchCostAdjustWriteBack(voucherAdjustBillIdsMap, voucherMap, false);
	}

	/**
	 * Uses the same three-way split as the cost record path. In op "2" the loop adds nothing, yet
	 * allAdjustIds holds every listed adjust bill, so all of them are cleared. In number mode an
	 * empty caller number falls back to the gl_voucher billno.
	 */
	private void batchCostAdjustWriteBack(Map<Long, Set<Long>> voucherAdjustBillIdsMap,
			Map<Long, DynamicObject> voucherMap, boolean isAddDap) {
		List<Object[]> paramList = new ArrayList<>(voucherAdjustBillIdsMap.size());
		Set<DynamicObject> dapTracks = new HashSet<>(voucherAdjustBillIdsMap.size());
		Set<Long> allAdjustIds = new HashSet<>(voucherAdjustBillIdsMap.size());
		for (Set<Long> set : voucherAdjustBillIdsMap.values()) {
			allAdjustIds.addAll(set);
		}

		for (Map.Entry<Long, Set<Long>> entry : voucherAdjustBillIdsMap.entrySet()) {
			Long voucherId = entry.getKey();
			Set<Long> costAdjustSet = entry.getValue();
			if (costAdjustSet.isEmpty()) {
				continue;
			}
			DynamicObject voucher = voucherMap.get(voucherId);

			if ("1".equals(voucherOperationValue)) {
				for (Long costAdjustId : costAdjustSet) {
					paramList.add(new Object[] { voucher.getString("billno"), voucher.getPkValue(), costAdjustId });
				}
				if (isAddDap) {
					dapTracks.addAll(getDapTracks("cal_costadjust_subentity", voucher, costAdjustSet));
				}

			} else if ("2".equals(voucherOperationValue)) {
				continue;

			} else {
				String voucherNum = voucherNumMap.get(voucherId);
				if (StringUtils.isEmpty(voucherNum)) {
					voucherNum = voucher.getString("billno");
				}
				for (Long costAdjustId : costAdjustSet) {
					paramList.add(new Object[] { voucherNum, costAdjustId });
				}
			}
		}

		if ("1".equals(voucherOperationValue)) {
			if (!paramList.isEmpty()) {
				List<List<Object[]>> splitList = CommonUtils.getSplitList(paramList);
				for (List<Object[]> list : splitList) {
					try (TXHandle h1 = TX.requiresNew()) {
						// Placeholders are bound in the order billno, voucher id, adjust bill id,
						// as built in the loop above.
						String updateSql = "update t_cal_costadjustbill set fisvoucher = '1',fvouchernum = ?,fvoucherid = ? where fid = ?";
						DB.executeBatch(DBRoute.of("cal"), updateSql, list);
					}
				}
			}
			if (!dapTracks.isEmpty()) {
				List<Set<DynamicObject>> splitList = CommonUtils.getSplitDynList(dapTracks);
				for (Set<DynamicObject> set : splitList) {
					try (TXHandle h1 = TX.requiresNew()) {
						SaveServiceHelper.save(set.toArray(new DynamicObject[0]));
					}
				}
			}
		} else if ("2".equals(voucherOperationValue)) {
			if (!allAdjustIds.isEmpty()) {
				List<Set<Long>> splitList = CommonUtils.getSplitList(allAdjustIds);
				for (Set<Long> set : splitList) {
					try (TXHandle h1 = TX.requiresNew()) {
						DB.execute(DBRoute.of("cal"), "update t_cal_costadjustbill set fisvoucher = '0',fvouchernum = ' ',fvoucherid = 0 where fid in ("+ StringUtils.join(set.toArray(), ',') + ")");
					}
				}
			}

		} else {
			if (!paramList.isEmpty()) {
				List<List<Object[]>> splitList = CommonUtils.getSplitList(paramList);
				for (List<Object[]> list : splitList) {
					try (TXHandle h1 = TX.requiresNew()) {
						String updateSql = "update t_cal_costadjustbill set fvouchernum = ? where fid = ?";
						DB.executeBatch(DBRoute.of("cal"), updateSql, list);

					}
				}
			}
		}
	}

	/**
	 * Deletes every cal_voucher row for the given voucher ids, whatever cost record it points to.
	 */
	private void delCalVouchers(Set<Long> voucherIds) {
		DeleteServiceHelper.delete("cal_voucher", new QFilter[] { new QFilter("voucherid", QCP.in, voucherIds) });
	}

	/**
	 * Builds a cal_voucher row for each cost record not already linked to this voucher; year,
	 * period number and period come from the voucher's period, and a null voucherType falls back
	 * to "A".
	 */
	private Set<DynamicObject> getCalVouchers(Set<DynamicObject> costRecords, Set<String> hasVoucherSet,
			DynamicObject voucher, String vouchersource, String voucherType) {
		Set<DynamicObject> set = new HashSet<>(costRecords.size());
		for (DynamicObject costRecord : costRecords) {
			Long costRecordId = costRecord.getLong("id");
			String voucherid = String.valueOf(voucher.getPkValue());
			String hasKey = voucherid + "_" + String.valueOf(costRecordId);
			if (hasVoucherSet.contains(hasKey)) {
				continue;
			}
			DynamicObject calVoucher = BusinessDataServiceHelper.newDynamicObject("cal_voucher");
			DynamicObject period = voucher.getDynamicObject("period");
			calVoucher.set("year", period.get("periodyear"));
			calVoucher.set("period", period.get("periodnumber"));
			calVoucher.set("periodid", period);
			calVoucher.set("costaccount_id", costRecord.getLong("costaccount"));
			calVoucher.set("calorg_id", costRecord.getLong("calorg"));
			calVoucher.set("costrecordid", costRecord.getLong("id"));
			calVoucher.set("voucherid", voucher.getPkValue());
			calVoucher.set("vouchernum", voucher.get("billno"));
			if (voucherType != null) {
				calVoucher.set("vouchertype", voucherType);
			} else {
				calVoucher.set("vouchertype", "A");
			}
			calVoucher.set("createtime", voucher.get("createtime"));
			calVoucher.set("dischargetype", costRecord.getString("dischargetype"));
			calVoucher.set("createmode", 0);
			calVoucher.set("vouchersource", vouchersource);
			set.add(calVoucher);
		}
		return set;
	}

	/**
	 * Raises the aggregate fisvoucher on each record or, for split-created records, on the
	 * ancestor named by its first entry. The fisvoucher = '0' guard leaves rows already at '1'
	 * untouched. Example: record 10 split from 5 and unsplit record 12 update fid in (5,12).
	 */
	private void writeBackIsVoucherSelect(Set<Long> ids) {

		QFilter idFilter = new QFilter("id", QCP.in, ids);
		DynamicObject[] ancestorRecords = BusinessDataServiceHelper.load("cal_costrecord",
				"id,issplitcreate,entry.ancestorbillid", new QFilter[] { idFilter });
		Set<Long> ancestorAndSelfIds = new HashSet<>();
		for (DynamicObject record : ancestorRecords) {
			Long selfId = record.getLong("id");
			if (record.getBoolean("issplitcreate")) {
				DynamicObjectCollection recordEntry = record.getDynamicObjectCollection("entry");
				if (recordEntry.size() > 0) {
					ancestorAndSelfIds.add(recordEntry.get(0).getLong("ancestorbillid"));
				}

			} else {
				ancestorAndSelfIds.add(selfId);
			}
		}

		if (ancestorAndSelfIds.size() > 0) {
			DB.execute(DBRoute.of("cal"),
					"update t_cal_calcostrecord set fisvoucher = '1' where fid in ("
							+ StringUtils.join(ancestorAndSelfIds.toArray(), ',') + ") and fisvoucher = '0'");
		}
	}

	/**
	 * Clears the aggregate flag only when no record in a family still holds a voucher. First it
	 * collects the ancestors (or self ids) of records that now carry no voucher flag. Then it
	 * reads those rows and every record descended from them, and drops any family where one row
	 * still has a flag.
	 */
	private void writeBackIsVoucherUncheck(Set<Long> ids) {

		// The sharding hint routes the t_cal_calcostrecord queries by the given fids; set()
		// activates it until the try block closes the context.
		try (ShardingHintContext ctx = ShardingHintContext.create("t_cal_calcostrecord", new ShardingHintContext.ShardingHintCondition("fid", FilterType.in_range, ids))) {

			ctx.set();
			QFilter idFilter = new QFilter("id", QCP.in, ids);
			DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord",
					"id,issplitcreate,entry.ancestorbillid,isinitbill,dischargetype,isfivoucher,istempvoucher,isdischargevoucher,iscostcarryover,isfeevoucher",
					new QFilter[] { idFilter }, null);
			Set<Long> ancestorIds = new HashSet<>(ids.size());
			Set<Long> writebackIds = new HashSet<>(ids.size());
			for (Row row : dataSet) {
				boolean isNotVoucher = !row.getBoolean("isfivoucher") && !row.getBoolean("istempvoucher")
						&& !row.getBoolean("isdischargevoucher") && !row.getBoolean("iscostcarryover")
						&& !row.getBoolean("isfeevoucher");
				// For opening bills whose discharge type is BILLCOMECLEAR, the temporary voucher
				// flag is ignored when deciding whether a voucher remains.
				if (row.getBoolean("isinitbill")
						&& DischargeTypeEnum.BILLCOMECLEAR.getValue().equals(row.getString("dischargetype"))) {
					isNotVoucher = !row.getBoolean("isfivoucher") && !row.getBoolean("isdischargevoucher")
							&& !row.getBoolean("iscostcarryover") && !row.getBoolean("isfeevoucher");
				}
				if (isNotVoucher) {
					if (row.getBoolean("issplitcreate")) {
						ancestorIds.add(row.getLong("entry.ancestorbillid"));
					} else {
						ancestorIds.add(row.getLong("id"));
					}
				}
			}
			dataSet.close();

			QFilter ancFilter = new QFilter("entry.ancestorbillid", QCP.in, ancestorIds);
			DataSet ancNoVouchDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord",
					"id,issplitcreate,entry.ancestorbillid,isinitbill,dischargetype,isfivoucher,istempvoucher,isdischargevoucher,iscostcarryover,isfeevoucher",
					new QFilter[]{ancFilter}, null);

			QFilter filter = new QFilter("id", QCP.in, ancestorIds);
			DataSet noVoucherDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord",
					"id,issplitcreate,entry.ancestorbillid,isinitbill,dischargetype,isfivoucher,istempvoucher,isdischargevoucher,iscostcarryover,isfeevoucher",
					new QFilter[]{filter}, null);

			// The union covers the candidate ancestors themselves and all records split from them,
			// so one flagged sibling keeps the family flagged.
			DataSet unionDataSet = noVoucherDataSet.union(ancNoVouchDataSet);

			for (Row row : unionDataSet) {
				boolean isVoucher = row.getBoolean("isfivoucher") || row.getBoolean("istempvoucher")
						|| row.getBoolean("isdischargevoucher") || row.getBoolean("iscostcarryover")
						|| row.getBoolean("isfeevoucher");
				if (row.getBoolean("isinitbill")
						&& DischargeTypeEnum.BILLCOMECLEAR.getValue().equals(row.getString("dischargetype"))) {
					isVoucher = row.getBoolean("isfivoucher") || row.getBoolean("isdischargevoucher")
							|| row.getBoolean("iscostcarryover") || row.getBoolean("isfeevoucher");
				}
				// Example: records 10 and 11 are both split from 5; 10 was just cleared but 11
				// still has isfeevoucher, so 5 is removed and keeps fisvoucher '1'.
				if (isVoucher) {
					if (row.getBoolean("issplitcreate")) {
						ancestorIds.remove(row.getLong("entry.ancestorbillid"));
					} else {
						ancestorIds.remove(row.getLong("id"));
					}
				}
			}
			unionDataSet.close();
			noVoucherDataSet.close();
			ancNoVouchDataSet.close();
			writebackIds.addAll(ancestorIds);

			// The fisvoucher = '1' guard limits the update to rows whose flag actually changes.
			if (writebackIds.size() > 0) {
				DB.execute(DBRoute.of("cal"),
						"update t_cal_calcostrecord set fisvoucher = '0' where fid in ("
								+ StringUtils.join(writebackIds.toArray(), ',') + ") and fisvoucher = '1'");
			}
		}
	}

}
