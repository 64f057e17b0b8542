/*
 * Tests the AP voucher write-back against saved entity records and against rows put straight into
 * t_cal_calcostrecord and t_cal_costadjustbill, whose flag and voucher columns are read back with
 * SQL. Each test builds a chain from AP bill to verify record to inbound bill 600 to cost record
 * to adjust bill. It then calls fiApWriteBack with "1" to write voucher 9001 back or "2" to remove
 * it. The flags, voucher id and number, the cal_voucher link and the ai_daptracker rows are then
 * asserted.
 */
package kd.fi.cal.mservice;

import static kd.fi.cal.mservice.Records.first;
import static kd.fi.cal.mservice.Records.record;
import static kd.fi.cal.mservice.Records.row;
import static kd.fi.cal.mservice.Records.save;
import static kd.fi.cal.mservice.Records.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.impl.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class FiApVoucherWriteBackTest {

    @BeforeEach
    void clean() {
        EntityStore.clear();
        // The SQL rows are deleted here because the assertions read these tables directly, not the
        // entity store.
        DB.execute(Records.CAL, "delete from t_cal_calcostrecord");
        DB.execute(Records.CAL, "delete from t_cal_costadjustbill");
    }

    @Test
    void writesApVoucherBackToCostRecordsAndAdjustBills() {
        long recordId = costRecordOfApBill();
        // adjustId points at the cost record through invbillid, so the write-back reaches it;
        // otherAdjustId points at 0 and is reached only through the batch call for voucher 9001.
        long adjustId = adjustBill(false, "invbillid", recordId);
        long otherAdjustId = adjustBill(false, "invbillid", 0L);
        // The period gives the year 2024 that the cal_voucher row is expected to carry.
        DynamicObject period = save("bd_period", "periodyear", 2024, "periodnumber", 5);
        save("gl_voucher", "id", 9001L, "billno", "GL-1", "org", 10L, "booktype", 1L, "period", period, "createtime", new Date());

        FiApVoucherWriteBack writeBack = new FiApVoucherWriteBack();
        writeBack.fiApWriteBack("1", Collections.singleton(700L), 9001L, "GL-1");
        writeBack.batchCostAdjustWriteBack(Collections.singletonMap(9001L, Collections.singleton(otherAdjustId)));

        // Both voucher flags become "1", and voucher id 9001 and number GL-1 are stored on the
        // cost record.
        assertEquals(Arrays.asList("1", "1", 9001L, "GL-1"),
                first("select fisfivoucher, fisvoucher, ffivoucherid, ffivouchernum from t_cal_calcostrecord where fid = ?", recordId));
        for (long id : new long[]{adjustId, otherAdjustId}) {
            assertEquals(Arrays.asList("1", 9001L, "GL-1"), first("select fisvoucher, fvoucherid, fvouchernum from t_cal_costadjustbill where fid = ?", id));
        }
        DynamicObject calVoucher = QueryServiceHelper.queryOne("cal_voucher", "voucherid,vouchersource,year",
                new QFilter("costrecordid", "=", recordId).toArray());
        assertEquals(Arrays.asList(9001L, "C", 2024), Arrays.asList(calVoucher.getLong("voucherid"), calVoucher.getString("vouchersource"), calVoucher.getInt("year")));
        Set<String> trackers = new HashSet<>();
        for (DynamicObject tracker : QueryServiceHelper.query("ai_daptracker", "billtype,sourcebillid", new QFilter("voucherid", "=", 9001L).toArray())) {
            trackers.add(tracker.getString("billtype") + ":" + tracker.getLong("sourcebillid"));
        }
        // Trackers are expected only for the cost record and the adjust bill linked to it; the
        // adjust bill written back through the batch call gets none.
        assertEquals(new HashSet<>(Arrays.asList("cal_costrecord_subentity:" + recordId, "cal_costadjust_subentity:" + adjustId)), trackers);
    }

    @Test
    void deletingTheApVoucherClearsTheVoucherFlagOfARecordThatHasNoOtherVoucher() {
        long recordId = costRecordOfApBill();
        // Both flags are set first so the test can see action "2" reset them to "0"; no other
        // voucher exists for this record.
        sql("update t_cal_calcostrecord set fisfivoucher = '1', fisvoucher = '1' where fid = ?", recordId);

        new FiApVoucherWriteBack().fiApWriteBack("2", Collections.singleton(700L), 9001L, "GL-1");

        assertEquals(Arrays.asList("0", "0"), first("select fisfivoucher, fisvoucher from t_cal_calcostrecord where fid = ?", recordId));
    }

    @Test
    void writesTheVoucherBackToTheAdjustBillsOfEveryWrittenOffApBillItCovers() {
        // Two written-off AP bills whose source bills 901 and 902 match the srcbillid of the two
        // adjust bills below.
        save("ap_finapbill", "id", 701L, "iswrittenoff", true, "sourcebillid", 901L);
        save("ap_finapbill", "id", 702L, "iswrittenoff", true, "sourcebillid", 902L);
        DynamicObject apVerify = record("ap_verifyrecord", "billid", 710L, "billtype", "ap_finapbill");
        row(apVerify, "entry", "e_billid", 701L, "e_billtype", "ap_finapbill");
        save(apVerify);
        // Verify record 801 of inbound bill 600 has a written-off row for bill 710, and the verify
        // record saved above for bill 710 has a row for AP bill 701.
        DynamicObject inVerify = record("ap_verifyrecord", "id", 801L, "billid", 600L, "billtype", "im_purinbill");
        row(inVerify, "entry", "e_billid", 710L, "e_billtype", "ap_finapbill", "e_hadwrittenoff", true);
        save(inVerify);
        // A charge-off cost record on the same verify row is saved beside the ordinary record that
        // the adjust bills point at.
        costRecord(true);
        long recordId = costRecord(false);
        long firstAdjustId = adjustBill(true, "invbillid", recordId, "srcbillid", 901L);
        long secondAdjustId = adjustBill(true, "invbillid", recordId, "srcbillid", 902L);
        save("gl_voucher", "id", 9001L, "billno", "GL-1", "period", save("bd_period", "periodyear", 2024, "periodnumber", 5), "createtime", new Date());

        new FiApVoucherWriteBack().fiApWriteBack("1", new HashSet<>(Arrays.asList(701L, 702L)), 9001L, "GL-1");

        for (long id : new long[]{firstAdjustId, secondAdjustId}) {
            assertEquals(Arrays.asList("1", 9001L), first("select fisvoucher, fvoucherid from t_cal_costadjustbill where fid = ?", id));
        }
    }

    /** AP bill 700, verified against inbound bill 600, and the cost record of that bill (its row in t_cal_calcostrecord too). */
    private static long costRecordOfApBill() {
        // Saved as not written off and with source bill 0, unlike the written-off bills of the
        // third test.
        save("ap_finapbill", "id", 700L, "iswrittenoff", false, "sourcebillid", 0L);
        DynamicObject verify = record("ap_verifyrecord", "id", 800L, "billid", 600L, "billtype", "im_purinbill");
        row(verify, "entry", "e_billid", 700L, "e_billtype", "ap_finapbill");
        save(verify);
        DynamicObject costRecord = record("cal_costrecord", "bizbillid", 600L, "dischargetype", "A", "ischargeoff", false,
                "issplitcreate", false, "isinitbill", false, "costaccount", 1L, "calorg", 10L, "vouchertype", "0");
        row(costRecord, "entry", "writeoffid", 800L);
        long recordId = save(costRecord).getLong("id");
        // The SQL row gets the same id so that the write-back's updates and the assertions'
        // selects find it.
        sql("insert into t_cal_calcostrecord (fid) values (?)", recordId);
        return recordId;
    }

    /**
     * Saves a cost adjust bill with one entry row filled from entryValues as name, value pairs,
     * plus its SQL row under the same id.
     */
    private static long adjustBill(boolean isChargeOff, Object... entryValues) {
        DynamicObject adjust = record("cal_costadjustbill", "ischargeoff", isChargeOff);
        row(adjust, "entryentity", entryValues);
        long id = save(adjust).getLong("id");
        sql("insert into t_cal_costadjustbill (fid) values (?)", id);
        return id;
    }

    /** A cost record of inbound bill 600 written off by verify row 801 (its row in t_cal_calcostrecord too). */
    private static long costRecord(boolean isChargeOff) {
        DynamicObject costRecord = record("cal_costrecord", "bizbillid", 600L, "dischargetype", "A", "ischargeoff", isChargeOff,
                "costaccount", 1L, "calorg", 10L);
        row(costRecord, "entry", "writeoffid", 801L);
        long recordId = save(costRecord).getLong("id");
        sql("insert into t_cal_calcostrecord (fid) values (?)", recordId);
        return recordId;
    }
}
