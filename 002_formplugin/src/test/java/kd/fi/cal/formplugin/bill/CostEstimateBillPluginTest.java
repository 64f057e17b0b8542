/*
 * Drives CostEstimateBillPlugin through a BillView on a new cal_costestimatebill. It covers
 * defaults taken from the current organization and the conversion of expense amounts to the
 * standard currency. It also covers the reaction to an organization change, and the estimate
 * operation, which matches expense rows to cost details by a match rule, shares the amounts and
 * accepts edited shares. setUp rebuilds two organizations whose accounting systems use CNY and
 * USD, both pointing at one exchange table with a single USD-to-CNY rate, and makes the first
 * organization current.
 */
package kd.fi.cal.formplugin.bill;

import static kd.fi.cal.formplugin.Records.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.ComboEdit;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.impl.EntityStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

class CostEstimateBillPluginTest {
    private static final long USER = 5005L;
    private DynamicObject org1;
    private DynamicObject org2;
    private DynamicObject cny;
    private DynamicObject usd;

    @BeforeEach
    void setUp() {
        // Stored records are wiped so every test starts from the same data.
        EntityStore.clear();
        DynamicObject pattern = save("bos_orgpattern", "patterntype", "1");
        org1 = save("bos_org", "name", "Org 1", "orgpattern", pattern);
        org2 = save("bos_org", "name", "Org 2", "orgpattern", pattern);
        cny = save("bd_currency", "number", "CNY", "amtprecision", 2);
        usd = save("bd_currency", "number", "USD", "amtprecision", 2);
        DynamicObject table = save("bd_exratetable", "number", "ER");
        // Org 1 keeps CNY and Org 2 keeps USD as base currency, and standardcurrency follows this
        // after each organization choice.
        save("bd_accountingsys_base", "baseacctorg", org1, "basecurrrency", cny, "exratetable", table);
        save("bd_accountingsys_base", "baseacctorg", org2, "basecurrrency", usd, "exratetable", table);
        // This is the only rate, 7.12345 from USD to CNY, and it takes effect before the estimate
        // date the tests set.
        save("bd_exrate_tree", "exratetable", table, "orgcur", usd, "cur", cny, "excval", new BigDecimal("7.12345"),
                "effectdate", date(2024, 1, 1));
        // With Org 1 current, a new bill defaults calorg to Org 1.
        RequestContext.setCurrent(USER, (Long) org1.getPkValue(), "t");
        for (DynamicObject org : Arrays.asList(org1, org2)) {
            // Both organizations get org functions, and the user gets the given permission item on
            // the form in each.
            OrgUnitServiceHelper.setOrgFunctions((Long) org.getPkValue(), "10");
            PermissionServiceHelper.grant(USER, (Long) org.getPkValue(), "cal_costestimatebill", "47150e89000000ac");
        }
    }

    @Test
    void newBillDefaultsAndOrgCurrencyAndAmountChanges() {
        BillView view = open();
        IDataModel model = view.getModel();
        assertEquals(org1.getPkValue(), pk(model.getValue("calorg")));
        assertEquals(cny.getPkValue(), pk(model.getValue("standardcurrency")));
        // Before any estimate, the "vi" property of the first expense-group column is 0.
        assertEquals(0, view.<EntryGrid>getControl("resultentity").getColumnProperty("exitemgroup1", "vi"));

        model.setValue("estimatedate", date(2024, 2, 1));
        model.createNewEntryRow("expenseentity");
        view.postBack("amount", new BigDecimal("100"), 0);
        view.postBack("expensecurrency", usd.getPkValue(), 0);
        // 100 USD at 7.12345 is 712.345, which rounds to 712.35 under the two-decimal CNY
        // precision.
        assertEquals(new BigDecimal("7.12345"), model.getValue("rate", 0));
        assertEquals(new BigDecimal("712.35"), model.getValue("estimateamount", 0));
        view.invokeOperation("estimate");
        // No cost account exists in this test, so the estimate stops with this message.
        assertEquals(Collections.singletonList("当前核算组织下没有启用中的成本账簿，或成本账簿未初始化。"), view.getMessages());
        view.postBack("amount", new BigDecimal("200"), 0);
        // 200 × 7.12345 = 1424.69, so changing the amount recomputes with the rate already on the
        // row.
        assertEquals(new BigDecimal("1424.69"), model.getValue("estimateamount", 0));

        // Switching to Org 2 changes the standard currency to USD and clears the row's expense
        // currency while keeping the row.
        view.postBack("calorg", org2.getPkValue());
        assertEquals(usd.getPkValue(), pk(model.getValue("standardcurrency")));
        assertEquals(1, model.getEntryRowCount("expenseentity"));
        assertEquals(null, model.getValue("expensecurrency", 0));
        // Clearing calorg is refused: Org 2 stays and a tip asks for an organization.
        view.postBack("calorg", null);
        assertEquals(org2.getPkValue(), pk(model.getValue("calorg")));
        assertEquals(Collections.singletonList("请输入核算组织。"), view.getTipNotifications());
    }

    @Test
    void clearingTheExpenseCurrencyZeroesTheRate() {
        BillView view = open();
        IDataModel model = view.getModel();
        model.createNewEntryRow("expenseentity");
        view.postBack("amount", new BigDecimal("100"), 0);
        view.postBack("expensecurrency", usd.getPkValue(), 0);
        view.postBack("expensecurrency", null, 0);
        // Without a currency the rate falls to zero, so the amount of 100 becomes 0.00 at two
        // decimals.
        assertEquals(BigDecimal.ZERO, model.getValue("rate", 0));
        assertEquals(new BigDecimal("0.00"), model.getValue("estimateamount", 0));
    }

    @Test
    void estimateMatchesExpensesToCostDetailsSharesThemAndTakesEditedShares() {
        // An enabled cost account for Org 1, with its current period held in cal_sysctrlentity, is
        // what the estimate in the first test lacked.
        DynamicObject acct = save("cal_bd_costaccount", "calorg", org1, "enable", "1");
        DynamicObject period = save("bd_period", "begindate", date(2024, 1, 1));
        DynamicObject ctrl = BusinessDataServiceHelper.newDynamicObject("cal_sysctrlentity");
        DynamicObject ctrlRow = ctrl.getDynamicObjectCollection("entry").addNew();
        ctrlRow.set("costaccount", acct);
        ctrlRow.set("currentperiod", period);
        SaveServiceHelper.save(new DynamicObject[] { ctrl });
        // The combo offers the values listed in the common setting, here only "qty".
        save("cal_commonsetting", "estimatestandard", ",qty,");
        DynamicObject s1 = save("bd_supplier", "number", "S1");
        DynamicObject s2 = save("bd_supplier", "number", "S2");
        // Three CNY cost details: two from supplier S1 with quantities 1 and 3, and one from S2
        // with quantity 5.
        DynamicObject record = save("cal_costrecord", "localcurrency", cny);
        DynamicObject d1 = save("cal_costdetail", "parent", record, "supplier", s1, "qty", new BigDecimal("1"), "calentryid", 11L);
        DynamicObject d2 = save("cal_costdetail", "parent", record, "supplier", s1, "qty", new BigDecimal("3"), "calentryid", 12L);
        DynamicObject d3 = save("cal_costdetail", "parent", record, "supplier", s2, "qty", new BigDecimal("5"), "calentryid", 13L);
        // The share type pairs the estimate bill as master with the cost details as assistant
        // bill.
        DynamicObject shareType = save("cal_writeofftype",
                "masterbill", save("bos_entityobject", "number", "cal_costestimatebill"),
                "asstbill", save("bos_entityobject", "number", "cal_costdetail"));
        DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("cal_matchrule");
        rule.set("writeofftype", shareType);
        rule.set("nonematch", false);
        // Expense asstact is matched to detail supplier, so Freight (S1) falls on d1 and d2, and
        // Insurance (S2) falls on d3.
        DynamicObject condition = rule.getDynamicObjectCollection("entryentity").addNew();
        condition.set("masterfield", "asstact");
        condition.set("asstfield", "supplier");
        SaveServiceHelper.save(new DynamicObject[] { rule });

        BillView view = open();
        IDataModel model = view.getModel();
        ComboEdit standard = view.getControl("estimatestandard");
        assertEquals("qty", standard.getComboItems().get(0).getValue());
        model.setValue("estimatedate", date(2024, 2, 1));
        view.postBack("sharetype", shareType.getPkValue());
        view.postBack("matchrule", rule.getPkValue());
        expense(view, 0, "Freight", s1, "100", "10.00");
        expense(view, 1, "Insurance", s2, "50", "5.00");
        // Saving gives the bill the id that the botp_track row below uses to link the ap_busbill
        // to it.
        view.invokeOperation("save");
        DynamicObject ap = BusinessDataServiceHelper.newDynamicObject("ap_busbill");
        ap.set("basecurrency", cny);
        ap.set("exratedate", date(2024, 2, 1));
        ap.getDynamicObjectCollection("entry").addNew().set("intercostamt", BigDecimal.ZERO);
        // The linked ap_busbill carries intercostamt 0 and 40, and row 3's preshareamount2 is
        // expected to be 40.
        ap.getDynamicObjectCollection("entry").addNew().set("intercostamt", new BigDecimal("40"));
        SaveServiceHelper.save(new DynamicObject[] { ap });
        save("botp_track", "sbillentity", "ap_busbill", "sbillid", ap.getPkValue(),
                "tbillentity", "cal_costestimatebill", "tbillid", model.getValue("id"));

        view.invokeOperation("estimate");
        DynamicObjectCollection results = model.getEntryEntity("resultentity");
        assertEquals(Arrays.asList(d1.getPkValue(), d2.getPkValue(), d3.getPkValue()),
                Arrays.asList(pk(results.get(0).get("costdetail")), pk(results.get(1).get("costdetail")),
                        pk(results.get(2).get("costdetail"))));
        // Shared by quantity 1:3, Freight's 100 gives d1 25.00 and d2 75.00, and its tax of 10.00
        // gives d2 7.50.
        assertEquals(new BigDecimal("25.00"), results.get(0).get("shareamount"));
        assertEquals(new BigDecimal("7.50"), results.get(1).get("sharetaxamount"));
        assertEquals(new BigDecimal("40"), results.get(2).get("preshareamount2"));
        DynamicObject share = results.get(2).getDynamicObjectCollection("subresultentity").get(0);
        // d3's share line points back at expense row 2 and its supplier S2.
        assertEquals(Arrays.asList(2, s2.getPkValue()), Arrays.asList(share.get("exitemseq"), pk(share.get("sharedetailasstact"))));
        // The second expense-group column is headed with the name of the second expense item.
        assertEquals("Insurance", view.<EntryGrid>getControl("resultentity").getColumnProperty("exitemgroup2", "header"));

        // Entering 80.00 as row 2's first pre-share replaces its computed 75.00 in shareamount, in
        // shareamt and in the share line.
        view.postBack("preshareamount1", new BigDecimal("80.00"), 1);
        assertEquals(new BigDecimal("80.00"), results.get(1).get("shareamount"));
        assertEquals(new BigDecimal("80.00"), results.get(1).get("shareamt"));
        assertEquals(new BigDecimal("80.00"),
                results.get(1).getDynamicObjectCollection("subresultentity").get(0).get("sharedetailamount"));
        // The cost record detail list opened during the run is kept in the page cache under
        // COSTRECORDDETAIL_PAGEID.
        assertEquals(ListView.class, view.getView(view.getPageCache().get("COSTRECORDDETAIL_PAGEID")).getClass());
    }

    /**
     * Fills one expense row. The currency is set to the bill's standard currency before the amount
     * is posted, and the estimate standard is "qty".
     */
    private static void expense(BillView view, int row, String item, DynamicObject supplier, String amount, String tax) {
        IDataModel model = view.getModel();
        model.createNewEntryRow("expenseentity");
        model.setValue("expenseitem", save("bd_expenseitem", "fullname", item), row);
        model.setValue("asstacttype", "bd_supplier", row);
        model.setValue("asstact", supplier, row);
        model.setValue("estimatestandard", "qty", row);
        view.postBack("expensecurrency", ((DynamicObject) view.getModel().getValue("standardcurrency")).getPkValue(), row);
        view.postBack("amount", new BigDecimal(amount), row);
        model.setValue("estimatetaxamount", new BigDecimal(tax), row);
    }

    private static BillView open() {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("cal_costestimatebill");
        return (BillView) new BillView(p, new CostEstimateBillPlugin()).open();
    }

    /**
     * Returns null for a null reference so that cleared fields can be compared.
     */
    private static Object pk(Object record) {
        return record == null ? null : ((DynamicObject) record).getPkValue();
    }

    /**
     * clear() zeroes the time fields so that equal days compare equal; Calendar months start at 0,
     * hence month - 1.
     */
    private static Date date(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, day);
        return c.getTime();
    }
}
