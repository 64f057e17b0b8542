/*
 * Builds two adjacent periods, a cost account whose current period is the later one, and a common
 * setting that lists im_purinbill as a purchase business type. Each voucher is linked through
 * cal_voucher to one cost record. The test checks each DeleteVoucherValidHelper validation: given
 * the records grouped for one voucher by getVoucherRecordColMap, it returns a refusal message, or
 * null when deletion is allowed.
 */
package kd.fi.cal.common.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.EntityStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class DeleteVoucherValidHelperTest {

    private DynamicObject prevPeriod;
    private DynamicObject curPeriod;
    private DynamicObject costAccount;
    private long costAccountId;
    /**
     * Filled by voucher(), so helper() must be built after all of a test's vouchers exist.
     */
    private final Set<Long> voucherIds = new HashSet<>();

    /**
     * Sets no id; the id is read back from the record after saving.
     */
    static DynamicObject save(String entity, Object... fieldValues) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fieldValues.length; i += 2) {
            o.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o;
    }

    /**
     * Calendar months start at 0, hence month - 1. clear() zeroes the time fields so the date
     * falls at midnight.
     */
    static Date date(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, day);
        return c.getTime();
    }

    @BeforeEach
    public void setUp() {
        EntityStore.clear();
        prevPeriod = save("bd_period", "periodyear", 2024, "periodnumber", 2, "begindate", date(2024, 2, 1), "enddate", date(2024, 2, 29));
        curPeriod = save("bd_period", "periodyear", 2024, "periodnumber", 3, "begindate", date(2024, 3, 1), "enddate", date(2024, 3, 31));
        costAccount = save("cal_bd_costaccount", "number", "CA01");
        costAccountId = costAccount.getLong("id");
        DynamicObject sysCtrl = BusinessDataServiceHelper.newDynamicObject("cal_sysctrlentity");
        DynamicObject sysCtrlRow = sysCtrl.getDynamicObjectCollection("entry").addNew();
        sysCtrlRow.set("costaccount", costAccount);
        // The account's current period is curPeriod, so any date inside prevPeriod belongs to a
        // closed period.
        sysCtrlRow.set("currentperiod", curPeriod);
        SaveServiceHelper.save(new DynamicObject[]{sysCtrl});
        DynamicObject setting = BusinessDataServiceHelper.newDynamicObject("cal_commonsetting");
        // The business type is referenced by the entity id im_purinbill.
        setting.getDynamicObjectCollection("purbiztype").addNew().set("fbasedataid", save("bos_entityobject", "id", "im_purinbill"));
        SaveServiceHelper.save(new DynamicObject[]{setting});
    }

    /** A voucher of the given source and period over one cost record with the given fields; gives the voucher id. */
    private long voucher(DynamicObject period, String source, Object... recordFields) {
        long voucherId = save("gl_voucher", "period", period).getLong("id");
        // The cost account is appended to the caller's fields, so every record belongs to the
        // account under test.
        DynamicObject record = save("cal_costrecord", concat(recordFields, "costaccount", costAccount));
        save("cal_voucher", "voucherid", voucherId, "costrecordid", record.getLong("id"), "vouchersource", source);
        voucherIds.add(voucherId);
        return voucherId;
    }

    /**
     * A purchase-in record with write-off status B and bill type IN, not split-created. Only the
     * discharge type and book date vary between tests.
     */
    private static Object[] purchase(String dischargeType, Date bookDate) {
        return new Object[]{"bizentityobject", "im_purinbill", "dischargetype", dischargeType, "bookdate", bookDate,
                "writeoffstatus", "B", "calbilltype", "IN", "issplitcreate", false};
    }

    private DeleteVoucherValidHelper helper() {
        // The helper sees the single account and every voucher created so far in the test.
        return new DeleteVoucherValidHelper(Collections.singleton(costAccountId), voucherIds);
    }

    private PeriodVoucherValidHelper periodHelper() {
        return new PeriodVoucherValidHelper(Collections.singleton(costAccountId));
    }

    @Test
    public void doValidateRefusesClosedPeriodAndPayableVouchers() {
        // The three vouchers differ only in source and book date. A book date in the previous
        // period is refused as a closed period. Source "C" is refused as a payables write-back
        // voucher even though its date is current. The third voucher passes.
        long closed = voucher(curPeriod, "A", purchase("C", date(2024, 2, 15)));
        long payable = voucher(curPeriod, "C", purchase("C", date(2024, 3, 10)));
        long open = voucher(curPeriod, "A", purchase("C", date(2024, 3, 10)));
        DeleteVoucherValidHelper helper = helper();
        assertEquals("凭证来源系统为存货核算，不能删除核算已结账期间的凭证",
                helper.doValidate(helper.getVoucherRecordColMap().get(closed), closed, true, periodHelper()));
        assertEquals("由应付反写生成的正式凭证不允许手工删除。",
                helper.doValidate(helper.getVoucherRecordColMap().get(payable), payable, true, periodHelper()));
        assertNull(helper.doValidate(helper.getVoucherRecordColMap().get(open), open, true, periodHelper()));
    }

    @Test
    public void doTempValidateRefusesVoucherOfEarlierPeriod() {
        // With discharge type "A", an estimate voucher whose own period is before the account's
        // current period is refused. The same voucher in the current period is allowed.
        long earlier = voucher(prevPeriod, "A", purchase("A", date(2024, 3, 10)));
        long current = voucher(curPeriod, "A", purchase("A", date(2024, 3, 10)));
        DeleteVoucherValidHelper helper = helper();
        assertEquals("冲回方式为“月初一次冲回”，暂估凭证的期间小于成本账簿的当前期间。",
                helper.doTempValidate(helper.getVoucherRecordColMap().get(earlier), earlier, periodHelper(), null));
        assertNull(helper.doTempValidate(helper.getVoucherRecordColMap().get(current), current, periodHelper(), null));
    }

    @Test
    public void doCarryOverValidateRefusesWriteOffBeforeCurrentPeriod() {
        // Sale-out records with write-off status A and type B. Only the write-off date differs,
        // falling before or inside the current period.
        Object[] sale = {"bizentityobject", "im_saloutbill", "writeoffstatus", "A", "writeofftype", "B"};
        long closed = voucher(curPeriod, "A", concat(sale, "writeoffdate", date(2024, 2, 20)));
        long open = voucher(curPeriod, "A", concat(sale, "writeoffdate", date(2024, 3, 5)));
        DeleteVoucherValidHelper helper = helper();
        assertEquals("核销日期小于核算当前期间，不能删除核算已结账期间的凭证",
                helper.doCarryOverValidate(helper.getVoucherRecordColMap().get(closed), closed, null));
        assertNull(helper.doCarryOverValidate(helper.getVoucherRecordColMap().get(open), open, null));
    }

    @Test
    public void doFeeValidateRefusesClosedPeriod() {
        // With discharge type "A", a book date in the closed previous period is refused, and a
        // current-period date passes.
        long closed = voucher(curPeriod, "A", purchase("A", date(2024, 2, 10)));
        long open = voucher(curPeriod, "A", purchase("A", date(2024, 3, 10)));
        DeleteVoucherValidHelper helper = helper();
        assertEquals("冲回方式不等于差额调整时，不能删除核算已结账期间的凭证",
                helper.doFeeValidate(helper.getVoucherRecordColMap().get(closed), closed, periodHelper()));
        assertNull(helper.doFeeValidate(helper.getVoucherRecordColMap().get(open), open, periodHelper()));
    }

    /**
     * Gives a new array holding the first array's elements followed by the extra ones; neither
     * input is changed.
     */
    private static Object[] concat(Object[] fields, Object... more) {
        Object[] all = new Object[fields.length + more.length];
        System.arraycopy(fields, 0, all, 0, fields.length);
        System.arraycopy(more, 0, all, fields.length, more.length);
        return all;
    }
}
