/*
 * Generates opening-balance rows. For each input row in a group and each period number in the
 * report parameter's list, it emits a fresh row that copies calorg, costaccount, material,
 * baseunit and currency. The new row gets the localized opening-balance label as billtype and the
 * period number split into year and month. All other fields of the emitted rows are left unset,
 * and the input rows themselves are not passed on. A group of n rows and p periods yields n times
 * p rows, so duplicate input rows produce duplicate opening rows.
 */
package kd.fi.cal.report.newreport.stockdiffdetaillrpt.function;

import java.util.Iterator;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.cal.report.newreport.stockdiffdetaillrpt.StockDiffDetailReportParam;

/**
 * 此处根据每行数据，逐期新增期初数据
 */
public class DiffDetailBeforePeriodGroupFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;
    private RowMeta rowMeta;
    /**
     * Supplies the list of period numbers, read once per reduce call.
     */
    private StockDiffDetailReportParam reportparam;

    /**
     * 结构体：
     * 核算组织(ID)、成本账簿(ID)、物料(ID)、业务类型、期间、计量单位、本位币、年份
     *
     * @param rowMeta
     * @param reportparam
     */
    public DiffDetailBeforePeriodGroupFunction(RowMeta rowMeta, StockDiffDetailReportParam reportparam) {
        this.rowMeta = rowMeta;
        this.reportparam = reportparam;
    }

    @Override
    public void reduce(final Iterable<RowX> iterable, final Collector collector) {
        // 期间序列
        List<Integer> periodNumberList = this.reportparam.getPeriodNumberList();

        // 遍历最外层
        Iterator<RowX> rowIterator = iterable.iterator();
        while (rowIterator.hasNext()) {
            RowX rowX = rowIterator.next();

            // 遍历每一期间，完善虚拟的期初
            Iterator<Integer> periodIterator = periodNumberList.iterator();
            while (periodIterator.hasNext()) {
                Integer periodNumber = periodIterator.next();
                // Example: period number 202403 gives year 2024 and month 3; the period field
                // receives the month, not the full number.
                int year = periodNumber / 100;
                int month = periodNumber % 100;

                // A new row for each period keeps the emitted rows separate from the source row
                // and from each other.
                RowX periodRowX = new RowX(rowMeta.getFieldCount());
                // 组装每一期初结构
                int calOrgIdx = rowMeta.getFieldIndex("calorg");
                int costAccountIdx = rowMeta.getFieldIndex("costaccount");
                int materialIdx = rowMeta.getFieldIndex("material");
                int billtypeIdx = rowMeta.getFieldIndex("billtype");
                int periodIdx = rowMeta.getFieldIndex("period");
                int baseUnitIdx = rowMeta.getFieldIndex("baseunit");
                int currencyIdx = rowMeta.getFieldIndex("currency");
                int yearIdx = rowMeta.getFieldIndex("year");

                periodRowX.set(calOrgIdx, rowX.get(calOrgIdx));
                periodRowX.set(costAccountIdx, rowX.get(costAccountIdx));
                periodRowX.set(materialIdx, rowX.get(materialIdx));
                periodRowX.set(billtypeIdx, ResManager.loadKDString("期初余额",
                    "SalesEstimateDetailRptQueryPlugin_9", "fi-cal-report",
                    new Object[0]));
                periodRowX.set(periodIdx, month);
                periodRowX.set(baseUnitIdx, rowX.get(baseUnitIdx));
                periodRowX.set(currencyIdx, rowX.get(currencyIdx));
                periodRowX.set(yearIdx, year);

                collector.collect(periodRowX);
            }
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
