/*
 * Distributes each fee share record's main-bill amount over cost record entries. execute() first
 * collects billentryid from every non-main entry and resolves those ids to parent cost records. It
 * loads those records fully and indexes their entries by id. share() then works on that shared map
 * record by record, so a cost entry reached by several fee share records accumulates all their
 * shares. Cost records are saved before the fee share records, and both saves happen once, after
 * all sharing.
 */
package kd.fi.cal.business.calculate.in;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 新费用分摊：费用分摊记录（cal_feeshare_newrecord）主单分录（ismianbill）的分摊金额（shareamt）合计，
 * 按分摊标准（sharestandard，核算成本记录分录字段，默认 baseqty）分摊到其余分录对应的核算成本记录分录（billentryid），
 * 尾差计入最后一行。分摊额记入分摊记录分录的 shareamt，加到核算成本记录分录的费用（fee）与实际成本（actualcost），
 * 并在其分摊结果（subentryentity）中记一行。
 */
public class CalFeeShareStrategy {

    private static final String COSTRECORD = "cal_costrecord";

    /**
     * share() changes these records in place, overwriting the shareamt of their non-main entries
     * before they are saved.
     */
    private final List<DynamicObject> feeShareRecords;

    public CalFeeShareStrategy(List<DynamicObject> feeShareRecords) {
        this.feeShareRecords = feeShareRecords;
    }

    public void execute() {
        Set<Long> costRecordEntryIds = new HashSet<>(16);
        for (DynamicObject feeShareRecord : feeShareRecords) {
            for (DynamicObject entry : feeShareRecord.getDynamicObjectCollection("entry")) {
                if (!entry.getBoolean("ismianbill")) {
                    costRecordEntryIds.add(entry.getLong("billentryid"));
                }
            }
        }
        Set<Object> costRecordIds = new HashSet<>(16);
        // Querying by entry id gives the owning record ids. The following full load gives access
        // to every entry and sub-entry for editing.
        for (DynamicObject record : QueryServiceHelper.query(COSTRECORD, "id", new QFilter("entry.id", "in", costRecordEntryIds).toArray())) {
            costRecordIds.add(record.getLong("id"));
        }
        DynamicObject[] costRecords = BusinessDataServiceHelper.load(costRecordIds.toArray(), MetadataServiceHelper.getDataEntityType(COSTRECORD));
        Map<Long, DynamicObject> costRecordEntryMap = new HashMap<>(16);
        for (DynamicObject costRecord : costRecords) {
            for (DynamicObject costRecordEntry : costRecord.getDynamicObjectCollection("entry")) {
                costRecordEntryMap.put(costRecordEntry.getLong("id"), costRecordEntry);
            }
        }
        for (DynamicObject feeShareRecord : feeShareRecords) {
            share(feeShareRecord, costRecordEntryMap);
        }
        // A record skipped for a zero basis total is still part of both saves, unchanged.
        SaveServiceHelper.save(costRecords);
        SaveServiceHelper.save(feeShareRecords.toArray(new DynamicObject[0]));
    }

    private void share(DynamicObject feeShareRecord, Map<Long, DynamicObject> costRecordEntryMap) {
        String standard = feeShareRecord.getString("sharestandard");
        // A configured path such as entry.baseqty is cut to baseqty, the field read from each cost
        // record entry. An empty value means baseqty.
        standard = StringUtils.isEmpty(standard) ? "baseqty" : standard.substring(standard.lastIndexOf('.') + 1);
        BigDecimal fee = BigDecimal.ZERO;
        BigDecimal totalBasis = BigDecimal.ZERO;
        List<DynamicObject> shareEntries = new ArrayList<>(16);
        for (DynamicObject entry : feeShareRecord.getDynamicObjectCollection("entry")) {
            DynamicObject costRecordEntry = costRecordEntryMap.get(entry.getLong("billentryid"));
            // Main-bill entries only add to the fee. Non-main entries whose cost entry was not
            // loaded are ignored and get no share.
            if (entry.getBoolean("ismianbill")) {
                fee = fee.add(entry.getBigDecimal("shareamt"));
            } else if (costRecordEntry != null) {
                shareEntries.add(entry);
                totalBasis = totalBasis.add(costRecordEntry.getBigDecimal(standard));
            }
        }
        // A zero basis total, including the case of no matched entries, skips the record. This
        // avoids dividing by zero and leaves its shareamt values as they were.
        if (totalBasis.signum() == 0) {
            return;
        }
        BigDecimal sharedFee = BigDecimal.ZERO;
        for (int i = 0; i < shareEntries.size(); i++) {
            DynamicObject entry = shareEntries.get(i);
            DynamicObject costRecordEntry = costRecordEntryMap.get(entry.getLong("billentryid"));
            // Example: fee 100.00 with bases 1, 1 and 1 (total 3). The first two each get
            // 100.00*1/3 rounded to the fee's scale, 33.33. The last gets 100.00 - 66.66 = 33.34,
            // so the shares add up to the fee exactly.
            BigDecimal share = i == shareEntries.size() - 1 ? fee.subtract(sharedFee)
                    : fee.multiply(costRecordEntry.getBigDecimal(standard)).divide(totalBasis, fee.scale(), RoundingMode.HALF_UP);
            sharedFee = sharedFee.add(share);
            entry.set("shareamt", share);
            // The share is added to both fee and actualcost, so the fee becomes part of the
            // entry's actual cost.
            costRecordEntry.set("fee", costRecordEntry.getBigDecimal("fee").add(share));
            costRecordEntry.set("actualcost", costRecordEntry.getBigDecimal("actualcost").add(share));
            // A new result row is added on every run, linked to this fee share record's primary
            // key. Repeated runs therefore add rows rather than replacing earlier ones.
            DynamicObject shareResult = costRecordEntry.getDynamicObjectCollection("subentryentity").addNew();
            shareResult.set("feesharerecordid", feeShareRecord.getPkValue());
            shareResult.set("shareamt", share);
        }
    }
}
