/*
 * Runs CalAutoSyncMainTask twice against two calculation bill rules, one for purchase-in bills and
 * one for sales-out bills. With INV0005 stored as true in the inventory parameter table, the task
 * should dispatch nothing and leave the counter read by TIMES at 0. Without that parameter, it
 * should dispatch one CalAutoSyncTask per rule source entity, pass the caller's parameters on and
 * raise the counter to 1. It should also create cost records for the audited bills and publish an
 * UN_AUDIT message for the unaudited bill that already has a cost record.
 */
package kd.fi.cal.formplugin.setting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.impl.EntityStore;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class CalAutoSyncMainTaskTest {
    private static final DBRoute CAL = DBRoute.of("cal");
    /**
     * Reads the counter stored under sync_auto_upgradedeletesubmitbill_times in t_cal_dbparam; the
     * test expects it to rise only on the run that dispatches jobs.
     */
    private static final String TIMES = "select fvalue from t_cal_dbparam where fkey = 'sync_auto_upgradedeletesubmitbill_times'";

    @BeforeEach
    void clean() {
        EntityStore.clear();
        // Published messages and the scm parameter table are cleared as well, so INV0005 starts
        // absent and the first queue holds only this test's messages.
        MessagePublisher.clear();
        DB.execute(DBRoute.of("scm"), "delete from t_im_invdbparam");
    }

    @Test
    void doesNothingWithInv0005OnElseSyncsEachRuleEntityInItsOwnSubJobAndRaisesTheCounter() {
        // An enabled cost account for org 1, the same org as the bills below.
        save(record("cal_bd_costaccount", "calorg", 1L, "enable", "1"));
        rule("cal_incalbill", "im_purinbill");
        rule("cal_outcalbill", "im_saloutbill");
        DynamicObject purAudited = save(record("im_purinbill", "billno", "P1", "billstatus", "C", "org", 1L));
        DynamicObject purUnaudited = save(record("im_purinbill", "billno", "P2", "billstatus", "A", "org", 1L));
        DynamicObject salAudited = save(record("im_saloutbill", "billno", "S1", "billstatus", "C", "org", 1L));
        // A cost record with status C already exists for the unaudited P2; it is expected to
        // remain, and an UN_AUDIT message is expected for P2.
        save(record("cal_costrecord", "bizentityobject", "im_purinbill", "bizbillid", purUnaudited.getLong("id"),
                "billnumber", "P2", "billstatus", "C"));
        int before = JobClient.getDispatchedJobs().size();

        DB.execute(DBRoute.of("scm"), "insert into t_im_invdbparam (fkey, fvalue) values ('INV0005', 'true')");
        new CalAutoSyncMainTask().execute(RequestContext.get(), new HashMap<>());
        assertEquals(before, JobClient.getDispatchedJobs().size());
        // DB.query yields null when no row exists, so this asserts a stored value of 0, not an
        // absent row.
        assertEquals("0", DB.query(CAL, TIMES, rs -> rs.next() ? rs.getString(1) : null));

        DB.execute(DBRoute.of("scm"), "delete from t_im_invdbparam");
        Map<String, Object> params = new HashMap<>();
        // An arbitrary parameter that shows the caller's map is forwarded into each sub-job's
        // params.
        params.put("x", "y");
        new CalAutoSyncMainTask().execute(RequestContext.get(), params);

        List<JobInfo> jobs = JobClient.getDispatchedJobs().subList(before, JobClient.getDispatchedJobs().size());
        assertEquals(new TreeSet<>(Arrays.asList("im_purinbill", "im_saloutbill")),
                jobs.stream().map(j -> (String) j.getParams().get("entity")).collect(Collectors.toCollection(TreeSet::new)));
        assertEquals("kd.fi.cal.formplugin.setting.CalAutoSyncTask", jobs.get(0).getTaskClassname());
        assertEquals("y", jobs.get(0).getParams().get("x"));
        // taskid is expected to start with the job's entity number followed by a colon.
        assertTrue(((String) jobs.get(0).getParams().get("taskid")).startsWith(jobs.get(0).getParams().get("entity") + ":"));
        assertEquals("1", DB.query(CAL, TIMES, rs -> rs.next() ? rs.getString(1) : null));

        Set<Long> synced = QueryServiceHelper.query("cal_costrecord", "bizbillid", null).stream()
                .map(r -> r.getLong("bizbillid")).collect(Collectors.toSet());
        // P1 and S1 gain cost records from the sync, while P2's record comes from the setup above.
        assertEquals(new HashSet<>(Arrays.asList(purAudited.getLong("id"), salAudited.getLong("id"),
                purUnaudited.getLong("id"))), synced);
        // The first message on the first queue must be the unaudit request, carrying P2 in
        // bizBills.
        Map<?, ?> unaudit = (Map<?, ?>) MessagePublisher.getMessages(MessagePublisher.getQueues().get(0)).get(0);
        assertEquals("UN_AUDIT", unaudit.get("actionName"));
        assertEquals(purUnaudited.getLong("id"), ((DynamicObject[]) unaudit.get("bizBills"))[0].getLong("id"));
    }

    /**
     * Saves an enabled rule that links a calculation bill to its source bill, with each given as a
     * bos_entityobject record saved inline.
     */
    private static void rule(String calBill, String sourceBill) {
        save(record("cal_calbillrule", "enable", "1",
                "calbill", save(record("bos_entityobject", "number", calBill)),
                "sourcebill", save(record("bos_entityobject", "number", sourceBill))));
    }

    private static DynamicObject record(String entity, Object... keyValues) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < keyValues.length; i += 2) {
            record.set((String) keyValues[i], keyValues[i + 1]);
        }
        return record;
    }

    /**
     * Returns the same object after saving so that calls can be nested, as rule does.
     */
    private static DynamicObject save(DynamicObject record) {
        SaveServiceHelper.save(new DynamicObject[]{record});
        return record;
    }
}
