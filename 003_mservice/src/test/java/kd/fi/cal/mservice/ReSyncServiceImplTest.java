/*
 * Tests that the re-sync check of im_purinbill bills returns a reason for each bill that may not
 * be synced again and leaves out a bill that may. The setup saves an enabled cost account whose
 * system control row makes 2024 period 5 the current period. Each cost record starts valid and has
 * one field changed to produce one refusal case.
 */
package kd.fi.cal.mservice;

import static kd.fi.cal.mservice.Records.record;
import static kd.fi.cal.mservice.Records.row;
import static kd.fi.cal.mservice.Records.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.EntityStore;

class ReSyncServiceImplTest {

    private DynamicObject account;
    private DynamicObject current;

    @BeforeEach
    void clean() {
        EntityStore.clear();
        account = save("cal_bd_costaccount", "name", "BookA", "enable", "1");
        current = save("bd_period", "periodyear", 2024, "periodnumber", 5);
        DynamicObject sysCtrl = record("cal_sysctrlentity");
        row(sysCtrl, "entry", "costaccount", account, "currentperiod", current);
        save(sysCtrl);
    }

    @Test
    void givesEachBillThatMayNotBeReSyncedItsReason() {
        costRecord(1L, "issplit", true);
        costRecord(2L, "isvoucher", true);
        // Period 4 comes before the current period 5, so bill 3 is expected to get the
        // closed-period reason.
        costRecord(3L, "period", save("bd_period", "periodyear", 2024, "periodnumber", 4));
        costRecord(4L, "accounttype", "C");
        adjustBill("C", costRecord(5L, "billno", "R5"));
        // One adjust bill with createtype "A" covers bills 6 and 8, so both get its reason; bill 7
        // has no blocker and must be absent from the map.
        adjustBill("A", costRecord(6L, "billno", "R6"), costRecord(8L, "billno", "R8"));
        costRecord(7L, "billno", "R7");

        Map<Long, String> reasons = new ReSyncServiceImpl().check("im_purinbill", new ArrayList<>(Arrays.asList(1L, 2L, 3L, 4L, 5L, 6L, 7L, 8L)), null);

        Map<Long, String> expected = new HashMap<>();
        expected.put(1L, "核算成本记录已被拆单，不允许重新同步。");
        expected.put(2L, "成本账簿：【BookA】，核算成本记录已生成凭证，不允许重新同步。");
        expected.put(3L, "成本账簿：【BookA】已结账，往期单据不允许重新同步。");
        expected.put(4L, "成本账簿：【BookA】，存在实时移动加权平均法、先进先出计价法、标准成本法核算的物料，不允许重新同步。");
        expected.put(5L, "单据已费用分摊，不允许重新同步。");
        expected.put(6L, "存在重估调价的成本调整单，不允许重新同步。");
        expected.put(8L, "存在重估调价的成本调整单，不允许重新同步。");
        assertEquals(expected, reasons);
    }

    private DynamicObject costRecord(long bizBillId, String field, Object value) {
        DynamicObject record = record("cal_costrecord", "bizbillid", bizBillId, "costaccount", account, "period", current,
                "billstatus", "C", "issplitcreate", false, "issplit", false, "isvoucher", false);
        // The entry id is ten times the bill id, so each record's row is distinct; accounttype
        // lives on the entry, so that field is set there and any other field on the header.
        DynamicObject entry = row(record, "entry", "bizbillentryid", bizBillId * 10, "accounttype", "A");
        ("accounttype".equals(field) ? entry : record).set(field, value);
        return save(record);
    }

    private void adjustBill(String createType, DynamicObject... costRecords) {
        DynamicObject adjust = record("cal_costadjustbill", "createtype", createType, "costaccount", account);
        for (DynamicObject costRecord : costRecords) {
            row(adjust, "entryentity", "invbillid", costRecord.getLong("id"));
        }
        save(adjust);
    }
}
