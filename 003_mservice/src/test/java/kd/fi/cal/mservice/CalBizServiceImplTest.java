/*
 * Tests of CalBizServiceImpl on purchase-in bills, covering three paths. On the asynchronous path,
 * audited bills are published to queues that depend on the bill's org. On the synchronous path,
 * bills become cost records, and the errors of every group are returned together. Un-audit deletes
 * a bill's cost records and hands their ids to the "updatebal" operation. Each test starts from an
 * empty EntityStore and MessagePublisher with the same queue parameters, so records and messages
 * never carry over between tests.
 */
package kd.fi.cal.mservice;

import static kd.fi.cal.mservice.Records.record;
import static kd.fi.cal.mservice.Records.row;
import static kd.fi.cal.mservice.Records.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.impl.EntityStore;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.cal.common.enums.ActionEnum;

class CalBizServiceImplTest {

    /**
     * Action value passed as the first argument of doService and as the first element of each
     * synchronous group.
     */
    private static final String AUDIT = ActionEnum.AUDIT.getValue();

    @BeforeEach
    void clean() {
        EntityStore.clear();
        MessagePublisher.clear();
        // Splits queues by the bill's "org" field, appoints org 20 with "20:3" and sets the count
        // to 4; the first test expects org 20 on process_3 and org 21 on process_1.
        Records.dbParams("process_mq_split", "true", "process_mq_split_field", "org", "process_mq_appoint", "20:3", "process_mq_count", "4");
    }

    @Test
    void publishesAuditedBillsToTheQueuesTheStrategiesPick() throws Exception {
        // Org 20 is the appointed org; org 21 is left to the other strategy; status "A" marks the
        // org-22 bill as not audited.
        long appointed = bill(20L, "C").getLong("id");
        long hashed = bill(21L, "C").getLong("id");
        long notAudited = bill(22L, "A").getLong("id");

        // The ids are passed as a set with the entity number "im_purinbill", so the service loads
        // the bills itself.
        new CalBizServiceImpl().doService(AUDIT, new HashMap<>(), new HashSet<>(Arrays.asList(appointed, hashed, notAudited)), "im_purinbill");

        assertEquals(Arrays.asList(appointed), publishedIds("kd.fi.cal.process_3"));
        assertEquals(Arrays.asList(hashed), publishedIds("kd.fi.cal.process_1"));
        // A total of 2 across all queues shows the unaudited bill was published nowhere and no
        // bill went out twice.
        assertEquals(2, MessagePublisher.getQueues().stream().mapToInt(q -> MessagePublisher.getMessages(q).size()).sum());
    }

    @Test
    void processesBillsSynchronouslyAndReturnsTheErrorsOfEveryGroup() throws Exception {
        // Without the rule from im_purinbill to cal_incalbill there is no field map to build cost
        // records from.
        inCalBillRule();
        // Only org 20 gets an enabled cost account, so the bills of orgs 21 and 23 are the
        // expected failures.
        DynamicObject account = save("cal_bd_costaccount", "calorg", 20L, "enable", "1");
        DynamicObject withAccount = bill(20L, "C");
        DynamicObject noAccount = bill(21L, "C");
        DynamicObject laterNoAccount = bill(23L, "C");
        // Kept in a variable so the test can see the service mark the failing group's params with
        // noretry = "TRUE".
        Map params = new HashMap<>();
        List<Object[]> groups = new ArrayList<>();
        // A group is {action, params, bills}; the second group holds a failure too, so the result
        // must merge errors across groups.
        groups.add(new Object[]{AUDIT, params, new DynamicObject[]{withAccount, noAccount}});
        groups.add(new Object[]{AUDIT, new HashMap<>(), new DynamicObject[]{laterNoAccount}});

        Map result = new CalBizServiceImpl().doServiceSync(groups);

        // The result is keyed by bill id and holds only the failing bills.
        assertEquals(new HashSet<>(Arrays.asList(noAccount.getLong("id"), laterNoAccount.getLong("id"))), result.keySet());
        assertEquals("单据的核算组织没有启用的成本账簿。", result.get(noAccount.getLong("id")));
        assertEquals("TRUE", params.get("noretry"));
        List<DynamicObject> costRecords = QueryServiceHelper.query("cal_costrecord", "bizbillid,costaccount,calbilltype,entry.baseqty", null);
        // Failing bills leave no cost record, so only the org-20 bill's record exists.
        assertEquals(1, costRecords.size());
        DynamicObject costRecord = costRecords.get(0);
        // The record points at the bill and org 20's account, has type "IN", and its baseqty 5
        // comes from the bill's qty through the rule's qty-to-baseqty row.
        assertEquals(Arrays.asList(withAccount.getLong("id"), account.getLong("id"), "IN", "5"), Arrays.asList(costRecord.getLong("bizbillid"),
                costRecord.getLong("costaccount"), costRecord.getString("calbilltype"), costRecord.getBigDecimal("entry.baseqty").stripTrailingZeros().toPlainString()));
    }

    @Test
    void unAuditDeletesTheCostRecordsOfTheBillAndUpdatesTheNewBalanceForThem() throws Exception {
        // Turns on the new balance handling that the un-audit is expected to drive through
        // "updatebal".
        Records.dbParams("new_period_bal", "true");
        inCalBillRule();
        save("cal_bd_costaccount", "calorg", 20L, "enable", "1");
        DynamicObject bill = bill(20L, "C");
        List<Object> balanceRecordIds = new ArrayList<>();
        // Stubs the "updatebal" operation on cal_costrecord to capture the ids it receives instead
        // of running it.
        OperationServiceHelper.setPlugin("updatebal", "cal_costrecord", (ids, option) -> {
            balanceRecordIds.addAll(Arrays.asList(ids));
            return null;
        });
        try {
            // The audit creates the single cost record whose id the un-audit must later hand on.
            new CalBizServiceImpl().doServiceSync(Collections.singletonList(new Object[]{AUDIT, new HashMap<>(), new DynamicObject[]{bill}}));
            Object recordId = QueryServiceHelper.queryOne("cal_costrecord", "id", null).get("id");
            // The in-memory bill is set back to "A" before being passed to the un-audit group.
            bill.set("billstatus", "A");
            new CalBizServiceImpl().doServiceSync(Collections.singletonList(
                    new Object[]{ActionEnum.UN_AUDIT.getValue(), new HashMap<>(), new DynamicObject[]{bill}}));

            assertEquals(0, QueryServiceHelper.query("cal_costrecord", "id", null).size());
            // The same record id is expected twice among the stub's calls made over the audit and
            // the un-audit.
            assertEquals(Arrays.asList(recordId, recordId), balanceRecordIds);
        } finally {
            // The stub is registered statically, so it is cleared even when an assertion fails,
            // keeping it out of later tests.
            OperationServiceHelper.setPlugin("updatebal", "cal_costrecord", null);
        }
    }

    /**
     * Saves an enabled rule mapping the bill's org to calorg and qty to baseqty, with both sides
     * given as bos_entityobject numbers.
     */
    private static void inCalBillRule() {
        DynamicObject calBill = save("bos_entityobject", "number", "cal_incalbill");
        DynamicObject srcBill = save("bos_entityobject", "number", "im_purinbill");
        DynamicObject rule = record("cal_calbillrule", "enable", "1", "calbill", calBill, "sourcebill", srcBill);
        row(rule, "fieldmap", "calfield", "calorg", "sourcefield", "org");
        row(rule, "fieldmap", "calfield", "baseqty", "sourcefield", "qty");
        save(rule);
    }

    /**
     * Saves a bill numbered "IN-" plus the org with one entry of quantity 5; callers read the id
     * the save assigns.
     */
    private static DynamicObject bill(long org, String status) {
        DynamicObject bill = record("im_purinbill", "billno", "IN-" + org, "billstatus", status, "org", org);
        row(bill, "billentry", "qty", new BigDecimal("5"));
        return save(bill);
    }

    /**
     * Each published message is a Map whose "bizBills" holds a DynamicObject[]; ids are collected
     * in message order.
     */
    private static List<Long> publishedIds(String queue) {
        List<Long> ids = new ArrayList<>();
        for (Object message : MessagePublisher.getMessages(queue)) {
            for (DynamicObject bill : (DynamicObject[]) ((Map) message).get("bizBills")) {
                ids.add(bill.getLong("id"));
            }
        }
        return ids;
    }
}
