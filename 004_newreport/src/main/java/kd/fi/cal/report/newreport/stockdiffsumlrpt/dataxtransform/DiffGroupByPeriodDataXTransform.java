/*
 * Collapses per-period difference rows into one row per key across the whole report range. When
 * sum key columns exist it first keeps linetype '0' rows. It then groups on the shown key columns
 * minus month, year and periodnumber, adding the cost-element columns when sub-items are shown.
 * Opening values come from the smallest periodnumber, ending values from the largest, and in/out
 * values are summed. Finally it writes the range text into periodnumber, zeroes year and month,
 * and selects the final columns.
 */
package kd.fi.cal.report.newreport.stockdiffsumlrpt.dataxtransform;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.util.StringUtils;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.fi.cal.report.newreport.stockdiffsumlrpt.StockDiffBplatReportUtil;
import kd.fi.cal.report.newreport.stockdiffsumlrpt.StockDiffGatherSumReportParam;

/**
 * 按期间汇总的后处理
 * 1:存在汇总字段时,将线路分类为0的过滤出来。
 * 2:分组汇总排除期间之外的字段
 * 3:期初取起始期间的,期末取结束期间的
 *
 */
public class DiffGroupByPeriodDataXTransform implements IDataTransform {
	private ReportDataCtx ctx;
	private StockDiffGatherSumReportParam reportParam;
	
	public DiffGroupByPeriodDataXTransform(ReportDataCtx ctx,StockDiffGatherSumReportParam reportParam) {
		this.ctx = ctx;
		this.reportParam = reportParam;
	}

	@Override
	public DataSet doTransform(DataSet dataSet) {
		
        Set<String> sumKeyColsSet = ctx.getSumKeyCols();
        
        //存在汇总字段时,按线路分类=0过滤
        if(sumKeyColsSet!=null&&sumKeyColsSet.size()>0){
        	// The linetype column is removed after filtering, so later steps never see it.
        	dataSet = dataSet.filter("linetype='0'");
        	dataSet = dataSet.removeFields(new String[] {"linetype"});
        }
        
        //取出数据集中的所有分组字段(去除期间字段)
        Set<String> groupSelectSet = new HashSet<>(16);
        String groupSelectSetstr = null;
        // Uses a HashSet, so duplicate names collapse and the order of the group-by columns is not
        // fixed.
        groupSelectSet.addAll(ctx.getShowKeyCols());
        groupSelectSet.remove("month");
        groupSelectSet.remove("year");
        groupSelectSet.remove("periodnumber");
        
        boolean showdetail = reportParam.isShowdetail();//是否勾选展示子项
        if(showdetail){
        	groupSelectSet.add("costelementname");
        	groupSelectSet.add("costelementnumber");
        	groupSelectSet.add("costsubelementname");
        	groupSelectSet.add("costsubelementnumer");
        }
        
        StringBuilder builder = new StringBuilder();
        //取数据集中除时间外的字段作为分组字段
        for(String groupStr : groupSelectSet) {
        	if(StringUtils.isEmpty(groupStr)){
        		continue;
        	}
        	builder.append(groupStr);
            builder.append(",");
        }
        // Drops the trailing comma; this needs at least one non-empty key. Example: periods 3, 4,
        // 5 with periodbeginqty 10, 12, 15 and periodendqty 12, 15, 9 collapse to beginning 10
        // (period 3) and ending 9 (period 5), with in/out quantities summed.
        groupSelectSetstr = builder.substring(0, builder.length() - 1);
        
        
        //1:如果按期间汇总
        //2:期初存在跨期情况,不能简单的max,要按照最小期间号和最大期间号取
        //3:期初需要取最小期间的
        //4:期末需要取最大期间的
        dataSet = dataSet.groupBy(groupSelectSetstr.split(",")).minP("periodnumber", "periodbeginqty","periodbeginqty")
																		.minP("periodnumber", "periodbeginamount","periodbeginamount")
																		.minP("periodnumber", "periodbegindifferamount","periodbegindifferamount")
																		.minP("periodnumber", "periodbeginstandardamount","periodbeginstandardamount")
																		.sum("periodinqty").sum("periodinamount")
																		.sum("periodindifferamount").sum("periodinstandardamount")
																		.sum("periodoutqty").sum("periodoutamount")
																		.sum("periodoutdifferamount").sum("periodoutstandardamount")
																		.maxP("periodnumber","periodendqty","periodendqty")
																		.maxP("periodnumber","periodendamount","periodendamount")
																		.maxP("periodnumber","periodenddifferamount","periodenddifferamount")
																		.maxP("periodnumber","periodendstandardamount","periodendstandardamount")
																		.finish();
        
        //5:分组后期间字段置为区间字符串,年、月置为0
        DynamicObject filter_startPeriod = reportParam.getStartPeriod();
        DynamicObject filter_endPeriod = reportParam.getEndPeriod();
        // periodnumber was taken out of the keys and so is gone after grouping. It is re-added as
        // the text start number, a dash and the end number.
        dataSet = dataSet.addField("concat(concat('"+filter_startPeriod.getString("number")+"','-'),'"+filter_endPeriod.getString("number")+"')", "periodnumber");
        dataSet = dataSet.addField("0", "year");
        dataSet = dataSet.addField("0", "month");
        dataSet = dataSet.select(StockDiffBplatReportUtil.getFinalSelectFields(reportParam,ctx).split(","));
        
        return dataSet;
	}
}
