/*
 * Reverses the split cost records created for write-offs. It finds split records whose entry
 * writeoffid is among the given ids and that are neither charge-offs nor already charged off. For
 * each, it builds a copy in which every BigDecimal entry field is negated, except fields whose
 * name starts with "unit". It sets the dates, the reason and an optional write-off period, and
 * flags the original ischargeoffed. Originals are saved before the new records. All three public
 * methods lead to chargeOff and differ only in dates, reason and the period map.
 */
package kd.fi.cal.chargeoff;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.business.wf.WfHelper;

/**
 * 核销记录冲销：为核销拆分出的核算成本记录（分录 writeoffid 为核销记录）生成红字冲销记录（ischargeoff），
 * 数量金额取反，单价不变；原记录标记为已冲销（ischargeoffed），已冲销的不再冲销。
 */
public class CalChargeOffHelper {

    private static final String COSTRECORD = "cal_costrecord";

    /**
     * @return 核销记录id -> 冲销记录id
     */
    public Map<Long, Long> chargeOffWriteRecord(Set<Long> writeOffRecordIds, Date bizDate, Date bookedDate, Date chargeOffDate, String chargeOffReason) {
        // The map is empty, so no writeoffperiod is set.
        return chargeOff(writeOffRecordIds, bizDate, bookedDate, chargeOffDate, chargeOffReason, new HashMap<>(0));
    }

    /**
     * 核销回滚时冲销，冲销记录记入各核销记录的核销截止期间
     *
     * @param writeOffEndPeriodMap 核销记录id -> 期间id
     */
    public void chargeOffWriteRecord4RollBack(Set<Long> writeOffRecordIds, Map<Long, Long> writeOffEndPeriodMap) {
        // One timestamp fills the business, booked and charge-off dates. The reason is null.
        Date now = TimeServiceHelper.now();
        chargeOff(writeOffRecordIds, now, now, now, null, writeOffEndPeriodMap);
    }

    /**
     * 自动冲销已核销记录的核算成本记录
     */
    public void autoInvokeCharge(List<DynamicObject> writeOffRecords, String entityNumber) {
        Set<Long> writeOffRecordIds = new HashSet<>(16);
        for (DynamicObject writeOffRecord : writeOffRecords) {
            writeOffRecordIds.add(writeOffRecord.getLong("id"));
        }
        Date now = TimeServiceHelper.now();
        // Only ids are taken from the records. The reason is the localized text for automatic
        // charge-off.
        chargeOffWriteRecord(writeOffRecordIds, now, now, now, ResManager.loadKDString("自动冲销", "CalChargeOffHelper_0", "fi-cal-common"));
    }

    private Map<Long, Long> chargeOff(Set<Long> writeOffRecordIds, Date bizDate, Date bookedDate, Date chargeOffDate,
            String chargeOffReason, Map<Long, Long> writeOffPeriodMap) {
        // Records already charged off, or that are charge-offs themselves, are excluded. A second
        // call for the same ids therefore creates no second reversal.
        QFilter filter = new QFilter("entry.writeoffid", "in", writeOffRecordIds).and("issplitcreate", "=", true);
        filter.and("ischargeoff", "=", false).and("ischargeoffed", "=", false);
        Set<Object> recordIds = new HashSet<>(16);
        for (DynamicObject record : QueryServiceHelper.query(COSTRECORD, "id", filter.toArray())) {
            recordIds.add(record.getLong("id"));
        }
        List<DynamicObject> records = new ArrayList<>(16);
        List<DynamicObject> chargeOffRecords = new ArrayList<>(16);
        for (DynamicObject record : BusinessDataServiceHelper.load(recordIds.toArray(), MetadataServiceHelper.getDataEntityType(COSTRECORD))) {
            DynamicObject chargeOffRecord = BusinessDataServiceHelper.newDynamicObject(COSTRECORD);
            WfHelper.copyFields(record, chargeOffRecord);
            Long writeOffRecordId = null;
            for (DynamicObject entry : record.getDynamicObjectCollection("entry")) {
                DynamicObject chargeOffEntry = chargeOffRecord.getDynamicObjectCollection("entry").addNew();
                WfHelper.copyFields(entry, chargeOffEntry);
                for (IDataEntityProperty property : entry.getDataEntityType().getProperties()) {
                    Object value = entry.get(property.getName());
                    // For example, qty 10, amount 150 and unitprice 15 become -10, -150 and 15,
                    // because the unit-price field keeps its sign.
                    if (value instanceof BigDecimal && !property.getName().startsWith("unit")) {
                        chargeOffEntry.set(property.getName(), ((BigDecimal) value).negate());
                    }
                }
                // After the loop this holds the last entry's writeoffid. Records built by
                // WfHelper.buildSplitRecord have exactly one entry.
                writeOffRecordId = entry.getLong("writeoffid");
            }
            chargeOffRecord.set("ischargeoff", true);
            chargeOffRecord.set("bizdate", bizDate);
            chargeOffRecord.set("bookdate", bookedDate);
            chargeOffRecord.set("chargeoffdate", chargeOffDate);
            chargeOffRecord.set("chargeoffreason", chargeOffReason);
            chargeOffRecord.set("isvoucher", false);
            // The lookup is null when the map is empty or has no key for this write-off, and then
            // writeoffperiod is left unset.
            Long periodId = writeOffPeriodMap.get(writeOffRecordId);
            if (periodId != null) {
                chargeOffRecord.set("writeoffperiod", BusinessDataServiceHelper.loadSingleFromCache(periodId, "bd_period"));
            }
            record.set("ischargeoffed", true);
            records.add(record);
            chargeOffRecords.add(chargeOffRecord);
        }
        Map<Long, Long> writeOffIdChargeOffIdMap = new HashMap<>(16);
        // With nothing to reverse, no save runs and an empty map is returned.
        if (records.isEmpty()) {
            return writeOffIdChargeOffIdMap;
        }
        SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
        // save returns the stored records with their ids. The map key is the first entry's
        // writeoffid, so a later record with the same writeoffid replaces an earlier one.
        for (DynamicObject chargeOffRecord : (DynamicObject[]) SaveServiceHelper.save(chargeOffRecords.toArray(new DynamicObject[0]))) {
            writeOffIdChargeOffIdMap.put(chargeOffRecord.getDynamicObjectCollection("entry").get(0).getLong("writeoffid"), chargeOffRecord.getLong("id"));
        }
        return writeOffIdChargeOffIdMap;
    }
}
