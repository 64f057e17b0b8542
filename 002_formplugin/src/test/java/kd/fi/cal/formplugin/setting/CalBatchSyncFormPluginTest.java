/*
 * Drives the cal_batchsync form through CalBatchSyncFormPlugin for org O1 and March 2024, with one
 * test per button. btnok should create a cost record from an audited purchase-in bill using the
 * rule's field map and request an unaudit of the cost record whose bill is unaudited. It should
 * then return, close the form and log the operation. btnwriteoff should split a pending write-off
 * into a new record and charge off the split of a written-off one. btnwritedate should move each
 * record's write-off period to the period that contains its write-off date.
 */
package kd.fi.cal.formplugin.setting;

import static kd.fi.cal.formplugin.Records.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.FormShowParameter;
import kd.bos.mq.MessagePublisher;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.impl.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class CalBatchSyncFormPluginTest {
    private static final DBRoute CAL = DBRoute.of("cal");
    /**
     * A fixed date inside the March range that open posts, used for bills, cost records and
     * write-offs.
     */
    private static final Timestamp DAY = Timestamp.valueOf("2024-03-10 00:00:00");

    /**
     * Recreated before each test, so every record in a test belongs to a fresh org.
     */
    private DynamicObject org;

    @BeforeEach
    void clean() {
        EntityStore.clear();
        MessagePublisher.clear();
        // The write-date test inserts and reads t_cal_calcostrecord rows by SQL, so they are
        // deleted here to keep its row set and fid order per test.
        DB.execute(CAL, "delete from t_cal_calcostrecord");
        org = save("bos_org", "number", "O1", "name", "org one");
    }

    @Test
    void btnokUnauditsOrphanRecordsAuditsBillsWithoutRecordsAndLogs() {
        save("cal_bd_costaccount", "number", "A1", "calorg", org, "enable", "1");
        DynamicObject material = save("bd_material", "number", "M1");
        DynamicObject audited = bill("P1", "C", material);
        DynamicObject unaudited = bill("P2", "A", material);
        // An audited cost record for the unaudited P2; btnok should treat it as an orphan and
        // request an unaudit.
        record("im_purinbill", unaudited.getLong("id"), false, null, "billstatus", "C", "storageorgunit", org,
                "bookdate", DAY, "billnumber", "P2");
        DynamicObject rule = save("cal_calbillrule", "enable", Boolean.TRUE,
                "calbill", save("bos_entityobject", "id", "cal_incalbill", "number", "cal_incalbill"),
                "sourcebill", save("bos_entityobject", "id", "im_purinbill", "number", "im_purinbill"));
        // Each pair is calfield then sourcefield: for example, the cost record's storageorgunit
        // and calorg both take the bill's org, and billnumber takes billno.
        String[][] fieldMap = { { "material", "material" }, { "storageorgunit", "org" }, { "calorg", "org" },
                { "bookdate", "bookdate" }, { "billnumber", "billno" } };
        for (String[] map : fieldMap) {
            DynamicObject row = rule.getDynamicObjectCollection("fieldmap").addNew();
            row.set("calfield", map[0]);
            row.set("sourcefield", map[1]);
        }
        // Saves the rule again so that the field-map rows added above are stored.
        SaveServiceHelper.save(new DynamicObject[] { rule });

        FormView view = open();
        view.click("btnok");

        DynamicObject created = QueryServiceHelper.queryOne("cal_costrecord", "billstatus,costaccount.number,entry.material",
                new QFilter("bizbillid", "=", audited.getPkValue()).toArray());
        // The new record must be audited (C), belong to cost account A1 and carry the material of
        // the bill entry.
        assertEquals("C A1 " + material.getPkValue(), created.getString("billstatus") + " "
                + created.getString("costaccount.number") + " " + created.getLong("entry.material"));
        Map<?, ?> message = (Map<?, ?>) MessagePublisher.getMessages(MessagePublisher.getQueues().get(0)).get(0);
        assertEquals("UN_AUDIT", message.get("actionName"));
        assertEquals(unaudited.getPkValue(), ((DynamicObject[]) message.get("bizBills"))[0].getPkValue());
        // btnok returns its own key as return data and closes the form.
        assertEquals("btnok", view.getReturnData());
        assertTrue(view.isClosed());
        // The log's operation name must be the batch-sync text.
        assertEquals("批量同步", QueryServiceHelper.queryOne("cal_businesslog", "opname", null).getString("opname"));
    }

    @Test
    void btnwriteoffSplitsUnsyncedWriteOffsAndChargesOffWrittenOnes() {
        // The source cost record for bill 501, entry 601, not split-created.
        DynamicObject source = record("im_purinbill", 501L, false, 601L, "billstatus", "C", "billnumber", "P1");
        DynamicObject pending = writeOff(601L, false);
        DynamicObject written = writeOff(602L, true);
        // An existing split for entry 602 whose ischargeoff and ischargeoffed flags are false, so
        // it is due for a charge-off.
        DynamicObject split = record("im_purinbill", 501L, true, 602L, "ischargeoff", false, "ischargeoffed", false);
        // writeoffid is set once written has been saved and has a primary key, and the record is
        // then saved again.
        split.getDynamicObjectCollection("entry").get(0).set("writeoffid", written.getPkValue());
        SaveServiceHelper.save(new DynamicObject[] { split });

        FormView view = open();
        view.click("btnwriteoff");

        DynamicObject newSplit = QueryServiceHelper.queryOne("cal_costrecord", "issplitcreate,entry.bizbillentryid",
                new QFilter("entry.writeoffid", "=", pending.getPkValue()).toArray());
        // The new split is found by the pending write-off's id and must be split-created and point
        // at bill entry 601.
        assertEquals("true 601", newSplit.getBoolean("issplitcreate") + " " + newSplit.getLong("entry.bizbillentryid"));
        assertTrue(BusinessDataServiceHelper.loadSingle(split.getPkValue(), "cal_costrecord").getBoolean("ischargeoffed"));
        assertEquals(1, QueryServiceHelper.query("cal_costrecord", "id", new QFilter("ischargeoff", "=", true).toArray()).size());
        // The source record must be flagged as split once a split exists for it.
        assertTrue(BusinessDataServiceHelper.loadSingle(source.getPkValue(), "cal_costrecord").getBoolean("issplit"));
        assertEquals("核销记录同步", QueryServiceHelper.queryOne("cal_businesslog", "opname", null).getString("opname"));
    }

    @Test
    void btnwritedateMovesRecordsToThePeriodOfTheirWriteOffDate() {
        List<DynamicObject> periods = new ArrayList<>();
        // Builds the February and March periods, each running from the 1st to the 28th; DAY (10
        // March) lies only in March.
        for (int m = 2; m <= 3; m++) {
            periods.add(save("bd_period", "periodtype", 7L, "periodyear", 2024, "periodnumber", m,
                    "begindate", Timestamp.valueOf("2024-0" + m + "-01 00:00:00"),
                    "enddate", Timestamp.valueOf("2024-0" + m + "-28 23:59:59")));
        }
        // The cost account's policy has period type 7, the same type as the periods above.
        DynamicObject acct = save("cal_bd_costaccount", "calpolicy", save("cal_bd_calpolicy", "periodtype", 7L));
        // moved has a writeoffdate of 10 March but February as its writeoffperiod, while kept
        // already has March.
        DynamicObject moved = record("im_purinbill", 1L, false, null, "costaccount", acct, "writeoffdate", DAY,
                "writeoffperiod", periods.get(0));
        DynamicObject kept = record("im_purinbill", 2L, false, null, "costaccount", acct, "writeoffdate", DAY,
                "writeoffperiod", periods.get(1));
        // Rows in t_cal_calcostrecord keyed by each record's id, holding the same period ids as
        // the records.
        DB.executeBatch(CAL, "insert into t_cal_calcostrecord (fid, fwriteoffperiodid) values (?, ?)", Arrays.asList(
                new Object[] { moved.getPkValue(), periods.get(0).getPkValue() },
                new Object[] { kept.getPkValue(), periods.get(1).getPkValue() }));

        open().click("btnwritedate");

        List<Long> periodIds = DB.query(CAL, "select fwriteoffperiodid from t_cal_calcostrecord order by fid", rs -> {
            List<Long> ids = new ArrayList<>();
            while (rs.next()) {
                ids.add(rs.getLong(1));
            }
            return ids;
        });
        // Both rows must end with March's period id, so the fid order has no effect on this check.
        assertEquals(Arrays.asList(periods.get(1).getPkValue(), periods.get(1).getPkValue()), periodIds);
    }

    /**
     * Opens the form and posts the org and the March date range that the tests depend on.
     */
    private FormView open() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("cal_batchsync");
        FormView view = new FormView(p, new CalBatchSyncFormPlugin()).open();
        view.postBack("org", org.getPkValue());
        view.postBack("daterange_startdate", Timestamp.valueOf("2024-03-01 00:00:00"));
        view.postBack("daterange_enddate", Timestamp.valueOf("2024-03-31 23:59:59"));
        return view;
    }

    /**
     * Saves a purchase-in bill for the test org dated DAY, then adds one entry with the material
     * and saves it again.
     */
    private DynamicObject bill(String billNo, String status, DynamicObject material) {
        DynamicObject bill = save("im_purinbill", "billno", billNo, "billstatus", status, "org", org, "bookdate", DAY,
                "biztime", DAY);
        bill.getDynamicObjectCollection("billentry").addNew().set("material", material);
        SaveServiceHelper.save(new DynamicObject[] { bill });
        return bill;
    }

    /**
     * values go to the first save as field pairs; the fixed fields and a single entry with
     * billEntryId, which may be null, are then set and saved.
     */
    private DynamicObject record(String entity, long billId, boolean isSplitCreate, Long billEntryId, Object... values) {
        DynamicObject record = save("cal_costrecord", values);
        record.set("bizentityobject", entity);
        record.set("bizbillid", billId);
        record.set("issplitcreate", isSplitCreate);
        record.set("calorg", org);
        record.set("bizdate", DAY);
        record.getDynamicObjectCollection("entry").addNew().set("bizbillentryid", billEntryId);
        SaveServiceHelper.save(new DynamicObject[] { record });
        return record;
    }

    /**
     * A write-off for bill 501 with one entry; hadWrittenOff decides whether btnwriteoff splits it
     * (false) or charges it off (true).
     */
    private DynamicObject writeOff(long billEntryId, boolean hadWrittenOff) {
        DynamicObject writeOff = save("ap_verifyrecord", "org", org, "billdate", DAY, "billid", 501L,
                "billentryid", billEntryId, "billtype", "im_purinbill");
        DynamicObject row = writeOff.getDynamicObjectCollection("entry").addNew();
        row.set("e_iswrittenoff", false);
        row.set("e_hadwrittenoff", hadWrittenOff);
        SaveServiceHelper.save(new DynamicObject[] { writeOff });
        return writeOff;
    }
}
