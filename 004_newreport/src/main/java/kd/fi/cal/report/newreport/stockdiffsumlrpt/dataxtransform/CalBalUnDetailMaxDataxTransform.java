/*
 * Builds the report's balance rows over the chosen period range, adding copied rows for periods in
 * which a balance record has no movement, then regrouping everything. When sub-items are hidden it
 * first collapses rows on every key column, with quantities taking max or sum depending on the
 * balance-compression parameter, and fills the cost-element columns with a blank. It then keeps
 * accounttype D rows and works out, for each fid, which report periods need a copy. Those copies
 * pass through ChangeYearAndMonthMapFuction and are unioned back in, and the result is cut to the
 * period range and grouped again. The two private helpers build the period lists and the
 * per-period fid lists used in that middle step.
 */
package kd.fi.cal.report.newreport.stockdiffsumlrpt.dataxtransform;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algox.DataSetX;
import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.conf.BigTableColConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.util.ReportUtil;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.report.newreport.stockdiffsumlrpt.StockDiffBplatReportUtil;
import kd.fi.cal.report.newreport.stockdiffsumlrpt.StockDiffGatherSumReportParam;
import kd.fi.cal.report.newreport.stockdiffsumlrpt.function.ChangeYearAndMonthMapFuction;
import kd.fi.cal.report.newreport.stockdiffsumlrpt.function.InsertZeroInOutPeriodGroupFunction;

/**
 * 余额数据按期间补齐零收发行后分组汇总
 *
 * @description 不展示子项且余额未压缩时，数量取最大值，金额求和
 *
 */
public class CalBalUnDetailMaxDataxTransform implements IDataXTransform {
	private StockDiffGatherSumReportParam reportParam;
	private ReportDataCtx ctx;

	public CalBalUnDetailMaxDataxTransform(StockDiffGatherSumReportParam reportParam, ReportDataCtx ctx){
		this.reportParam = reportParam;
		this.ctx = ctx;
	}

	@Override
	public DataSetX doTransform(DataSetX srcData) {
		boolean showdetail = reportParam.isShowdetail();//是否勾选展示子项

		String groupSelectDetail = null, groupSelect = null, groupSelectUndetail = null;

		StringBuilder builderDetail = new StringBuilder();
		StringBuilder builderGroup = new StringBuilder();//非详情展示分组字段

		//取计算类型为A的大表字段作为分组字段
		Set<String> allKeyCols = ReportUtil.filterBigtableCols(ctx.getReportConf(), (BigTableColConf col) -> "A".equals(col.getCalType()));
		// Key columns are the calculation-type A big-table columns plus ctx's shown key columns.
		// Every one goes into the detail grouping, but endperiod, mversion and accounttype are
		// kept out of the final grouping, so rows that differ only in those merge. Each name is
		// followed by a comma that is trimmed later.
		if (allKeyCols != null && allKeyCols.size() > 0) {
			allKeyCols.addAll(ctx.getShowKeyCols());//将内置字段一同展示
			for (String keyCol : allKeyCols) {
				builderDetail.append(keyCol);
				builderDetail.append(",");
				if (!"endperiod".equals(keyCol) && !"mversion".equals(keyCol) && !"accounttype".equals(keyCol)) {
					builderGroup.append(keyCol);
					builderGroup.append(",");
				}
			}
		}

		// Read once and used by both the first and the final grouping, so the two stages agree on
		// max versus sum for quantities.
		boolean balCompress = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.CAL_BAL_DATA_COMPRESSION);
		if (!showdetail) { //汇总展示
			// Drops the trailing comma; this relies on at least one key column having been
			// appended above.
			groupSelectDetail = builderDetail.substring(0, builderDetail.length() - 1);

            if (balCompress) {
                // Compressed balances sum every quantity and amount. fid keeps its largest value,
                // so each grouped row still carries an id for the period lookup below.
                srcData = srcData.groupBy(groupSelectDetail.split(","))
                        .max("fid")
                        .sum("periodbeginqty").sum("periodbeginamount")
                        .sum("periodbegindifferamount").sum("periodbeginstandardamount")
                        .sum("periodinqty").sum("periodinamount")
                        .sum("periodindifferamount").sum("periodinstandardamount")
                        .sum("periodoutqty").sum("periodoutamount")
                        .sum("periodoutdifferamount").sum("periodoutstandardamount")
                        .sum("periodendqty").sum("periodendamount")
                        .sum("periodenddifferamount").sum("periodendstandardamount");
            } else {
                // Without compression, quantities take the group maximum while amounts are still
                // summed.
                srcData = srcData.groupBy(groupSelectDetail.split(","))
                        .max("fid")
                        .max("periodbeginqty").sum("periodbeginamount")
                        .sum("periodbegindifferamount").sum("periodbeginstandardamount")
                        .max("periodinqty").sum("periodinamount")
                        .sum("periodindifferamount").sum("periodinstandardamount")
                        .max("periodoutqty").sum("periodoutamount")
                        .sum("periodoutdifferamount").sum("periodoutstandardamount")
                        .max("periodendqty").sum("periodendamount")
                        .sum("periodenddifferamount").sum("periodendstandardamount");
            }

			// The four cost-element columns are added holding a single space, so they exist in the
			// output with a blank value while sub-items are hidden.
			List<Field> newfields = new ArrayList<>(16);
			List<Object> fieldsValues = new ArrayList<>(16);
			//不展示子项，需要把成本要素信息清空
			newfields.add(new Field("costelementnumber", DataType.StringType));
			fieldsValues.add(" ");
			newfields.add(new Field("costelementname", DataType.StringType));
			fieldsValues.add(" ");
			newfields.add(new Field("costsubelementnumer", DataType.StringType));
			fieldsValues.add(" ");
			newfields.add(new Field("costsubelementname", DataType.StringType));
			fieldsValues.add(" ");
			srcData = srcData.addFields(newfields.toArray(new Field[0]), fieldsValues.toArray());
		}

		//只保留核算类型为D的数据
		srcData = srcData.filter("accounttype = 'D'");

		//期初、本期入、本期出过滤出有0的数据
		DataSetX dataSetX1 = srcData.groupBy(new String[]{}).reduceGroup(new InsertZeroInOutPeriodGroupFunction(srcData.getRowMeta()));

		// Materialises the reduced rows as a DataSet so they can be walked row by row to read
		// periodnumber, endperiod and fid.
		DataSet dataSet = StockDiffBplatReportUtil.createDataSet(ctx,dataSetX1);
		//key存一次插入期间,多个期间插入的id拼接
		Map<Integer, StringBuilder> unionMap = new HashMap<>();

		// Inclusive range bounds, used by all four cases below and by the final range filter.
		int filter_startPeriodNumber = reportParam.getFilter_startPeriodNumber();
		int filter_endPeriodNumber = reportParam.getFilter_endPeriodNumber();

		//循环筛选出0在哪个期间
		for (Row row : dataSet) {
			int periodNumber = row.getInteger("periodnumber");
			int endPeriodNumber = row.getInteger("endperiod");
			long id = row.getLong("fid");
			//情况一期初为0并且结束期间为空,需在区间内取期间
			if (periodNumber == 0 && endPeriodNumber == 999999) {
				// Case one, periodnumber 0 with endperiod 999999: the fid is queued for every
				// report period in range, e.g. range 3..6 gives 3, 4, 5 and 6.
				List<Integer> periodList = getPeriodNumberList(filter_startPeriodNumber, filter_endPeriodNumber);
				for (int i = 0; i < periodList.size(); i++) {
					cacheUnionMap(id, periodList.get(i), unionMap);
				}
			}
			//情况二 期初为0并且存在结束期间,区间在两期间之内,取两个期间
			if (periodNumber == 0 && endPeriodNumber != 999999 && endPeriodNumber > filter_startPeriodNumber) {
				//起始区间在两期间中间
				if (filter_endPeriodNumber < endPeriodNumber) {
					// Range ends before the record's endperiod, so every period in range is
					// queued.
					List<Integer> periodList = getPeriodNumberList(filter_startPeriodNumber, filter_endPeriodNumber);
					for (int i = 0; i < periodList.size(); i++) {
						cacheUnionMap(id, periodList.get(i), unionMap);
					}
				} else {
					// The list runs from the range start to endperiod, and the loop stops one
					// short so endperiod itself is skipped; e.g. range 3..8 with endperiod 6 gives
					// 3, 4 and 5.
					List<Integer> periodList = getPeriodNumberList(filter_startPeriodNumber, endPeriodNumber);
					for (int i = 0; i < periodList.size() - 1; i++) {
						cacheUnionMap(id, periodList.get(i), unionMap);
					}
				}
			}
			//情况三 期初不为0结束期间不为空，取本身两期之间的数据
			if (periodNumber != 0 && endPeriodNumber != 999999) {
				// Case three starts at index 1, which skips the record's own period; e.g.
				// periodnumber 2 with range end 4 (endperiod 7) gives 3 and 4.
				if (filter_endPeriodNumber < endPeriodNumber) {
					List<Integer> periodList = getPeriodNumberList(periodNumber, filter_endPeriodNumber);
					for (int i = 1; i < periodList.size(); i++) {
						cacheUnionMap(id, periodList.get(i), unionMap);
					}
				} else {
					// Both ends are skipped here: periodnumber 2 and endperiod 5 over periods 1..6
					// give 3 and 4 only.
					List<Integer> periodList = getPeriodNumberList(periodNumber, endPeriodNumber);
					for (int i = 1; i < periodList.size() - 1; i++) {
						cacheUnionMap(id, periodList.get(i), unionMap);
					}
				}
			}
			//情况四 期初不为0,但是结束期间是空
			if (periodNumber != 0  && endPeriodNumber == 999999 && periodNumber < filter_endPeriodNumber) {
				// Case four: from the period after periodnumber through the range end, e.g.
				// periodnumber 4 with range end 6 gives 5 and 6.
				List<Integer> periodList = getPeriodNumberList(periodNumber, filter_endPeriodNumber);
				for (int i = 1; i < periodList.size(); i++) {
					cacheUnionMap(id, periodList.get(i), unionMap);
				}
			}
		}

		// Same reduction as dataSetX1, rebuilt as a DataSetX so it can be filtered once per
		// period.
		DataSetX dataSetX2 = srcData.groupBy(new String[]{}).reduceGroup(new InsertZeroInOutPeriodGroupFunction(srcData.getRowMeta()));

		for (Map.Entry<Integer, StringBuilder> entry : unionMap.entrySet()) {

			String id = entry.getValue().toString();
			// Picks the rows whose fid is in this period's comma-joined id list and passes them,
			// with the key period, to ChangeYearAndMonthMapFuction before the union.
			DataSetX zeroInOutDataSet = dataSetX2.filter("fid in (" + id + ")");
			zeroInOutDataSet = zeroInOutDataSet.map(new ChangeYearAndMonthMapFuction(zeroInOutDataSet.getRowMeta(), entry.getKey()));

			srcData = srcData.union(zeroInOutDataSet);
		}

		//根据起始期间,结束期间过滤
		QFilter q = new QFilter("periodnumber", ">=", filter_startPeriodNumber);
		q.and("periodnumber", "<=", filter_endPeriodNumber);
		// Runs after the union, so inserted copies and original rows alike are cut to the
		// inclusive range.
		srcData = srcData.filter(q.toString());

		// Taken before the cost-element names are appended, so the non-detail grouping leaves them
		// out. The append needs no trim because the existing trailing comma already separates it.
		groupSelectUndetail = builderGroup.substring(0, builderGroup.length() - 1);
		builderGroup.append("costelementname,costelementnumber,costsubelementname,costsubelementnumer");
		groupSelect = builderGroup.toString();
		if (!showdetail) { //非详情展示分组
			if (balCompress) {
                // Same max-versus-sum choice as the first grouping, now without fid and without
                // endperiod, mversion and accounttype.
                srcData = srcData.groupBy(groupSelectUndetail.split(","))
                        .sum("periodbeginqty").sum("periodbeginamount")
                        .sum("periodbegindifferamount").sum("periodbeginstandardamount")
                        .sum("periodinqty").sum("periodinamount")
                        .sum("periodindifferamount").sum("periodinstandardamount")
                        .sum("periodoutqty").sum("periodoutamount")
                        .sum("periodoutdifferamount").sum("periodoutstandardamount")
                        .sum("periodendqty").sum("periodendamount")
                        .sum("periodenddifferamount").sum("periodendstandardamount");
			} else {
                srcData = srcData.groupBy(groupSelectUndetail.split(","))
                        .max("periodbeginqty").sum("periodbeginamount")
                        .sum("periodbegindifferamount").sum("periodbeginstandardamount")
                        .max("periodinqty").sum("periodinamount")
                        .sum("periodindifferamount").sum("periodinstandardamount")
                        .max("periodoutqty").sum("periodoutamount")
                        .sum("periodoutdifferamount").sum("periodoutstandardamount")
                        .max("periodendqty").sum("periodendamount")
                        .sum("periodenddifferamount").sum("periodendstandardamount");
			}
		} else {
            // With sub-items shown, the cost-element columns are part of the key, and every
            // quantity and amount is summed whatever the compression setting.
            srcData = srcData.groupBy(groupSelect.split(","))
                    .sum("periodbeginqty").sum("periodbeginamount")
                    .sum("periodbegindifferamount").sum("periodbeginstandardamount")
                    .sum("periodinqty").sum("periodinamount")
                    .sum("periodindifferamount").sum("periodinstandardamount")
                    .sum("periodoutqty").sum("periodoutamount")
                    .sum("periodoutdifferamount").sum("periodoutstandardamount")
                    .sum("periodendqty").sum("periodendamount")
                    .sum("periodenddifferamount").sum("periodendstandardamount");
		}

		return srcData;
	}

	/**
	 * Appends the fid to the comma-separated list for that period, creating the list on first use;
	 * a fid queued twice for one period is listed twice.
	 */
	private void cacheUnionMap(long id, int period, Map<Integer, StringBuilder> unionMap) {
		if (unionMap.containsKey(period)) {
			StringBuilder sb = unionMap.get(period);
			sb.append(",").append(id);
		} else {
			StringBuilder sb = new StringBuilder();
			sb.append(id);
			unionMap.put(period, sb);
		}
	}

	//获取区间内期间
	private List<Integer> getPeriodNumberList(int startPeriod, int endPeriod) {
		// Returns the periods from startPeriod to endPeriod inclusive, in the order of
		// reportParam's period list. The callers skip the first or last index, which relies on
		// that order being ascending; an empty result leaves their loops doing nothing.
		List<Integer> list = new ArrayList<>();
		List<Integer> periodNumberList = reportParam.getPeriodNumberList();
		for (Integer integer : periodNumberList) {
			int period = integer;
			if (period >= startPeriod && period <= endPeriod) {
				list.add(period);
			}
		}
		return list;
	}
}
