package kd.fi.cal.formplugin.summary;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.enums.CostAdjustBilCreateTypeEnum;
import kd.fi.cal.common.helper.CostElementHelper;
import kd.fi.cal.common.helper.ParamsHelper;
import kd.fi.cal.formplugin.queryscheme.SchemeSettingPlugin;

public class ExceCostSummaryBillPlugin extends SchemeSettingPlugin implements BeforeF7SelectListener, ClickListener,
    HyperLinkClickListener, ProgresssListener {

    /**
     * 获取全部要素及有效的原始要素+成本要素组合
     * 
     * @param accountDyc
     * @param allElementMap
     * @param costAllSubElements
     * @return 成本账簿的成本要素参数
     */
    private boolean getAllElementInfo(DynamicObject accountDyc, Map<String, String> allElementMap,
        List<Long[]> costAllSubElements) {
        boolean isSupportPurchaseProduct = false;
        Long accountId = (Long)accountDyc.getPkValue();
        isSupportPurchaseProduct = ParamsHelper.getCostElementByCostAccount(accountId);
        // 有效的原始要素+成本要素组合
        Set<String> dupSet = new HashSet();
        // 获取有效的原始要素,并获取要素
        QFilter q = new QFilter("syncflag", "=", "1");
        // Both datasets are closed by try-with-resources, even if the loop throws.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(CostElementHelper.class.getName(),
            "cad_subelement", "id,number,name,enable", q.toArray(), null);
            DataSet detailDataSet = QueryServiceHelper.queryDataSet(CostElementHelper.class.getName(),
                "cad_elementdetail", "id,element,subelement", null, null);) {
            // Inner join: a subelement with no detail row is dropped, and so is a detail whose
            // subelement lacks syncflag 1.
            try (
                DataSet joinDataSet = dataSet.join(detailDataSet, JoinType.INNER).on("id", "subelement")
                    .select(new String[] {"id as subelement", "number", "name", "enable"}, new String[] {"element"})
                    .finish()) {
                for (Row row : joinDataSet) {
                    // Every joined pair goes into allElementMap, disabled ones too, keyed
                    // "subelement|element" (e.g. "101|7"). A repeated key keeps the last row's
                    // name.
                    allElementMap.put(row.getLong("subelement") + "|" + row.getLong("element"),
                        row.getString("name") + " " + row.getString("number"));// 全部要素
                    // Only enabled pairs reach costAllSubElements, as {subelement, element}, and
                    // dupSet keeps each pair to one entry.
                    if (!row.getBoolean("enable")
                        || dupSet.contains(row.getLong("subelement") + "|" + row.getLong("element"))) {
                        continue;
                    }
                    dupSet.add(row.getLong("subelement") + "|" + row.getLong("element"));
                    costAllSubElements.add(new Long[] {row.getLong("subelement"), row.getLong("element")});
                }
            }

        }
        // The return value comes only from the cost account parameter. The query just fills the
        // two collections passed in.
        return isSupportPurchaseProduct;

    }

    private void checkCalingBill() {
        DynamicObject calOrg = this.getModel().getDataEntity().getDynamicObject("calorgfilter");
        DynamicObject accountDyc =
            this.getModel().getDataEntity().getDynamicObject("costaccountfilter");
        // Without both org and cost account there is nothing to check, so no exception is thrown.
        if (calOrg == null || accountDyc == null) {
            return;
        }
        long calOrgId = calOrg.getLong("id");
        long accountId = accountDyc.getLong("id");
        QFilter filter = getBaseFilter(calOrgId, accountId);
        filter.and(new QFilter("calstatus", "=", "C"));// 核算处理状态为处理中
        filter.and(new QFilter("createtype", "=", CostAdjustBilCreateTypeEnum.END_BAL_BILL.getValue()));// 结余明细单
        // Any end-balance adjustment bill still in status C for this org and account blocks
        // creating or deleting bills.
        boolean isCaling = QueryServiceHelper.exists("cal_costadjustbill", filter.toArray());
        if (isCaling) {
            throw new KDBizException(
                ResManager.loadKDString("存在核算处理状态为处理中的成本调整单，不允许出单或删单。", "ExceCostSummaryBillPlugin_35",
                    "fi-cal-formplugin", new Object[0]));
        }
    }

}
