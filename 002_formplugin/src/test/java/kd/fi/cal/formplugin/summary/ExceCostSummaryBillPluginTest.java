/*
 * Tests the exception balance summary form, which lists cost balances and can export or delete
 * cost adjustment bills for them. setUp builds org 10 with user 1, currency 7 at amount precision
 * 2, cost account 9 whose current period is 202, and two bill types. The helpers save balances and
 * adjust bills that share one fixed dimension set, differing by material. query() sets the sum
 * type, runs the query operation and polls the progress bar until it stops, so each test reads
 * finished rows. Export and delete dispatch tasks whose effects are already visible when
 * invokeOperation returns, and they are checked through the store and the message center.
 */
package kd.fi.cal.formplugin.summary;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.impl.EntityStore;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;

class ExceCostSummaryBillPluginTest {
    private static final DBRoute CAL = DBRoute.of("cal");

    @BeforeEach
    void setUp() {
        EntityStore.clear();
        // Removing the compression parameter row means every test starts without it.
        DB.update(CAL, "delete from t_cal_dbparam where fkey = ?", new Object[]{"cal_bal_data_compression"});
        // Makes user 1 in org 10 the current user. The form's default filters are expected to come
        // from this org.
        RequestContext.setCurrent(1L, 10L, "t");
        OrgUnitServiceHelper.setOrgFunctions(10L, "10");
        // This grant is enough to open and query the form. Export and delete need the further
        // grants given in allowExport and in the delete test.
        PermissionServiceHelper.grant(1L, 10L, "cal_excebalancesumlist", "47150e89000000ac");
        save("bos_org", "id", 10L, "name", "org10");
        save("bd_currency", "id", 7L, "amtprecision", 2);
        save("cal_bd_calpolicy", "id", 6L, "currency", 7L);
        save("cal_bd_dividebasis", "id", 71L, "dividebasis", "storageorgunit,warehouse");
        save("cal_bd_costaccount", "id", 9L, "name", "acct9", "calorg", 10L, "enable", "1", "calpolicy", 6L, "calsystem", 5L,
                "dividebasis", 71L);
        save("bd_period", "id", 201L, "periodyear", 2024, "periodnumber", 2);
        save("bd_period", "id", 202L, "periodyear", 2024, "periodnumber", 3);
        DynamicObject sysCtrl = record("cal_sysctrlentity");
        // Current period 202 is what the period filter defaults to, and export stays enabled only
        // for that period.
        row(sysCtrl, "entry", "costaccount", 9L, "currentperiod", 202L);
        save(sysCtrl);
        save("bos_billtype", "id", 31L, "number", "im_SalOutBill_STD_BT_S");
        save("bos_billtype", "id", 32L, "number", "im_PurInBill_STD_BT_S");
    }

    @Test
    void defaultsComeFromTheUsersOrgAndFiltersReact() {
        FormView view = open();
        // The defaults chain from org 10 to its enabled cost account 9, then to that account's
        // policy currency 7, then to current period 202. The currency's precision 2 is cached for
        // amounts.
        assertEquals(10L, view.getModel().getDataEntity().getLong("calorgfilter.id"));
        assertEquals(10L, view.getModel().getDataEntity().getLong("mainorg.id"));
        assertEquals(9L, view.getModel().getDataEntity().getLong("costaccountfilter.id"));
        assertEquals(7L, view.getModel().getDataEntity().getLong("currencyfilter.id"));
        assertEquals(202L, view.getModel().getDataEntity().getLong("periodfilter.id"));
        assertEquals("2", view.getPageCache().get("amtPrecision"));
        assertFalse(((Container) view.getControl("flexpanelap1")).isCollapse());
        assertFalse(view.isVisible("advconap"));
        assertTrue(view.isEnable("exportbill"));

        // Choosing period 201 instead of the current one disables both export and delete.
        view.postBack("periodfilter", 201L);
        assertFalse(view.isEnable("exportbill"));
        assertFalse(view.isEnable("deletebill"));
        view.postBack("quantityfilter", "B");
        // Turning isexcedata on clears the quantity filter chosen just before, leaving an empty
        // string.
        view.postBack("isexcedata", true);
        assertEquals("", view.getModel().getValue("quantityfilter"));
        view.postBack("amtto", "50");
        // A from-amount of 100 above the to-amount of 50 is rejected: amtfrom resets to zero and
        // exactly one tip is shown.
        view.postBack("amtfrom", "100");
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) view.getModel().getValue("amtfrom")));
        assertEquals(1, view.getTipNotifications().size());
    }

    @Test
    void queryAndRefreshShowTheDetailedBalancesWithTheirEndBalanceBillsThroughOnProgress() {
        // b1 has quantity 10 and cost 0, and b2 has quantity 0 and cost 30. The balance with both
        // zero is expected to be left out, giving two rows.
        DynamicObject b1 = balance(51L, "10", "0");
        DynamicObject b2 = balance(52L, "0", "30");
        balance(53L, "0", "0");
        DynamicObject adjust = adjustBill(52L, "5");

        FormView view = query("A");
        DynamicObjectCollection rows = view.getModel().getEntryEntity("entryentity");
        assertEquals(2, rows.size());
        assertEquals(b1.getLong("id"), rows.get(0).getLong("balanceid"));
        assertEquals(51L, rows.get(0).getLong("material.id"));
        assertEquals(0, new BigDecimal("10").compareTo(rows.get(0).getBigDecimal("periodendqty")));
        // b1 has no matching adjust bill and carries flag B. b2, whose dimensions match the adjust
        // bill, carries flag C.
        assertEquals("B", rows.get(0).getString("exportflag"));
        assertEquals(b2.getLong("id"), rows.get(1).getLong("balanceid"));
        // With quantity 0 and cost 30, the expected margin is -30.
        assertEquals(0, new BigDecimal("-30").compareTo(rows.get(1).getBigDecimal("margin")));
        assertEquals("C", rows.get(1).getString("exportflag"));
        // The adjust bill shares b2's dimensions and material 52, so its number and id are shown
        // on b2's row.
        assertEquals("ADJ-1", rows.get(1).getString("costadjustbillno"));
        assertEquals(String.valueOf(adjust.getLong("id")), rows.get(1).getString("costadjustbillids"));
        assertFalse(view.isVisible("calrangeid"));

        // A balance saved after the query appears only once refresh has run and polling has
        // finished, which makes three rows.
        balance(54L, "1", "-2");
        view.invokeOperation("refresh");
        poll(view);
        assertEquals(3, view.getModel().getEntryEntity("entryentity").size());
    }

    @Test
    void groupedQuerySumsTheBalancesOfOneMaterialInTheirCalRangeAndDimensionValue() {
        // calRange must run first so the grouped balances can point at range 81 and dimension 91.
        calRange();
        // The two L1 balances sit in locations 0 and 22 and are expected to merge into one row.
        // The L2 balance forms the second row.
        DynamicObject b1 = grouped(balance(51L, "4", "10"), 0L, "L1");
        DynamicObject b2 = grouped(balance(51L, "6", "20"), 22L, "L1");
        grouped(balance(51L, "1", "0"), 0L, "L2");

        FormView view = query("B");
        DynamicObjectCollection rows = view.getModel().getEntryEntity("entryentity");
        assertEquals(2, rows.size());
        DynamicObject l1 = "L1".equals(rows.get(0).getString("lot")) ? rows.get(0) : rows.get(1);
        // The L1 sums are quantity 4 + 6 = 10, cost 10 + 20 = 30 and margin -30.
        assertEquals(0, new BigDecimal("10").compareTo(l1.getBigDecimal("periodendqty")));
        assertEquals(0, new BigDecimal("30").compareTo(l1.getBigDecimal("periodendactualcost")));
        assertEquals(0, new BigDecimal("-30").compareTo(l1.getBigDecimal("margin")));
        // balanceids_tag starts with a comma, so splitting yields an empty first part. Sets are
        // compared so member order does not matter.
        assertEquals(new TreeSet<>(Arrays.asList("", String.valueOf(b1.getLong("id")),
                String.valueOf(b2.getLong("id")))), new TreeSet<>(Arrays.asList(l1.getString("balanceids_tag").split(","))));
        assertEquals(91L, l1.getLong("caldimension.id"));
        // The group row shows location 0 even though one of its members sits in location 22.
        assertEquals(0L, l1.getLong("location.id"));
        assertEquals("L1", l1.getString("caldimensionvalue"));
        assertTrue(view.isVisible("calrangeid"));
    }

    @Test
    void costAdjustBillLinkOpensTheOneBillOrTheListOfSeveral() {
        FormView view = open();
        view.getModel().batchCreateNewEntryRow("entryentity", 2);
        // Row 0 holds "0,15", and the zero is expected to be skipped, so one bill opens in edit
        // mode. Row 1's tag ",15,16,15" has an empty part and a duplicate, and it should open one
        // list linked to 15 and 16.
        view.getModel().setValue("costadjustbillids", "0,15", 0);
        view.getModel().setValue("costadjustbillids", "15", 1);
        view.getModel().setValue("costadjustbillids_tag", ",15,16,15", 1);
        view.hyperLinkClick("entryentity", "costadjustbillno", 0);
        view.hyperLinkClick("entryentity", "costadjustbillno", 1);

        BillShowParameter bill = (BillShowParameter) view.getShownForms().get(0);
        assertEquals("cal_costadjust_subentity", bill.getFormId());
        assertEquals(15L, bill.getPkId());
        assertEquals(OperationStatus.EDIT, bill.getStatus());
        ListShowParameter list = (ListShowParameter) view.getShownForms().get(1);
        assertEquals("cal_costadjust_subentity", list.getBillFormId());
        assertEquals(new HashSet<>(Arrays.asList(15L, 16L)), new HashSet<>(list.getLinkQueryPkIdCollection()));
        // Exactly one form is shown per click.
        assertEquals(2, view.getShownForms().size());
    }

    @Test
    void costAdjustBillLinkSkipsATrailingZeroId() {
        FormView view = open();
        view.getModel().createNewEntryRow("entryentity");
        // A zero at the end of the id list is skipped just like one at the start.
        view.getModel().setValue("costadjustbillids", "15,0", 0);
        view.hyperLinkClick("entryentity", "costadjustbillno", 0);
        assertEquals(15L, ((BillShowParameter) view.getShownForms().get(0)).getPkId());
    }

    @Test
    void exportBillBuildsEndBalanceAdjustBillsThatItsTaskSavesAuditsAndReports() {
        balance(51L, "10", "-5");
        balance(52L, "0", "30");
        // allowExport grants the export permission, sets the maximum entry count and gives the
        // code rule prefix CA- used in the bill numbers.
        allowExport();
        FormView view = query("A");
        ((EntryGrid) view.getControl("entryentity")).selectRows(0, 1);
        // Counts are taken before the operation, so the assertions look only at the job and
        // message it added.
        int jobs = JobClient.getDispatchedJobs().size();
        int messages = MessageCenterServiceHelper.getSentMessages().size();

        view.invokeOperation("exportbill");

        assertEquals("kd.fi.cal.formplugin.summary.ExceExportBillTask",
                JobClient.getDispatchedJobs().get(jobs).getTaskClassname());
        DynamicObjectCollection bills = QueryServiceHelper.query("cal_costadjustbill",
                "billno,billstatus,createtype,biztype,entryentity.material as material,entryentity.adjustamt as adjustamt", null,
                "entryentity.material");
        assertEquals(2, bills.size());
        // The number is the CA- prefix from the code rule followed by 1. Status C and create type
        // D are expected on the exported bill.
        assertEquals("CA-1", bills.get(0).getString("billno"));
        assertEquals("C", bills.get(0).getString("billstatus"));
        assertEquals("D", bills.get(0).getString("createtype"));
        assertEquals(51L, bills.get(0).getLong("material"));
        // Here each adjust amount equals its balance's end cost: -5 for material 51 and 30 for
        // material 52.
        assertEquals(0, new BigDecimal("-5").compareTo(bills.get(0).getBigDecimal("adjustamt")));
        assertEquals(0, new BigDecimal("30").compareTo(bills.get(1).getBigDecimal("adjustamt")));
        assertEquals(messages + 1, MessageCenterServiceHelper.getSentMessages().size());
        // The report message is expected to name the cost account, acct9.
        assertTrue(MessageCenterServiceHelper.getSentMessages().get(messages).getContent().contains("acct9"));
    }

    @Test
    void exportRollsTheFirstPassBackAndRetriesWithoutTheEntryThatFailedAudit() {
        balance(51L, "10", "-5");
        balance(52L, "0", "30");
        allowExport();
        FormView view = query("A");
        ((EntryGrid) view.getControl("entryentity")).selectRows(0, 1);
        int messages = MessageCenterServiceHelper.getSentMessages().size();
        // Acts as the audit's own plug-in: it writes a balance link per bill and fails the entry of material 52.
        OperationServiceHelper.setPlugin("audit", "cal_costadjust_subentity", (bills, option) -> {
            for (Object bill : bills) {
                save("cal_balance_costadjust", "costadjustbillid", ((DynamicObject) bill).getPkValue());
                for (DynamicObject entry : ((DynamicObject) bill).getDynamicObjectCollection("entryentity")) {
                    if (entry.getLong("material.id") == 52L) {
                        // The variable maps a bill id to a JSON list of failed entry ids, built
                        // here by joining strings.
                        option.setVariableValue("errorcostadjentryidmap",
                                "{\"" + ((DynamicObject) bill).getPkValue() + "\":[" + entry.getPkValue() + "]}");
                    }
                }
            }
            return null;
        });
        // The finally block removes the stub even when the operation throws, so later tests run
        // the audit without it.
        try {
            view.invokeOperation("exportbill");
        } finally {
            OperationServiceHelper.setPlugin("audit", "cal_costadjust_subentity", null);
        }

        DynamicObjectCollection bills = QueryServiceHelper.query("cal_costadjustbill",
                "id,billstatus,entryentity.material as material", null);
        // After the retry only the bill for material 51 remains and it is audited. The single
        // balance link left points to it, so the first pass's bills and links are gone.
        assertEquals(1, bills.size());
        assertEquals("C", bills.get(0).getString("billstatus"));
        assertEquals(51L, bills.get(0).getLong("material"));
        assertEquals(Collections.singletonList(bills.get(0).getLong("id")), ids("cal_balance_costadjust", "costadjustbillid"));
        // The failure report is expected to start with the export-failed text.
        assertTrue(MessageCenterServiceHelper.getSentMessages().get(messages).getContent().startsWith("出单失败"));
    }

    @Test
    void deleteBillDispatchesItsTaskThatUnauditsAndDeletesTheRowsBillsAndLinks() {
        balance(51L, "10", "-5");
        DynamicObject b2 = balance(52L, "0", "30");
        DynamicObject bill = adjustBill(52L, "5");
        DynamicObject other = adjustBill(53L, "7");
        // b2 is linked to its own bill, and "other" is linked with balance id 0, so no row selects
        // it.
        save("cal_balance_costadjust", "balanceid", b2.getLong("id"), "costadjustbillid", bill.getLong("id"));
        save("cal_balance_costadjust", "balanceid", 0L, "costadjustbillid", other.getLong("id"));
        PermissionServiceHelper.grant(1L, 10L, "cal_excebalancesumlist", "08Q=4ALTPZ/E");
        FormView view = query("A");
        ((EntryGrid) view.getControl("entryentity")).selectRows(1);
        int jobs = JobClient.getDispatchedJobs().size();
        int messages = MessageCenterServiceHelper.getSentMessages().size();

        view.invokeOperation("deletebill");

        assertEquals("kd.fi.cal.formplugin.summary.ExceDeleteBillTask",
                JobClient.getDispatchedJobs().get(jobs).getTaskClassname());
        // Only the bill linked to the selected row's balance is unaudited and deleted, together
        // with its link. "other" and its link remain.
        assertEquals(Collections.singletonList(other.getLong("id")), ids("cal_costadjustbill", "id"));
        assertEquals(Collections.singletonList(other.getLong("id")), ids("cal_balance_costadjust", "costadjustbillid"));
        // The report is expected to state that all deletions succeeded.
        assertTrue(MessageCenterServiceHelper.getSentMessages().get(messages).getContent().contains("删单全部成功"));
    }

    /**
     * Reads one field from every record of the entity, in query order.
     */
    private static List<Long> ids(String entity, String field) {
        return QueryServiceHelper.query(entity, field, null).stream().map(r -> r.getLong(field))
                .collect(Collectors.toList());
    }

    @Test
    void groupedExportSplitsTheRowsMarginOverItsBalancesByQuantityWithTheRestOnTheLast() {
        calRange();
        grouped(balance(51L, "1", "10"), 0L, "L1");
        grouped(balance(51L, "2", "20"), 22L, "L1");
        allowExport();
        FormView view = query("B");
        // An after-amount of 100 against the group's cost of 30 gives a margin of 70.
        view.postBack("afteramount", "100", 0);
        assertEquals(0, new BigDecimal("70").compareTo((BigDecimal) view.getModel().getValue("margin", 0)));
        ((EntryGrid) view.getControl("entryentity")).selectRows(0);

        view.invokeOperation("exportbill");

        DynamicObjectCollection entries = QueryServiceHelper.query("cal_costadjustbill",
                "billstatus,entryentity.location as location,entryentity.adjustamt as adjustamt", null, "entryentity.location");
        assertEquals(2, entries.size());
        assertEquals("C", entries.get(0).getString("billstatus"));
        // The 70 is split by quantity, 1 of 3 and 2 of 3. The first balance gets -70 / 3 = -23.33
        // at precision 2, and the last takes the rest, -70 - (-23.33) = -46.67, so the parts add
        // up to exactly -70.
        assertEquals(0, new BigDecimal("-23.33").compareTo(entries.get(0).getBigDecimal("adjustamt")));
        // Entries are ordered by location, so location 22, holding the quantity-2 balance, comes
        // second.
        assertEquals(22L, entries.get(1).getLong("location"));
        assertEquals(0, new BigDecimal("-46.67").compareTo(entries.get(1).getBigDecimal("adjustamt")));
    }

    /**
     * Places an already saved balance in range 81 and dimension 91 with the given location and
     * lot, then saves it again.
     */
    private static DynamicObject grouped(DynamicObject balance, long location, String lot) {
        balance.set("location", location);
        balance.set("lot", lot);
        balance.set("calrange", 81L);
        balance.set("caldimension", 91L);
        return save(balance);
    }

    private static FormView query(String sumType) {
        FormView view = open();
        view.getModel().setValue("sumtype", sumType);
        view.getModel().setValue("partitionsize", 100);
        view.invokeOperation("query");
        poll(view);
        return view;
    }

    private static void calRange() {
        save("cal_bd_caldimension", "id", 91L, "caldimension", "lot");
        DynamicObject range = record("cal_bd_calrange", "id", 81L, "costaccount", 9L, "status", "C", "enable", "1",
                "dividebasis", 71L, "caldimension", 91L);
        // The range entry uses storage org 11 and warehouse 21, the same values dims() gives every
        // balance, so all balances fall in this range.
        row(range, "entry", "storageorgunit", save("bos_org", "id", 11L), "warehouse", save("bd_warehouse", "id", 21L));
        save(range);
    }

    private static void allowExport() {
        // allowExport's settings are used as given, and the export test depends on all three.
        SystemParamServiceHelper.setAppParameter("/KIUHEXROK3D", 10L, "maxnumberentries", 100);
        PermissionServiceHelper.grant(1L, 10L, "cal_excebalancesumlist", "08Q=15+7DA21");
        CodeRuleServiceHelper.setCodeRule("cal_costadjust_subentity", "CA-");
    }

    /**
     * Polls until the bar reports it has stopped. An operation that never finishes would keep this
     * loop running.
     */
    private static void poll(FormView view) {
        ProgressBar bar = view.getControl("progressbarap");
        while (bar.isStarted()) {
            bar.poll();
        }
    }

    /**
     * Saves the material with number "M" plus its id and a group, then saves a balance in period
     * 202401 with the given quantity and cost, parsed as BigDecimal from strings.
     */
    private static DynamicObject balance(long material, String qty, String cost) {
        save("bd_material", "id", material, "number", "M" + material, "group", save("bd_materialgroup", "longnumber", "G1"));
        return save(dims(record("cal_balance", "calorg", 10L, "costaccount", 9L, "currency", 7L, "baseunit", 41L,
                "mversion", 0L, "accounttype", "A", "period", 202401, "endperiod", 999999,
                "periodendqty", new BigDecimal(qty), "periodendactualcost", new BigDecimal(cost)), material));
    }

    /**
     * Every adjust bill gets number ADJ-1 and is audited. Rows reach it through matching
     * dimensions and material, not through the number.
     */
    private static DynamicObject adjustBill(long material, String amount) {
        DynamicObject bill = record("cal_costadjustbill", "billno", "ADJ-1", "createtype", "D", "calorg", 10L,
                "costaccount", 9L, "period", 202L, "billstatus", "C", "calstatus", "A", "biztype", "B");
        dims(row(bill, "entryentity", "accounttype", "A", "adjustamt", new BigDecimal(amount)), material);
        return save(bill);
    }

    /**
     * Balances and bill entries share one fixed dimension set, so they differ only by material.
     */
    private static DynamicObject dims(DynamicObject row, long material) {
        Object[] dims = {"storageorgunit", 11L, "warehouse", 21L, "location", 0L, "material", material, "lot", "",
                "owner", 10L, "ownertype", "bos_org", "assist", 0L, "project", 0L, "configuredcode", 0L,
                "tracknumber", 0L, "invtype", 0L, "invstatus", 0L};
        for (int i = 0; i < dims.length; i += 2) {
            row.set((String) dims[i], dims[i + 1]);
        }
        return row;
    }

    private static FormView open() {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("cal_excebalancesumlist");
        return new FormView(param, new ExceCostSummaryBillPlugin()).open();
    }

    private static DynamicObject record(String entity, Object... keyValues) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < keyValues.length; i += 2) {
            record.set((String) keyValues[i], keyValues[i + 1]);
        }
        return record;
    }

    private static DynamicObject row(DynamicObject record, String entry, Object... keyValues) {
        DynamicObject row = record.getDynamicObjectCollection(entry).addNew();
        for (int i = 0; i < keyValues.length; i += 2) {
            row.set((String) keyValues[i], keyValues[i + 1]);
        }
        return row;
    }

    /**
     * Returns the same object it saved, so callers can read its id afterwards.
     */
    private static DynamicObject save(DynamicObject record) {
        SaveServiceHelper.save(new DynamicObject[]{record});
        return record;
    }

    private static DynamicObject save(String entity, Object... keyValues) {
        return save(record(entity, keyValues));
    }
}
