/*
 * Tests voucher writeback ("0") and voucher deletion ("1") through AcaVoucherSynServiceImpl
 * against the ORM store and the raw cost record and voucher tables. Each test starts from a
 * cleared store and emptied tables. It then seeds cost records, a GL voucher in period 2024/3 and,
 * where needed, an existing voucher link, and checks both the per-row status and the rows that
 * were written.
 */
package kd.fi.cal.mservice;

import static kd.fi.cal.mservice.Records.first;
import static kd.fi.cal.mservice.Records.save;
import static kd.fi.cal.mservice.Records.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.impl.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class AcaVoucherSynServiceImplTest {

    /**
     * Clearing the tables as well as the store keeps the raw rows that costRecord inserts from
     * leaking between tests.
     */
    @BeforeEach
    void clean() {
        EntityStore.clear();
        Records.dbParams();
        DB.execute(Records.CAL, "delete from t_cal_calcostrecord");
        DB.execute(Records.CAL, "delete from t_cal_voucher");
    }

    @Test
    void writesVoucherBackAndDeletesIt() {
        // Bill 501 has no voucher yet, while bill 502 is already marked as vouchered and has an
        // "E" voucher link in both the entity and the table.
        DynamicObject open = costRecord(501L, false);
        DynamicObject vouchered = costRecord(502L, true);
        DynamicObject period = save("bd_period", "periodyear", 2024, "periodnumber", 3);
        save("gl_voucher", "id", 9001L, "period", period, "createtime", new Date());
        save("cal_voucher", "costrecordid", vouchered.getLong("id"), "vouchersource", "E");
        sql("insert into t_cal_voucher (fcostrecordid) values (?)", vouchered.getLong("id"));

        // Both rows name voucher 9001. Only the open record 501 should be written back.
        List<Map<String, String>> created = new AcaVoucherSynServiceImpl().voucherSynProcess("0", 1L,
                Arrays.asList(param("B1", "501", "9001"), param("B2", "502", "9001")));

        // Row order follows input order: 501 succeeds with "1", and 502 is refused with "0"
        // because it already has a voucher.
        assertEquals(Arrays.asList("1", "0"), Arrays.asList(created.get(0).get("status"), created.get(1).get("status")));
        // The open record takes both flags, the voucher id as a long and the voucherNum from the
        // row.
        assertEquals(Arrays.asList("1", "1", 9001L, "V-9001"),
                first("select fisfivoucher, fisvoucher, ffivoucherid, ffivouchernum from t_cal_calcostrecord where fid = ?", open.getLong("id")));
        DynamicObject calVoucher = QueryServiceHelper.queryOne("cal_voucher", "periodid,year,vouchersource,voucherid",
                new QFilter("costrecordid", "=", open.getLong("id")).toArray());
        // The new link takes its period and its year 2024 from the GL voucher's period.
        assertEquals(Arrays.asList(period.getLong("id"), 2024, "E", 9001L), Arrays.asList(calVoucher.getLong("periodid"),
                calVoucher.getInt("year"), calVoucher.getString("vouchersource"), calVoucher.getLong("voucherid")));

        // Deletion needs no voucher id, only the bill.
        List<Map<String, String>> deleted = new AcaVoucherSynServiceImpl().voucherSynProcess("1", 1L,
                Arrays.asList(param("B2", "502", null)));

        assertEquals("1", deleted.get(0).get("status"));
        // Deletion resets both flags and sets the voucher id to 0, not null.
        assertEquals(Arrays.asList("0", "0", 0L), first("select fisfivoucher, fisvoucher, ffivoucherid from t_cal_calcostrecord where fid = ?", vouchered.getLong("id")));
        // The raw link row for 502 is removed as well.
        assertNull(first("select fcostrecordid from t_cal_voucher where fcostrecordid = ?", vouchered.getLong("id")));
    }

    @Test
    void rejectsARepeatedRecordAndAVoucherThatIsNotInTheLedger() {
        DynamicObject open = costRecord(501L, false);
        DynamicObject other = costRecord(503L, false);
        save("gl_voucher", "id", 9001L, "period", save("bd_period", "periodyear", 2024, "periodnumber", 3), "createtime", new Date());

        List<Map<String, String>> created = new AcaVoucherSynServiceImpl().voucherSynProcess("0", 1L,
                Arrays.asList(param("B1", "501", "9001"), param("B1", "501", "9001"), param("B3", "503", "9002")));

        // Only the first 501 row succeeds. The repeat and the row with the unknown voucher both
        // return "0".
        assertEquals(Arrays.asList("1", "0", "0"), Arrays.asList(created.get(0).get("status"), created.get(1).get("status"), created.get(2).get("status")));
        // The repeated row must not create a second link for 501.
        assertEquals(1, QueryServiceHelper.query("cal_voucher", "id", new QFilter("costrecordid", "=", open.getLong("id")).toArray()).size());
        // Record 503 stays untouched when its voucher is not in the ledger.
        assertEquals(Arrays.asList("0", 0L), first("select fisfivoucher, ffivoucherid from t_cal_calcostrecord where fid = ?", other.getLong("id")));
    }

    /**
     * Saves the cost record entity and mirrors its voucher flag as "1" or "0" into a raw table
     * row, because the assertions read that table by SQL.
     */
    private static DynamicObject costRecord(long bizBillId, boolean isFiVoucher) {
        DynamicObject record = save("cal_costrecord", "costaccount", 1L, "calorg", 10L, "bizbillid", bizBillId,
                "vouchertype", "0", "dischargetype", "A", "isfivoucher", isFiVoucher);
        sql("insert into t_cal_calcostrecord (fid, fisfivoucher, fisvoucher) values (?, ?, ?)", record.getLong("id"),
                isFiVoucher ? "1" : "0", isFiVoucher ? "1" : "0");
        return record;
    }

    private static Map<String, String> param(String billNo, String bizBillId, String voucherId) {
        Map<String, String> param = new HashMap<>();
        param.put("billNo", billNo);
        param.put("bizBillId", bizBillId);
        // Every row carries "V-9001", whatever voucher id is passed.
        param.put("voucherNum", "V-9001");
        param.put("voucherId", voucherId);
        return param;
    }
}
