package kd.fi.cal.report.newreport.stockdetailrpt.query;

import static kd.fi.cal.report.newreport.StockReportRuns.dec;
import static kd.fi.cal.report.newreport.StockReportRuns.input;
import static kd.fi.cal.report.newreport.StockReportRuns.meta;
import static kd.fi.cal.report.newreport.StockReportRuns.read;
import static kd.fi.cal.report.newreport.StockReportRuns.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.algo.RowMeta;
import kd.bos.algox.AlgoX;
import kd.bos.algox.JobSession;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.fi.cal.report.newreport.stockdetailrpt.StockDetailRptParam;
import kd.fi.cal.report.newreport.stockdetailrpt.formplugin.StockDetailNewRptFormPlugin;
import kd.fi.cal.report.newreport.stockdetailrpt.mapfunction.FinalDataOrderMapFunc;
import kd.fi.cal.report.newreport.stockdetailrpt.reducefunction.FinalDataPriceMapFunc;

class StockDetailRptQueryTest {

    @Test
    void passesHeadFiltersToTheBalanceAndPricesAndOrdersTheRows() throws Exception {
        StockDetailRptParam param = new StockDetailRptParam();
        ReportQueryParam queryParam = new ReportQueryParam();
        queryParam.getCustomParam().put(StockDetailNewRptFormPlugin.class.getName(), param);
        QFilter headFilter = new QFilter("calorg", "=", 1L);
        queryParam.getFilter().getHeadFilters().add(headFilter);
        StockDetailRptQuery query = new StockDetailRptQuery();
        query.setQueryParam(queryParam);

        assertEquals(queryParam, query.getQueryParam());
        // The balance filters are copies of the head filters, kept on the report's parameter.
        java.lang.reflect.Field valueFilter = StockDetailRptParam.class.getDeclaredField("valueFilter");
        valueFilter.setAccessible(true);
        List<?> balanceFilters = (List<?>) valueFilter.get(param);
        assertEquals("[" + headFilter + "]", balanceFilters.toString());
        assertNotSame(headFilter, balanceFilters.get(0));

        RowMeta meta = meta("bizentityobject:S,billtypename:S,linetype:S,material:L,unitprice,periodinqty,periodinamount,"
                + "periodinprice,periodoutqty,periodoutamount,periodoutprice,periodendqty,periodendamount,periodendprice");
        List<Object[]> data = Arrays.asList(
                new Object[]{"im_purinbill", "采购入库", null, 3L, dec("0"), dec("3"), dec("100"), null, dec("0"), dec("0"), null, dec("3"), dec("100"), null},
                new Object[]{"im_saloutbill", "销售出库", null, 3L, dec("35"), dec("0"), dec("0"), null, dec("1"), dec("40"), null, dec("2"), dec("60"), null},
                new Object[]{"total_copy", "periodTotalName", null, 3L, null, dec("3"), dec("100"), null, dec("1"), dec("40"), null, dec("2"), dec("60"), null});
        JobSession job = AlgoX.createSession("test");
        String shown = "linetype,billtypename,bizentityobject,material,periodinprice,periodoutprice,periodendprice";

        // In and out prices: the bill's unit price, else amount / quantity; the end price always amount / quantity.
        // A total row loses its copy suffix and material and turns its marker into line type 3.
        assertEquals(Arrays.asList(
                "null 采购入库 im_purinbill 3 33.3333333333 null 33.3333333333",
                "null 销售出库 im_saloutbill 3 null 35 30",
                "3  total null 33.3333333333 40 30"),
                rows(read(job, input(job, meta, data).map(new FinalDataPriceMapFunc(meta, Collections.singleton("total"))))
                        .map(new FinalDataOrderMapFunc(meta("linetype:S,billtypename:S,bizentityobject:S,material:L,periodinprice,"
                                + "periodoutprice,periodendprice"))), shown));
    }
}
