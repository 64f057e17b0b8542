/*
 * Resolves links between owners, accounting orgs and cost accounts through the booking-range
 * entries of accounting systems. getCostAccounts goes from an owner to the cost accounts whose
 * system and org pair books it, and getOwners goes from a cost account back to its owners.
 * getAccountingSysColls returns the raw range rows for the given orgs.
 * getCurrentPeriodMaxDateByOrg takes the org's enabled cost accounts to PeriodHelper and keeps the
 * latest begin date of their current periods.
 */
package kd.fi.cal.common.helper;

import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 核算体系（bd_accountingsys_base）的记账范围：分录 entryentity 每行为一个核算组织 acctorg 及其
 * 记账的货主 owner。成本账簿通过 calsystem 和 calorg 落在某个核算体系的核算组织上。
 */
public class AccountingSysHelper {

    private static final String ACCOUNTINGSYS = "bd_accountingsys_base";

    /**
     * Enabled cost accounts whose accounting system books the owner under the account's own
     * accounting org.
     */
    public static Long[] getCostAccounts(Long ownerId) {
        DynamicObjectCollection ranges = QueryServiceHelper.query(ACCOUNTINGSYS,
                "id,entryentity.acctorg as acctorg,entryentity.owner as owner",
                new QFilter("entryentity.owner", "=", ownerId).toArray());
        Set<String> sysOrgKeys = new HashSet<>(16);
        Set<Long> sysIds = new HashSet<>(16);
        Set<Long> acctOrgIds = new HashSet<>(16);
        for (DynamicObject range : ranges) {
            // Only range rows whose owner equals ownerId feed the keys below.
            if (!ownerId.equals(range.getLong("owner"))) {
                continue;
            }
            // The key joins system and org, for example "100|200". The later query filters systems
            // and orgs separately, which would also accept mixed pairs such as system 100 with org
            // 201. The key check then keeps only the pairs that truly book this owner.
            sysOrgKeys.add(range.getLong("id") + "|" + range.getLong("acctorg"));
            sysIds.add(range.getLong("id"));
            acctOrgIds.add(range.getLong("acctorg"));
        }
        // When no range books the owner, an empty array is returned and no cost-account query
        // runs.
        if (sysOrgKeys.isEmpty()) {
            return new Long[0];
        }
        // Only cost accounts with enable '1' are considered.
        QFilter filter = new QFilter("calsystem", "in", sysIds).and("calorg", "in", acctOrgIds).and("enable", "=", '1');
        DynamicObjectCollection costAccounts = QueryServiceHelper.query("cal_bd_costaccount", "id,calsystem,calorg",
                filter.toArray());
        // A LinkedHashSet keeps query order and drops repeated ids.
        Set<Long> costAccountIds = new LinkedHashSet<>(16);
        for (DynamicObject costAccount : costAccounts) {
            if (sysOrgKeys.contains(costAccount.getLong("calsystem") + "|" + costAccount.getLong("calorg"))) {
                costAccountIds.add(costAccount.getLong("id"));
            }
        }
        return costAccountIds.toArray(new Long[0]);
    }

    /**
     * Booking-range rows of the accounting orgs, with calorgid and ownerid. ownerIds restricts the
     * owners when it is not null.
     */
    public static DynamicObjectCollection getAccountingSysColls(List<Long> acctOrgIds, List<Long> ownerIds) {
        QFilter filter = new QFilter("entryentity.acctorg", "in", acctOrgIds);
        // When ownerIds is null, rows for every owner of those orgs are returned.
        if (ownerIds != null) {
            filter.and("entryentity.owner", "in", ownerIds);
        }
        return QueryServiceHelper.query(ACCOUNTINGSYS, "entryentity.acctorg as calorgid,entryentity.owner as ownerid",
                filter.toArray());
    }

    /**
     * Owners in the booking range of the cost account's accounting org in its accounting system.
     */
    public static Long[] getOwners(long costAccountId) {
        DynamicObject costAccount = QueryServiceHelper.queryOne("cal_bd_costaccount", "id,calsystem,calorg",
                new QFilter("id", "=", costAccountId).toArray());
        // An unknown cost account id gives an empty array.
        if (costAccount == null) {
            return new Long[0];
        }
        long calOrgId = costAccount.getLong("calorg");
        QFilter filter = new QFilter("id", "=", costAccount.getLong("calsystem")).and("entryentity.acctorg", "=", calOrgId);
        DynamicObjectCollection ranges = QueryServiceHelper.query(ACCOUNTINGSYS,
                "entryentity.acctorg as acctorg,entryentity.owner as owner", filter.toArray());
        Set<Long> owners = new LinkedHashSet<>(16);
        for (DynamicObject range : ranges) {
            // Rows for other orgs and rows with owner 0 are skipped. A LinkedHashSet removes
            // duplicate owners.
            if (range.getLong("acctorg") == calOrgId && range.getLong("owner") != 0L) {
                owners.add(range.getLong("owner"));
            }
        }
        return owners.toArray(new Long[0]);
    }

    /**
     * Begin date of the latest current period among the org's enabled cost accounts, or null when
     * none has a current period.
     */
    public static Date getCurrentPeriodMaxDateByOrg(long orgId) {
        QFilter filter = new QFilter("calorg", "=", orgId).and("enable", "=", '1');
        Set<Long> costAccountIds = new HashSet<>(16);
        for (DynamicObject costAccount : QueryServiceHelper.query("cal_bd_costaccount", "id", filter.toArray())) {
            costAccountIds.add(costAccount.getLong("id"));
        }
        // With no enabled cost account, null is returned without a period lookup.
        if (costAccountIds.isEmpty()) {
            return null;
        }
        Date maxDate = null;
        for (DynamicObject period : PeriodHelper.getCurrentPeriods(costAccountIds).values()) {
            Date beginDate = period.getDate("begindate");
            // Periods without a begin date are ignored. For example, begin dates 1 Jan and 1 Mar
            // give 1 Mar.
            if (beginDate != null && (maxDate == null || beginDate.after(maxDate))) {
                maxDate = beginDate;
            }
        }
        return maxDate;
    }
}
