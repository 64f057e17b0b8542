/*
 * Builds trimmed bill objects that carry only the fields that costing audit and unaudit sync
 * reads. getSimpleBillDycs loads existing bills by id. buildDelBizBillDycsByCostRecord instead
 * rebuilds bills from their status-C cost records, setting each field by hand. Both use getMainOrg
 * for the organization field and add biztime and bookdate only when the entity declares them, so
 * the same code serves entities that lack those fields.
 */
package kd.fi.cal.common.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 构建同步存货核算所需的精简单据：只带审核、反审核处理要读取的字段
 */
public class SyncSimpleDycHelper {

    private static final String BIZTIME = "biztime";
    private static final String BOOKDATE = "bookdate";

    /**
     * 按单据id加载精简单据：id、单号、单据状态、审核人、修改时间、审核日期、业务日期、记账日期（实体有该字段时）及主组织
     */
    public DynamicObject[] getSimpleBillDycs(String entity, Set<Long> billIds) {
        // These base fields are always selected; the date fields are appended only if declared on
        // the entity.
        StringBuilder selects = new StringBuilder("id,billno,billstatus,auditor,modifytime,auditdate");
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entity);
        if (entityType.getProperties().containsKey(BIZTIME)) {
            selects.append(",").append(BIZTIME);
        }
        if (entityType.getProperties().containsKey(BOOKDATE)) {
            selects.append(",").append(BOOKDATE);
        }
        // The main org field always comes last in the select list.
        selects.append(",").append(getMainOrg(entity));
        // Ids with no matching bill are absent from the result, so it can be shorter than billIds.
        return BusinessDataServiceHelper.load(entity, selects.toString(), new QFilter("id", "in", billIds).toArray());
    }

    /**
     * 单据已删除或已反审核时，按其已审核的成本记录构建精简单据用于反审核：单据id、单号取自成本记录，
     * 单据状态为暂存，主组织取成本记录的库存组织，业务日期与记账日期取成本记录的业务日期与记账日期
     */
    public List<DynamicObject> buildDelBizBillDycsByCostRecord(String entity, Set<Long> billIds) {
        String mainOrg = getMainOrg(entity);
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entity);
        boolean hasBizTime = entityType.getProperties().containsKey(BIZTIME);
        boolean hasBookDate = entityType.getProperties().containsKey(BOOKDATE);
        // Only cost records of this entity, for these bill ids and with status C, are read.
        QFilter filter = new QFilter("bizentityobject", "=", entity);
        filter.and(new QFilter("bizbillid", "in", billIds));
        filter.and(new QFilter("billstatus", "=", "C"));
        List<DynamicObject> bills = new ArrayList<>(billIds.size());
        // Records the ids already built, so the result holds at most one bill per id, in
        // cost-record order.
        List<Long> builtIds = new ArrayList<>(billIds.size());
        // try-with-resources closes the DataSet even if building a bill throws.
        try (DataSet costRecords = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord",
                "bizbillid,billnumber,storageorgunit,bizdate,bookdate", filter.toArray(), null)) {
            for (Row row : costRecords) {
                Long billId = row.getLong("bizbillid");
                // A bill split into several cost records is built once.
                if (builtIds.contains(billId)) {
                    continue;
                }
                builtIds.add(billId);
                DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
                bill.set("id", billId);
                bill.set("billno", row.getString("billnumber"));
                // Status is fixed at "A", whatever the cost record's own status is.
                bill.set("billstatus", "A");
                // modifytime is set to the current server time, not taken from the cost record.
                bill.set("modifytime", TimeServiceHelper.now());
                if (hasBizTime) {
                    bill.set(BIZTIME, row.getDate("bizdate"));
                }
                if (hasBookDate) {
                    bill.set(BOOKDATE, row.getDate("bookdate"));
                }
                // The cost record's storage org id fills whichever field the entity declares as
                // its main org.
                bill.set(mainOrg, row.getLong("storageorgunit"));
                bills.add(bill);
            }
        }
        // A bill id with no status-C cost record gets no bill here.
        return bills;
    }

    /**
     * 实体声明的主组织字段，未声明时为org
     */
    private String getMainOrg(String entity) {
        // Reads the main org field name from entity metadata and falls back to "org" when it is
        // null or empty.
        String mainOrg = MetadataServiceHelper.getDataEntityType(entity).getMainOrg();
        return StringUtils.isEmpty(mainOrg) ? "org" : mainOrg;
    }
}
