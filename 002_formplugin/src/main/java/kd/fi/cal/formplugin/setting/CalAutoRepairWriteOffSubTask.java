/*
 * Background subtask that repairs payable write-off records, and receivable ones when repairSalOut
 * is "true", dated within a window set by the main task. It reads records that still have
 * unwritten-off entries and left-joins the split-created cost records. Records with no split cost
 * record are grouped by source bill and bill type and passed to WfHelper. Records with a
 * written-off entry are charged off through CalChargeOffHelper unless a joined cost record is
 * already charged off. A charge-off failure is logged and the WfHelper step still runs.
 */
package kd.fi.cal.formplugin.setting;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.fi.cal.business.wf.WfHelper;
import kd.fi.cal.chargeoff.CalChargeOffHelper;
import kd.fi.cal.common.enums.ActionEnum;

/**核算修复异常核销子任务：主任务拆分的日期区间内（curStartDate至curEntDate，毫秒数），
 * 有分录未核销的采购核销记录（参数repairSalOut为true时也处理销售核销记录）：
 * 尚未拆分核算成本记录的重新核销核算，已核销而拆分记录未冲销的冲销。
 *
 */
public class CalAutoRepairWriteOffSubTask extends AbstractTask {

	private static final Log logger = LogFactory.getLog(CalAutoRepairWriteOffSubTask.class);

	private final static String REPAIR_SALOUT = "repairSalOut";

	public void execute(RequestContext requestContext, Map<String, Object> arg) throws KDException {
		// Both window arguments must be present as numbers, or unboxing throws.
		Date startDate = new Date(((Number) arg.get("curStartDate")).longValue());
		Date endDate = new Date(((Number) arg.get("curEntDate")).longValue());
		repairWriteOff("ap_verifyrecord", ActionEnum.PUR_WRITEOFF.getValue(), startDate, endDate);
		// Accepts Boolean true or the string "true" in any case; a missing key becomes "null" and
		// is skipped.
		if ("true".equalsIgnoreCase(String.valueOf(arg.get(REPAIR_SALOUT)))) {
			repairWriteOff("ar_verifyrecord", ActionEnum.SALE_WRITEOFF.getValue(), startDate, endDate);
		}
	}

	private void repairWriteOff(String entityNumber, String actionName, Date startDate, Date endDate) {
		// Both ends of the window are inclusive.
		QFilter q = new QFilter("billdate", ">=", startDate);
		q.and(new QFilter("billdate", "<=", endDate));
		// The query returns one row per matching entry, so a record with several entries appears
		// several times.
		q.and("entry.e_iswrittenoff", "=", Boolean.FALSE);
		DataSet writeOffDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entityNumber,
				"id,entry.e_hadwrittenoff e_hadwrittenoff,billid,billtype", q.toArray(), null);
		// 核销拆分生成的核算成本记录
		QFilter q1 = new QFilter("issplitcreate", "=", Boolean.TRUE);
		// Split cost records are not filtered by date; the whole set is joined.
		DataSet costRecordDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord",
				"id as billid,entry.id as entryid,entry.writeoffid as writeoffid,ischargeoffed", q1.toArray(), null);
		// Write-off records without a split cost record keep a null entryid.
		DataSet finalDataSet = writeOffDataSet.leftJoin(costRecordDataSet).on("id", "writeoffid")
				.select(new String[]{"id", "e_hadwrittenoff", "billid", "billtype"}, new String[]{"entryid", "ischargeoffed"}).finish();
		Set<Long> chargeWfRecIdSet = new HashSet<>(32);
		Set<Long> hasChargedWfRecIdSet = new HashSet<>(16);
		Map<Long, Set<Long>> mainBillIdWfIdsMap = new HashMap<>(16);
		Map<String, Set<Long>> mainBillEntityBillIdsMap = new HashMap<>(16);
		for (Row row : finalDataSet) {
			Long wfRecId = row.getLong("id");
			if (row.getLong("entryid") == null) {
				mainBillIdWfIdsMap.computeIfAbsent(row.getLong("billid"), k -> new HashSet<>(16)).add(wfRecId);
				mainBillEntityBillIdsMap.computeIfAbsent(row.getString("billtype"), k -> new HashSet<>(16)).add(row.getLong("billid"));
				continue;
			}
			// Rows whose entry is already written off mark the record as a charge-off candidate.
			if (Boolean.TRUE.equals(row.getBoolean("e_hadwrittenoff"))) {
				chargeWfRecIdSet.add(wfRecId);
			}
			// Any joined row with a charged-off cost record marks the record as already charged.
			if (Boolean.TRUE.equals(row.getBoolean("ischargeoffed"))) {
				hasChargedWfRecIdSet.add(wfRecId);
			}
		}
		// Example: record 1 with rows (written off, not charged) and (written off, charged) is
		// removed; record 2 with only (written off, not charged) is charged off.
		chargeWfRecIdSet.removeAll(hasChargedWfRecIdSet);
		if (!chargeWfRecIdSet.isEmpty()) {
			try {
				// Candidates are loaded by id as full objects of the write-off entity.
				DynamicObject[] chargeWfDycs = BusinessDataServiceHelper.load(chargeWfRecIdSet.toArray(),
						MetadataServiceHelper.getDataEntityType(entityNumber));
				new CalChargeOffHelper().autoInvokeCharge(Arrays.asList(chargeWfDycs), entityNumber);
			} catch (Throwable th) {
				// A charge-off failure is only logged; the write-off step below still runs.
				logger.info("冲销失败" + ExceptionUtils.getExceptionStackTraceMessage(new Exception(th)));
			}
		}
		// With no record lacking a split cost record, the run ends here.
		if (mainBillEntityBillIdsMap.isEmpty()) {
			return;
		}
		WfHelper wfHelper = new WfHelper();
		// Both maps go through removeNotSyncCalWfIds before invokeWfByBatch runs on the record-id
		// map.
		wfHelper.removeNotSyncCalWfIds(mainBillEntityBillIdsMap, mainBillIdWfIdsMap);
		// actionName is the purchase or sales write-off value chosen in execute.
		wfHelper.invokeWfByBatch(mainBillIdWfIdsMap, actionName, entityNumber);
	}
}
