/*
 * Finds split cost records whose write-off record no longer exists and rolls them back. The method
 * gathers the business bills of the given cost records, then the write-off ids of their open split
 * records. It removes every id still present in the AP or AR verification records and passes what
 * is left to CalChargeOffHelper. When a step finds nothing, the method returns early and no
 * rollback is made.
 */
package kd.fi.cal.business.process.inner;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.chargeoff.CalChargeOffHelper;

/**
 * 多余核销自动反核销：核算成本记录按核销记录拆分出的核销拆分记录，其核销记录在应付、应收核销记录中已不存在的，
 * 核算侧多核销了，按核销回滚冲销这些拆分记录
 */
public class OverWfAutoUnWfHelper {

    private static final Log logger = LogFactory.getLog(OverWfAutoUnWfHelper.class);

    private static final String[] WRITEOFF_ENTITYS = {"ap_verifyrecord", "ar_verifyrecord"};

    /**
     * @param costRecordFilter 核算成本记录范围，取其业务单据的核销拆分记录
     */
    public void autoUnWf(QFilter costRecordFilter) {
        Set<Long> bizBillIds = new HashSet<>(16);
        // Only bizbillid is kept, so the split records below are found by business bill and may
        // lie outside costRecordFilter itself.
        for (DynamicObject costRecord : QueryServiceHelper.query("cal_costrecord", "bizbillid", costRecordFilter.toArray())) {
            bizBillIds.add(costRecord.getLong("bizbillid"));
        }
        if (bizBillIds.isEmpty()) {
            return;
        }
        // Split records that are charged off, or that are themselves charge-offs, are settled already.
        QFilter splitFilter = new QFilter("bizbillid", "in", bizBillIds);
        splitFilter.and(new QFilter("issplitcreate", "=", true));
        splitFilter.and(new QFilter("ischargeoff", "=", false));
        splitFilter.and(new QFilter("ischargeoffed", "=", false));
        Set<Long> writeOffIds = new HashSet<>(16);
        for (DynamicObject split : QueryServiceHelper.query("cal_costrecord", "entry.writeoffid", splitFilter.toArray())) {
            writeOffIds.add(split.getLong("entry.writeoffid"));
        }
        if (writeOffIds.isEmpty()) {
            return;
        }
        // Example: write-off ids 1, 2 and 3, with 1 found in ap_verifyrecord and 3 in
        // ar_verifyrecord, leave only 2 for the rollback.
        Set<Long> goneWriteOffIds = new HashSet<>(writeOffIds);
        for (String writeOffEntity : WRITEOFF_ENTITYS) {
            for (DynamicObject writeOff : QueryServiceHelper.query(writeOffEntity, "id", new QFilter("id", "in", writeOffIds).toArray())) {
                goneWriteOffIds.remove(writeOff.getLong("id"));
            }
        }
        if (goneWriteOffIds.isEmpty()) {
            return;
        }
        logger.info("多余核销自动反核销，核销记录：" + goneWriteOffIds);
        new CalChargeOffHelper().chargeOffWriteRecord4RollBack(goneWriteOffIds, new HashMap<>(0));
    }
}
