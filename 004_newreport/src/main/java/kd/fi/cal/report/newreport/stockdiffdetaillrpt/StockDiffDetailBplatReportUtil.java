/*
 * Static helpers for the stock difference detail report. They build the field list carried through
 * the period-end step, the opening-balance filter, the bill filter, and the display text of a
 * bill's creation type. Both filters go through addSelected, which narrows them by the selected
 * organizations, cost accounts and materials.
 */
package kd.fi.cal.report.newreport.stockdiffdetaillrpt;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ValueMapItem;
import kd.bos.orm.query.QFilter;

/**
 * 存货差异明细表工具
 */
public class StockDiffDetailBplatReportUtil {

    /**
     * 计算期末时原样带出的字段：核算组织、成本账簿、物料、显示的维度字段，以及期间、单据和收入、发出各列。
     * 不含由期末计算得出的列、bak列和其后另行带出的unitprice、billid、bizentityobject、ordercol_second。
     */
    public static String getTempSelects(StockDiffDetailReportParam reportParam) {
        // The LinkedHashSet keeps insertion order and drops any displayed dimension that repeats
        // one of the fixed fields.
        Set<String> selects = new LinkedHashSet<>(Arrays.asList("calorg", "costaccount", "material"));
        if (reportParam.getShowKeyColSet() != null) {
            selects.addAll(reportParam.getShowKeyColSet());
        }
        selects.addAll(Arrays.asList("year", "period", "month", "linetype", "bizdate", "bookdate", "audittime",
                "isvoucher", "billno", "calbilltype", "billtype", "entryid", "srcobject", "difftype", "createtype",
                "currency", "baseunit", "billsrctype",
                "periodinqty", "periodinamount", "periodindifferamount", "periodinstandardamount",
                "periodoutqty", "periodoutamount", "periodoutdifferamount", "periodoutstandardamount"));
        // The removal runs after all additions, so an excluded name is dropped even when it came
        // from the displayed dimensions.
        selects.removeAll(Arrays.asList("periodendqty", "periodendamount", "periodenddifferamount",
                "periodendstandardamount", "periodinqtybak", "periodinamountbak", "periodindifferamountbak",
                "periodinstandardamountbak", "unitprice", "billid", "bizentityobject", "ordercol_second"));
        return String.join(",", selects);
    }

    /**
     * 期初余额的过滤条件：开始期间的余额（year、month为开始期间的年份和期间号），
     * 限于所选的核算组织、成本账簿和物料。新旧余额表通用。
     */
    public static QFilter getPeriodBeginBalFilter(StockDiffDetailReportParam reportParam) {
        // The start period must be set. Balance rows are matched on year and month separately, not
        // on a combined period number.
        DynamicObject startPeriod = reportParam.getStartPeriod();
        QFilter filter = new QFilter("year", "=", startPeriod.getInt("periodyear"));
        filter.and("month", "=", startPeriod.getInt("periodnumber"));
        return addSelected(filter, reportParam, "material");
    }

    /**
     * 单据的过滤条件：查询期间（年*100+期间号）内的单据，限于所选的核算组织、成本账簿和物料。
     * materialKey为单据上物料的属性路径。
     */
    public static QFilter getBillFilter(StockDiffDetailReportParam reportParam, String materialKey) {
        // Example: year 5, period 3 gives 503, so a start of 501 and an end of 503 keep bills of
        // periods 1 to 3 of year 5, with both ends included.
        QFilter filter = QFilter.of("period.periodyear*100+period.periodnumber >= ?",
                reportParam.getFilter_startPeriodNumber());
        filter.and(QFilter.of("period.periodyear*100+period.periodnumber <= ?", reportParam.getFilter_endPeriodNumber()));
        return addSelected(filter, reportParam, materialKey);
    }

    private static QFilter addSelected(QFilter filter, StockDiffDetailReportParam reportParam, String materialKey) {
        // A null or empty selection adds no condition, so that dimension is not restricted.
        if (reportParam.getCalorgIdSet() != null && !reportParam.getCalorgIdSet().isEmpty()) {
            filter.and("calorg", "in", reportParam.getCalorgIdSet());
        }
        if (reportParam.getCostaccountIdSet() != null && !reportParam.getCostaccountIdSet().isEmpty()) {
            filter.and("costaccount", "in", reportParam.getCostaccountIdSet());
        }
        if (reportParam.getMaterialIdSet() != null && !reportParam.getMaterialIdSet().isEmpty()) {
            filter.and(materialKey, "in", reportParam.getMaterialIdSet());
        }
        return filter;
    }

    /**
     * 单据说明的显示文本：下拉项中值为createType的项的名称，没有时为createType本身。
     * entityName为下拉字段所在的实体。
     */
    public static String getCreateTypeStr(String createType, List<ValueMapItem> comboItems, String entityName) {
        for (ValueMapItem comboItem : comboItems) {
            // The first matching item with a name wins, and items with a null name are skipped.
            // With no match, the raw value is returned, which may itself be null.
            if (comboItem.getValue().equals(createType) && comboItem.getName() != null) {
                return comboItem.getName().toString();
            }
        }
        return createType;
    }
}
