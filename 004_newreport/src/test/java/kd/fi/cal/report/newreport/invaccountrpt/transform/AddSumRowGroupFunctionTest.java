package kd.fi.cal.report.newreport.invaccountrpt.transform;

import static kd.fi.cal.report.newreport.StockReportRuns.dec;
import static kd.fi.cal.report.newreport.StockReportRuns.input;
import static kd.fi.cal.report.newreport.StockReportRuns.meta;
import static kd.fi.cal.report.newreport.StockReportRuns.read;
import static kd.fi.cal.report.newreport.StockReportRuns.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.algo.RowMeta;
import kd.bos.algox.AlgoX;
import kd.bos.algox.JobSession;
import kd.fi.cal.report.newreport.invaccountrpt.InvAccountRptParam;

class AddSumRowGroupFunctionTest {

    private static final String QTYS = "calbeginqty,invbeginqty,begindiffqty,calinqty,invinqty,indiffqty,caloutqty,invoutqty,"
            + "outdiffqty,calendqty,invendqty,enddiffqty";

    @Test
    void sumsTheDetailRowsOfCostAccountingAndInventoryIntoOneTotalRow() {
        RowMeta meta = meta("materialnum:S,baseunit:L,precision:I,linetype,sumrow," + QTYS);
        InvAccountRptParam param = new InvAccountRptParam();
        param.setShowdetail(true);
        JobSession job = AlgoX.createSession("test");

        // With details shown only the rows of line type 1 count; the unit is that of the most precise row.
        assertEquals(Collections.singletonList("合计 11 1 1 5 6 -1 5 4 1 1 2 -1 9 8 1"),
                rows(read(job, input(job, meta, Arrays.asList(row("M1", 10L, 2, "1 0 5 5 0 3 2 1 1 1 0 7 6 1"),
                        row("M2", 11L, 4, "1 0 0 1 -1 2 2 0 0 1 -1 2 2 0"), row("M1", 10L, 2, "0 0 9 9 9 9 9 9 9 9 9 9 9 9")))
                        .groupBy(new String[0]).reduceGroup(new AddSumRowGroupFunction(meta, param))),
                        "materialnum,baseunit,linetype,sumrow," + QTYS));
    }

    private static Object[] row(String material, Long baseunit, int precision, String decimals) {
        List<Object> values = new ArrayList<>(Arrays.asList(material, baseunit, precision));
        for (String value : decimals.split(" ")) {
            values.add(dec(value));
        }
        return values.toArray();
    }
}
