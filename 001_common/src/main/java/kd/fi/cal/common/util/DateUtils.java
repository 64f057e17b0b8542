package kd.fi.cal.common.util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.TimeServiceHelper;

/**
 * 日期工具：日期加减、日初日末、按天数拆分日期范围
 */
public class DateUtils {

    /**
     * Days covered by each filter of getDateSplitFilters.
     */
    private static final int SPLIT_FILTER_DAYS = 30;

    /**
     * 在日期的指定字段上加减，如 (date, Calendar.MINUTE, -15) 得到15分钟前
     */
    public static Date addDateTime(Date date, int calendarField, int amount) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(calendarField, amount);
        return calendar.getTime();
    }

    /**
     * 当天 00:00:00.000
     */
    public static Date getDayStartTime(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * 当天 23:59:59.999
     */
    public static Date getDayEndTime(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTime();
    }

    /**
     * The month is 0-based as in Calendar, so (2999, 11, 31, 23, 59, 59) is 31 Dec 2999. Milliseconds
     * are 0, so equal arguments always give equal dates.
     */
    public static Date getDateByInt(int year, int month, int day, int hour, int minute, int second) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month, day, hour, minute, second);
        return calendar.getTime();
    }

    /**
     * 当前系统时间
     */
    public static Date getCurrentSystemDate() {
        return TimeServiceHelper.now();
    }

    /**
     * Splits [beginDate, endDate] into {start, end} pairs of at most days days each. Each pair ends
     * where the next one starts, and the last one ends at endDate. Example: 1 Mar to 25 Mar with 10
     * days gives 1-11, 11-21 and 21-25 Mar.
     */
    public static List<Object[]> getDateSpitFilters(Date beginDate, Date endDate, int days) {
        List<Object[]> list = new ArrayList<>(16);
        Date start = beginDate;
        while (start.before(endDate)) {
            Date end = addDateTime(start, Calendar.DATE, days);
            if (end.after(endDate)) {
                end = endDate;
            }
            list.add(new Object[]{start, end});
            start = end;
        }
        if (list.isEmpty()) {
            list.add(new Object[]{beginDate, endDate});
        }
        return list;
    }

    /**
     * One filter on field per 30-day part of [beginDate, endDate]: field >= start and field < end,
     * the last part field <= endDate. Together they match the same rows as the whole range.
     */
    public static List<QFilter> getDateSplitFilters(Date beginDate, Date endDate, String field) {
        List<Object[]> dateList = getDateSpitFilters(beginDate, endDate, SPLIT_FILTER_DAYS);
        List<QFilter> filters = new ArrayList<>(dateList.size());
        for (int i = 0; i < dateList.size(); i++) {
            Object[] startEnd = dateList.get(i);
            QFilter filter = new QFilter(field, ">=", startEnd[0]);
            if (i == dateList.size() - 1) {
                filter.and(field, "<=", startEnd[1]);
            } else {
                filter.and(field, "<", startEnd[1]);
            }
            filters.add(filter);
        }
        return filters;
    }
}
