/*
 * Dispatches one auto-sync business job (CalAutoSyncTask) per bill entity that has a cal bill
 * rule, running it as the current user. When scm parameter INV0005 is enabled, it returns before
 * dispatching or changing anything. Entities come from the keys of both the inbound and outbound
 * rule maps. After dispatching, it advances a counter stored in t_cal_dbparam while the counter is
 * 3 or less.
 */
package kd.fi.cal.formplugin.setting;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDException;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.executor.JobClient;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.CalBillRuleHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.ScmParamsHelper;
import kd.fi.cal.common.model.CalBillRule;
import kd.fi.cal.common.util.CommonUtils;

/**核算定时自动同步主任务
 * 
 *
 */
public class CalAutoSyncMainTask extends AbstractTask {
	
	public void execute(RequestContext requestContext, Map<String, Object> arg) throws KDException {
		
		//财务业务一体化，不进行任何处理
		boolean isBizFinInt = ScmParamsHelper.isEnable("INV0005");
		if (isBizFinInt) {
			return;
		}
		// A set is used so an entity that has both inbound and outbound rules still gets only one
		// job.
		Set<String> entitys = new HashSet<>(16);
		CalBillRuleHelper calBillRuleHelper = new CalBillRuleHelper();
		calBillRuleHelper.loadAllRules();
		Map<String, List<CalBillRule>> inCalBillRuleMap = calBillRuleHelper.getInCalBillRuleMap();
		Map<String, List<CalBillRule>> outCalBillRuleMap = calBillRuleHelper.getOutCalBillRuleMap();
		entitys.addAll(inCalBillRuleMap.keySet());
		entitys.addAll(outCalBillRuleMap.keySet());
		for(String entity : entitys){
			Map<String, Object> newArg = new HashMap<>(16);
			newArg.putAll(arg);
			// The taskid combines the entity with this main task's id, e.g.
			// "im_purinbill:<taskId>", which keeps sub jobs of one run distinguishable.
			newArg.put("taskid", entity + ":" + this.taskId);
			newArg.put("entity", entity);
			JobInfo job = new JobInfo();
			String opName = ResManager.loadKDString("核算自动同步子任务", "CalAutoSyncMainTask_0", "fi-cal-formplugin", new Object[0]);
			job.setName(opName);
			job.setTaskDefineId("2TEER8HX7T67");
			job.setJobType(JobType.BIZ);
			job.setParams(newArg);
			job.setAppId("cal");
			job.setTaskClassname("kd.fi.cal.formplugin.setting.CalAutoSyncTask");
			// getUserId returns a String, so a non-numeric id would throw NumberFormatException
			// here.
			job.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
			JobClient.dispatch(job);
		}
		Integer upgradeTimes = CalDbParamServiceHelper.getInteger(CalDbParamConstant.SYNC_AUTO_UPGRADEDELETESUBMITBILL_TIMES);
		// The counter rises by one on each run only while it is at most 3. For example, a stored 3
		// becomes 4, and once it is 4 no further updates happen.
		if (upgradeTimes <= 3) {
			upgradeTimes = upgradeTimes + 1;
			String paramKey = CalDbParamConstant.SYNC_AUTO_UPGRADEDELETESUBMITBILL_TIMES;
			String sql = "update t_cal_dbparam set fvalue = '%s' where fkey = '%s'";
			DB.execute(CommonUtils.getCalDBRouteKey(), String.format(sql, upgradeTimes, paramKey));
		}
	}
	
}
