/*
 * Tests CalChargeOffServiceImpl.chargeOffWriteRecord on a split cost record linked to write-off
 * record 800. While another operation holds the lock on that id, the call fails with a message
 * naming the audit action. Once the lock is released, the call creates a charge-off cost record
 * that reverses the split one and flags the original as charged off.
 */
package kd.fi.cal.mservice;

import static kd.fi.cal.mservice.Records.load;
import static kd.fi.cal.mservice.Records.record;
import static kd.fi.cal.mservice.Records.row;
import static kd.fi.cal.mservice.Records.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.impl.EntityStore;
import kd.fi.cal.common.enums.ActionEnum;
import kd.fi.cal.common.lock.RedisBatchLock;

class CalChargeOffServiceImplTest {

    @BeforeEach
    void clean() {
        EntityStore.clear();
        Records.dbParams();
    }

    @Test
    void reversesTheWriteOffRecordsOnceTheirLockIsFree() {
        // Write-off record 800 ties bill 600 to entry bill 700; its id is what the service is
        // given.
        DynamicObject verify = record("ap_verifyrecord", "id", 800L, "billtype", "im_purinbill", "billid", 600L);
        row(verify, "entry", "e_billid", 700L, "e_billtype", "ap_finapbill");
        save(verify);
        // A split-created record not yet charged off, whose entry points back to write-off 800
        // through writeoffid.
        DynamicObject split = record("cal_costrecord", "billno", "R1", "issplitcreate", true, "ischargeoff", false, "ischargeoffed", false);
        row(split, "entry", "writeoffid", 800L, "baseqty", new BigDecimal("5"), "actualcost", new BigDecimal("100"), "unitactualcost", new BigDecimal("20"));
        long splitId = save(split).getLong("id");
        Set<Long> ids = Collections.singleton(800L);
        Date day = new Date();

        // The lock key is the write-off id as a string, the same id the service will try to lock.
        RedisBatchLock held = new RedisBatchLock(ActionEnum.AUDIT.getValue(), 15);
        held.setLockKeys(Collections.singleton("800"));
        held.lock();
        // While the lock is held the service throws instead of waiting.
        KDBizException locked = assertThrows(KDBizException.class,
                () -> new CalChargeOffServiceImpl().chargeOffWriteRecord(ids, day, day, day, "wrong"));
        assertEquals("正在执行审核操作，请稍后重试。", locked.getMessage());
        // Closing the held lock releases the key, so the second call can proceed.
        held.close();
        // The result maps write-off id 800 to the id of the new charge-off record.
        Map<Long, Long> result = new CalChargeOffServiceImpl().chargeOffWriteRecord(ids, day, day, day, "wrong");

        DynamicObject chargeOff = load("cal_costrecord", result.get(800L));
        DynamicObject entry = chargeOff.getDynamicObjectCollection("entry").get(0);
        // Quantity and cost are negated (5 to -5, 100 to -100) while unit cost stays 20, since
        // -100 / -5 = 20; the reason string is copied.
        assertEquals(Arrays.asList(true, "wrong", "-5", "-100", "20"), Arrays.asList(chargeOff.getBoolean("ischargeoff"), chargeOff.getString("chargeoffreason"),
                plain(entry, "baseqty"), plain(entry, "actualcost"), plain(entry, "unitactualcost")));
        assertTrue(load("cal_costrecord", splitId).getBoolean("ischargeoffed"));
    }

    /**
     * Strips scale so, for example, -100.00 and -100 compare equal as "-100".
     */
    private static String plain(DynamicObject entry, String field) {
        return entry.getBigDecimal(field).stripTrailingZeros().toPlainString();
    }
}
