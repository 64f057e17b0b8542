/*
 * Builds a date window and splits it into sub-ranges, then dispatches one realtime job per
 * sub-range that runs CalAutoRepairWriteOffSubTask. The window ends now and starts at today's
 * midnight minus a number of days: "bookdatedayrange" sets that number, with a default of 3.
 * "splitbookdatedaystr_param" sets the split threshold, with a default of 10. execute calls init
 * before dispatching because dispatchNotWfSubJob reads the beginDate, enddate and splitBookdateDay
 * fields that init sets.
 */
package kd.fi.cal.formplugin.setting;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.cal.common.util.DateUtils;

import org.apache.commons.lang.time.DateFormatUtils;

/**核算修复异常核销主任务，按日期区间拆分并分发子任务
 * 
 *
 */
public class CalAutoRepairWriteOffTask extends AbstractTask {
	
	private final static String BOOKDATE_PARAM = "bookdatedayrange";  //记账日期限制天数
	
	private final static String REPAIR_SALOUT = "repairSalOut";
	
	private final static String splitBookdateDayStr_param = "splitbookdatedaystr_param"; 
	
	private Date beginDate;//过滤条件的开始日期
	
	private Date enddate;//结束日期
	
	private int splitBookdateDay;//过滤日期天数拆分阀值
	
	public void execute(RequestContext requestContext, Map<String, Object> arg) throws KDException {
		
		init(arg);
		dispatchNotWfSubJob(arg);
	}
	
	private void dispatchNotWfSubJob(Map<String, Object> arg) {
		// Each element holds a start Date at [0] and an end Date at [1]; one sub job is dispatched
		// per element.
		List<Object[]> startDateEndDateList = DateUtils.getDateSpitFilters(beginDate, enddate, splitBookdateDay);
		for(int i = 0; i < startDateEndDateList.size(); i++) {
			Object[] startDateEndDate = startDateEndDateList.get(i);
			Map<String, Object> newArg = new HashMap<>(16);
			// Each sub job gets its own copy of every incoming argument, so adding its range keys
			// does not affect the other jobs' parameter maps.
			newArg.putAll(arg);
			// The range is passed as epoch milliseconds under "curStartDate" and "curEntDate", and
			// the sub task must read these exact keys.
			newArg.put("curStartDate",((Date) startDateEndDate[0]).getTime());
			newArg.put("curEntDate",((Date) startDateEndDate[1]).getTime());
			JobInfo job = new JobInfo();
			String opName = ResManager.loadKDString("核算修复异常核销子任务", "CalAutoRepairWriteOffTask_0", "fi-cal-formplugin", new Object[0]);
			String startDateFormat = DateFormatUtils.format((Date) startDateEndDate[0], "yyyy-MM-dd");
			String endDateFormat = DateFormatUtils.format((Date) startDateEndDate[1], "yyyy-MM-dd");
			// The job name appends the range as "yyyy-MM-dd-yyyy-MM-dd" so each dispatched job can
			// be told apart.
			job.setName(opName + "" + startDateFormat + "-" + endDateFormat);
			job.setJobType(JobType.REALTIME);
			job.setParams(newArg);
			job.setAppId("cal");
			job.setTaskClassname("kd.fi.cal.formplugin.setting.CalAutoRepairWriteOffSubTask");
			JobClient.dispatch(job);
		}
	}

	private void init(Map<String, Object> arg) {
		Date now = TimeServiceHelper.now();
		//过滤记账日期的开始日期
		String bookDateDayRangeStr = (String) arg.get(BOOKDATE_PARAM);
		// Example: "5" gives 5, so beginDate becomes today's 00:00 minus 5 days. A non-numeric
		// string throws NumberFormatException.
		int bookDateDayRange = bookDateDayRangeStr == null ? 3 : Integer.parseInt(bookDateDayRangeStr);
		Calendar bookDateRangeCalendar = Calendar.getInstance();
		bookDateRangeCalendar.setTime(DateUtils.getDayStartTime(now));
		bookDateRangeCalendar.add(Calendar.DATE, 0 - bookDateDayRange);
		beginDate = bookDateRangeCalendar.getTime();
		
		//结束日期则默认当前日期
		enddate = now;
		String splitBookdateDayStr = (String) arg.get(splitBookdateDayStr_param);
		// This value is the threshold handed to DateUtils.getDateSpitFilters; parsing follows the
		// same rules as the day range.
		splitBookdateDay = splitBookdateDayStr == null ? 10 : Integer.parseInt(splitBookdateDayStr);
	}
}
