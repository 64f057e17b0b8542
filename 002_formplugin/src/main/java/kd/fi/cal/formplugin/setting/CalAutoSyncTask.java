/*
 * Scheduled sub-task that reconciles one business entity, named by the "entity" argument, with its
 * cost records. It runs two passes that share one snapshot of bill ids taken from cost records in
 * status "C". First it un-audits cost records whose bill is no longer in status "C" or no longer
 * exists. Then it audits bills in status "C" that match any in or out rule of the entity and have
 * no such cost record yet. Each pass sends ids to CalBizService in batches of BATCH_SIZE.
 */
package kd.fi.cal.formplugin.setting;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.enums.ActionEnum;
import kd.fi.cal.common.helper.CalBillRuleHelper;
import kd.fi.cal.common.helper.SyncSimpleDycHelper;
import kd.fi.cal.common.model.CalBillRule;

/**核算定时自动同步子任务：同步一个单据实体与存货核算
 * 已审核的核算成本记录，其业务单据已不是已审核（已反审核或已删除）的，反审核；
 * 符合核算单据生成规则的已审核单据，尚无已审核核算成本记录的，审核。
 *
 */
public class CalAutoSyncTask extends AbstractTask {

	private static final Log logger = LogFactory.getLog(CalAutoSyncTask.class);

	/**
	 * A set of 250 ids goes out as three calls of 100, 100 and 50 bills.
	 */
	private static final int BATCH_SIZE = 100;

	public void execute(RequestContext requestContext, Map<String, Object> arg) throws KDException {
		String taskId = (String) arg.get("taskid");
		String entity = (String) arg.get("entity");
		logger.info("核算自动同步子任务开始：" + taskId);

		Set<Long> costRecBillIds = new HashSet<>(16);
		QFilter costRecF = new QFilter("bizentityobject", "=", entity);
		costRecF.and(new QFilter("billstatus", "=", "C"));
		for (DynamicObject costRecord : QueryServiceHelper.query("cal_costrecord", "bizbillid", costRecF.toArray())) {
			costRecBillIds.add(costRecord.getLong("bizbillid"));
		}
		SyncSimpleDycHelper simpleDycHelper = new SyncSimpleDycHelper();

		// 1.反审核：核算成本记录的业务单据已不是已审核
		Set<Long> unAuditBillIds = new HashSet<>(costRecBillIds);
		// The "in" filter is not built on an empty set, and with no cost records there is nothing
		// to un-audit.
		if (!costRecBillIds.isEmpty()) {
			QFilter auditedF = new QFilter("id", "in", costRecBillIds);
			auditedF.and(new QFilter("billstatus", "=", "C"));
			for (DynamicObject bill : QueryServiceHelper.query(entity, "id", auditedF.toArray())) {
				// The ids left are bills that are not in status "C" or are no longer found. For
				// example, cost records for bills 1, 2 and 3, with bill 2 audited and bill 3
				// deleted, leave {1, 3}.
				unAuditBillIds.remove(bill.getLong("id"));
			}
		}
		for (List<Long> billIds : Lists.partition(new ArrayList<>(unAuditBillIds), BATCH_SIZE)) {
			List<DynamicObject> bills = simpleDycHelper.buildDelBizBillDycsByCostRecord(entity, new HashSet<>(billIds));
			DispatchServiceHelper.invokeBizService("fi", "cal", "CalBizService", "doService",
					new Object[]{ActionEnum.UN_AUDIT.getValue(), null, bills.toArray(new DynamicObject[0])});
		}

		// 2.审核：符合规则的已审核单据尚无已审核的核算成本记录
		Set<Long> auditBillIds = getRuleAuditedBillIds(entity);
		// This uses the snapshot taken before the un-audit pass. Ids un-audited above were not in
		// status "C", so they cannot come back here.
		auditBillIds.removeAll(costRecBillIds);
		for (List<Long> billIds : Lists.partition(new ArrayList<>(auditBillIds), BATCH_SIZE)) {
			DynamicObject[] bills = simpleDycHelper.getSimpleBillDycs(entity, new HashSet<>(billIds));
			DispatchServiceHelper.invokeBizService("fi", "cal", "CalBizService", "doServiceSync",
					new Object[]{ActionEnum.AUDIT.getValue(), null, bills});
		}
		// The counts are of ids sent, not of bills the service changed.
		logger.info("核算自动同步子任务结束：" + taskId + "，反审核" + unAuditBillIds.size() + "张，审核" + auditBillIds.size() + "张");
	}

	/**
	 * 符合实体任一入库、出库核算单据生成规则过滤条件的已审核单据
	 */
	private Set<Long> getRuleAuditedBillIds(String entity) {
		CalBillRuleHelper calBillRuleHelper = new CalBillRuleHelper();
		calBillRuleHelper.loadRulesByBills(new HashSet<>(Collections.singletonList(entity)));
		List<CalBillRule> rules = new ArrayList<>(16);
		// getOrDefault gives an empty rule list when the entity has no rule, so no bill is
		// audited.
		rules.addAll(calBillRuleHelper.getInCalBillRuleMap().getOrDefault(entity, Collections.emptyList()));
		rules.addAll(calBillRuleHelper.getOutCalBillRuleMap().getOrDefault(entity, Collections.emptyList()));
		Set<Long> billIds = new HashSet<>(16);
		for (CalBillRule rule : rules) {
			// The rule's filters are copied, so adding the status condition leaves the rule's own
			// list unchanged.
			List<QFilter> filters = new ArrayList<>(rule.getBillFilters());
			filters.add(new QFilter("billstatus", "=", "C"));
			for (DynamicObject bill : QueryServiceHelper.query(entity, "id", filters.toArray(new QFilter[0]))) {
				// The set keeps a bill matched by several rules only once.
				billIds.add(bill.getLong("id"));
			}
		}
		return billIds;
	}
}
