/*
 * Runs CalAutoRepairWriteOffTask and checks both the sub-jobs it dispatches and the cost records
 * that result. Three ap_verifyrecord write-offs are saved at different bill dates, and each gets
 * an audited cost record for its purchase-in bill; an existing split record for bill 502 is also
 * saved. The task is given a 3-day look-back and a 2-day chunk, so it should dispatch two
 * CalAutoRepairWriteOffSubTask jobs over consecutive ranges. Afterwards the unwritten write-off
 * should have a split record, and the written-off one a charge-off that negates the existing
 * split.
 */
package kd.fi.cal.formplugin.setting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.impl.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.common.util.DateUtils;

class CalAutoRepairWriteOffTaskTest {
    /**
     * Milliseconds in a day, used to offset job boundaries and bill dates from the start of today.
     */
    private static final long DAY = 24L * 3600 * 1000;

    @BeforeEach
    void clean() {
        EntityStore.clear();
    }

    @Test
    void dispatchesOneSubJobPerDateChunkAndEachSplitsOrChargesOffItsWriteOffRecords() {
        // Start of the current day in milliseconds; every expected job boundary is an offset from
        // this value.
        long today = DateUtils.getDayStartTime(new Date()).getTime();
        // Dated one second after the start of the day two days back, so it lies inside the 3-day
        // window; it is not yet written off, so it should be split.
        DynamicObject splitDue = writeOffRecord(new Date(today - 2 * DAY + 1000), 501L, 601L, false);
        // Dated one minute ago and already written off, so it should be charged off rather than
        // split.
        DynamicObject chargeDue = writeOffRecord(new Date(System.currentTimeMillis() - 60000), 502L, 602L, true);
        // Ten days back, outside the 3-day window, so it must produce neither a split nor a
        // charge-off.
        writeOffRecord(new Date(today - 10 * DAY), 503L, 603L, false);
        for (long billId = 501L; billId <= 503L; billId++) {
            DynamicObject source = record("cal_costrecord", "bizentityobject", "im_purinbill", "bizbillid", billId,
                    "issplitcreate", false, "billstatus", "C", "calorg", 1L);
            // Entry ids are billId + 100, so bills 501 to 503 link to write-off entries 601 to
            // 603, each with base quantity 10.
            row(source, "entry", "bizbillentryid", billId + 100, "baseqty", BigDecimal.TEN);
            save(source);
        }
        // An earlier split of bill 502 tied to chargeDue with quantity 1; the charge-off must
        // reverse it.
        DynamicObject split = record("cal_costrecord", "bizbillid", 502L, "issplitcreate", true, "ischargeoff", false,
                "ischargeoffed", false);
        row(split, "entry", "writeoffid", chargeDue.getLong("id"), "baseqty", BigDecimal.ONE);
        save(split);

        int before = JobClient.getDispatchedJobs().size();
        Map<String, Object> params = new HashMap<>();
        // Looking back 3 days in chunks of 2 gives today-3 days to today-1 day for the first job,
        // and today-1 day onward for the second.
        params.put("bookdatedayrange", "3");
        params.put("splitbookdatedaystr_param", "2");
        new CalAutoRepairWriteOffTask().execute(RequestContext.get(), params);

        List<JobInfo> jobs = JobClient.getDispatchedJobs();
        // Counting from before ignores jobs already in the JobClient list, so exactly two new jobs
        // are expected.
        assertEquals(before + 2, jobs.size());
        JobInfo first = jobs.get(before), second = jobs.get(before + 1);
        assertEquals("kd.fi.cal.formplugin.setting.CalAutoRepairWriteOffSubTask", first.getTaskClassname());
        assertEquals(today - 3 * DAY, first.getParams().get("curStartDate"));
        assertEquals(today - DAY, first.getParams().get("curEntDate"));
        assertEquals(today - DAY, second.getParams().get("curStartDate"));
        // The second job is expected to carry the caller's bookdatedayrange unchanged.
        assertEquals("3", second.getParams().get("bookdatedayrange"));

        DynamicObjectCollection splits = QueryServiceHelper.query("cal_costrecord", "entry.writeoffid as wf,entry.baseqty as qty",
                new QFilter("issplitcreate", "=", true).and("ischargeoff", "=", false).toArray());
        // Two non-charge-off splits are expected: the earlier one for bill 502, and a new one for
        // splitDue with the full quantity of 10.
        assertEquals(2, splits.size());
        assertTrue(splits.stream().anyMatch(r -> r.getLong("wf") == splitDue.getLong("id")
                && r.getBigDecimal("qty").compareTo(BigDecimal.TEN) == 0));
        DynamicObjectCollection chargeOffs = QueryServiceHelper.query("cal_costrecord", "entry.writeoffid as wf,entry.baseqty as qty",
                new QFilter("ischargeoff", "=", true).toArray());
        assertEquals(1, chargeOffs.size());
        assertEquals(chargeDue.getLong("id"), chargeOffs.get(0).getLong("wf"));
        // The charge-off quantity is the split's 1 negated; compareTo is used so that a difference
        // in BigDecimal scale does not fail the check.
        assertEquals(0, chargeOffs.get(0).getBigDecimal("qty").compareTo(BigDecimal.ONE.negate()));
        // The original split must now be flagged as charged off.
        assertTrue(BusinessDataServiceHelper.loadSingle(split.getPkValue(), "cal_costrecord").getBoolean("ischargeoffed"));
    }

    private static DynamicObject writeOffRecord(Date billDate, long billId, long billEntryId, boolean hadWrittenOff) {
        DynamicObject record = record("ap_verifyrecord", "billdate", billDate, "billid", billId, "billentryid", billEntryId,
                "billtype", "im_purinbill");
        row(record, "entry", "e_iswrittenoff", false, "e_hadwrittenoff", hadWrittenOff);
        save(record);
        return record;
    }

    /**
     * keyValues alternates field names and values; an odd count throws
     * ArrayIndexOutOfBoundsException, and a non-String key throws ClassCastException.
     */
    private static DynamicObject record(String entity, Object... keyValues) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < keyValues.length; i += 2) {
            record.set((String) keyValues[i], keyValues[i + 1]);
        }
        return record;
    }

    /**
     * Adds one row to the named entry collection and fills it from the same alternating pairs; the
     * caller still has to save the parent.
     */
    private static void row(DynamicObject record, String entry, Object... keyValues) {
        DynamicObject row = record.getDynamicObjectCollection(entry).addNew();
        for (int i = 0; i < keyValues.length; i += 2) {
            row.set((String) keyValues[i], keyValues[i + 1]);
        }
    }

    private static void save(DynamicObject record) {
        SaveServiceHelper.save(new DynamicObject[]{record});
    }
}
