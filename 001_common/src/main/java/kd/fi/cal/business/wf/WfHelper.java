/*
 * Splits cost records for write-off records. Write-off ids are grouped by main bill id. Write-offs
 * that already own a split record are skipped. For each remaining write-off, the main bill's
 * audited, unsplit cost records are loaded, and every entry whose bizbillentryid equals the
 * write-off's billentryid yields a new split record that copies the header and that entry. New
 * splits and their source records are saved in one call. removeNotSyncCalWfIds can trim both maps
 * first to bills that have cost records. copyFields is also used by the charge-off helper.
 */
package kd.fi.cal.business.wf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 核销（配比）核算：每条核销记录从主单（核销记录的 billid、billentryid）的核算成本记录中拆分出一张核销拆分记录，
 * 拆分分录记下核销记录id（writeoffid）及来源分录，原记录标记为已拆单。已拆分过的核销记录不再拆分。
 */
public class WfHelper {

    private static final String COSTRECORD = "cal_costrecord";

    /**
     * 按核销记录id核销核算
     */
    public void invokeBatchWfByIds(String actionName, String entityNumber, Set<Long> wfIds) {
        Map<Long, Set<Long>> mainBillIdWfIdsMap = new HashMap<>(16);
        for (DynamicObject wfRecord : QueryServiceHelper.query(entityNumber, "id,billid", new QFilter("id", "in", wfIds).toArray())) {
            // Groups ids by main bill. For example, write-offs 11 and 12 with billid 5 give {5:
            // [11, 12]}.
            mainBillIdWfIdsMap.computeIfAbsent(wfRecord.getLong("billid"), k -> new HashSet<>(16)).add(wfRecord.getLong("id"));
        }
        invokeWfByBatch(mainBillIdWfIdsMap, actionName, entityNumber);
    }

    /**
     * 去掉未同步核算（没有核算成本记录）的主单，及其核销记录
     *
     * @param mainBillEntityBillIdsMap 主单实体 -> 主单id
     * @param mainBillIdWfIdsMap       主单id -> 核销记录id
     */
    public void removeNotSyncCalWfIds(Map<String, Set<Long>> mainBillEntityBillIdsMap, Map<Long, Set<Long>> mainBillIdWfIdsMap) {
        for (Map.Entry<String, Set<Long>> entityBillIds : mainBillEntityBillIdsMap.entrySet()) {
            // Each business entity is checked separately, and only original records (issplitcreate
            // false) count as synced.
            QFilter filter = new QFilter("bizentityobject", "=", entityBillIds.getKey());
            filter.and("bizbillid", "in", entityBillIds.getValue()).and("issplitcreate", "=", false);
            // The set starts with every bill id, and each id that has a cost record is removed.
            // For example, ids {1, 2, 3} with records for 1 and 3 leave {2}.
            Set<Long> notSyncBillIds = new HashSet<>(entityBillIds.getValue());
            for (DynamicObject record : QueryServiceHelper.query(COSTRECORD, "bizbillid", filter.toArray())) {
                notSyncBillIds.remove(record.getLong("bizbillid"));
            }
            // Both maps belong to the caller and are changed in place. Removing from keySet also
            // drops that bill's write-off ids.
            entityBillIds.getValue().removeAll(notSyncBillIds);
            mainBillIdWfIdsMap.keySet().removeAll(notSyncBillIds);
        }
    }

    /**
     * @param mainBillIdWfIdsMap 主单id -> 核销记录id
     * @param entityNumber       核销记录实体
     */
    public void invokeWfByBatch(Map<Long, Set<Long>> mainBillIdWfIdsMap, String actionName, String entityNumber) {
        Set<Long> wfIds = new HashSet<>(16);
        mainBillIdWfIdsMap.values().forEach(wfIds::addAll);
        // With no write-off ids, the method returns before any query runs.
        if (wfIds.isEmpty()) {
            return;
        }
        Map<Long, DynamicObject> wfRecordMap = new HashMap<>(16);
        for (DynamicObject wfRecord : QueryServiceHelper.query(entityNumber, "id,billentryid,billdate", new QFilter("id", "in", wfIds).toArray())) {
            wfRecordMap.put(wfRecord.getLong("id"), wfRecord);
        }
        QFilter splitFilter = new QFilter("entry.writeoffid", "in", wfIds).and("issplitcreate", "=", true);
        // A write-off that already has a split record is dropped from wfRecordMap. Its id then
        // finds no record at the null check below, so it is never split twice.
        for (DynamicObject split : QueryServiceHelper.query(COSTRECORD, "entry.writeoffid", splitFilter.toArray())) {
            wfRecordMap.remove(split.getLong("entry.writeoffid"));
        }
        QFilter srcFilter = new QFilter("bizbillid", "in", mainBillIdWfIdsMap.keySet());
        // Only original cost records with billstatus C are used as split sources.
        srcFilter.and("issplitcreate", "=", false).and("billstatus", "=", "C");
        List<Object> srcIds = new ArrayList<>(16);
        for (DynamicObject record : QueryServiceHelper.query(COSTRECORD, "id", srcFilter.toArray())) {
            srcIds.add(record.getLong("id"));
        }
        List<DynamicObject> saves = new ArrayList<>(16);
        for (DynamicObject srcRecord : BusinessDataServiceHelper.load(srcIds.toArray(), MetadataServiceHelper.getDataEntityType(COSTRECORD))) {
            for (Long wfId : mainBillIdWfIdsMap.get(srcRecord.getLong("bizbillid"))) {
                DynamicObject wfRecord = wfRecordMap.get(wfId);
                if (wfRecord == null) {
                    continue;
                }
                for (DynamicObject srcEntry : srcRecord.getDynamicObjectCollection("entry")) {
                    // One split is built for each source entry that matches the write-off's bill
                    // entry. The source record is then flagged issplit.
                    if (Objects.equals(srcEntry.getLong("bizbillentryid"), wfRecord.getLong("billentryid"))) {
                        saves.add(buildSplitRecord(srcRecord, srcEntry, wfRecord));
                        srcRecord.set("issplit", true);
                    }
                }
            }
            // Each loaded source record joins the save list. Its issplit flag is set only if one
            // of its entries matched.
            saves.add(srcRecord);
        }
        if (!saves.isEmpty()) {
            // Splits and sources are saved together in a single call.
            SaveServiceHelper.save(saves.toArray(new DynamicObject[0]));
        }
    }

    private DynamicObject buildSplitRecord(DynamicObject srcRecord, DynamicObject srcEntry, DynamicObject wfRecord) {
        DynamicObject split = BusinessDataServiceHelper.newDynamicObject(COSTRECORD);
        // The header is copied first, and then the flags are reset. This stops the new record from
        // looking like a split source, a charge-off or an already charged-off record.
        copyFields(srcRecord, split);
        split.set("issplitcreate", true);
        split.set("issplit", false);
        split.set("ischargeoff", false);
        split.set("ischargeoffed", false);
        split.set("writeoffdate", wfRecord.getDate("billdate"));
        // The split has one entry, copied from the matching source entry.
        DynamicObject splitEntry = split.getDynamicObjectCollection("entry").addNew();
        copyFields(srcEntry, splitEntry);
        // writeoffid is what CalChargeOffHelper filters on to find this split later.
        splitEntry.set("writeoffid", wfRecord.getLong("id"));
        // The father and ancestor links point back to the source entry and source bill.
        splitEntry.set("fatherentryid", srcEntry.getPkValue());
        splitEntry.set("ancestorentryid", srcEntry.getPkValue());
        splitEntry.set("ancestorbillid", srcRecord.getPkValue());
        return split;
    }

    /**
     * 复制单据头或分录行的字段，主键与分录集合除外
     */
    public static void copyFields(DynamicObject src, DynamicObject dest) {
        for (IDataEntityProperty property : src.getDataEntityType().getProperties()) {
            Object value = src.get(property.getName());
            // id is skipped so the destination keeps its own key. Collections are skipped so
            // entries are never shared; callers add entries with addNew.
            if (!"id".equals(property.getName()) && !(value instanceof DynamicObjectCollection)) {
                dest.set(property.getName(), value);
            }
        }
    }
}
