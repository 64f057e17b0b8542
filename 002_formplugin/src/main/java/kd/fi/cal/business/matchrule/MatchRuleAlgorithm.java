/*
 * Matches the rows of one master bill against a set of assist bills using the rule's field pairs.
 * The rule is loaded once in the constructor and reused by each matchRules call. matchRules reads
 * the two bill types, collects the field pairs, decides whether the master rows are entry rows or
 * the bill itself, and then tests every assist bill against every row through isMatched and
 * isEqual. The outcome is wrapped in a MatchResult.
 */
package kd.fi.cal.business.matchrule;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 匹配规则算法：按规则（cal_matchrule）的匹配条件，为主方单据的每一行找出字段值相同的辅方单据。
 * The rule's writeofftype names the master bill (masterbill) and the assist bill (asstbill); each row
 * of its entryentity pairs a master field (masterfield) with an assist field (asstfield). A master
 * field in an entry makes every row of that entry a master row; header fields are read from the bill.
 */
public class MatchRuleAlgorithm {

    private DynamicObject matchRule;

    public MatchRuleAlgorithm(Object matchRulePk) {
        this.matchRule = BusinessDataServiceHelper.loadSingle(matchRulePk, "cal_matchrule");
    }

    /**
     * 按全部匹配条件相等匹配；基础资料按id比较，数值按大小比较
     */
    public MatchResult matchRules(DynamicObject bill, Collection<DynamicObject> asstBills) {
        DynamicObject writeOffType = matchRule.getDynamicObject("writeofftype");
        MainEntityType masterType = EntityMetadataCache.getDataEntityType(writeOffType.getString("masterbill.number"));
        MainEntityType asstType = EntityMetadataCache.getDataEntityType(writeOffType.getString("asstbill.number"));
        List<String[]> conditions = new ArrayList<>(8);
        // The master bill itself is the row type unless a condition's master field lies in an
        // entry; when fields lie in several entries, the last such condition decides.
        EntityType masterRowType = masterType;
        for (DynamicObject condition : matchRule.getDynamicObjectCollection("entryentity")) {
            String masterField = condition.getString("masterfield");
            conditions.add(new String[]{masterField, condition.getString("asstfield")});
            IDataEntityProperty masterProp = masterType.getAllFields().get(masterField);
            // A master field not found on the master type leaves the row type unchanged, and its
            // value is still read by name from the row or the bill.
            IDataEntityType parent = masterProp == null ? null : masterProp.getParent();
            if (parent instanceof EntryType) {
                masterRowType = (EntryType) parent;
            }
        }

        List<DynamicObject> masterRows = masterRowType instanceof EntryType
                ? bill.getDynamicObjectCollection(masterRowType.getName()) : Collections.singletonList(bill);
        Map<DynamicObject, List<DynamicObject>> resultMap = new LinkedHashMap<>(masterRows.size());
        for (DynamicObject masterRow : masterRows) {
            List<DynamicObject> matched = new ArrayList<>(16);
            // Each pair of master row and assist bill is checked separately, so the work grows as
            // rows times assist bills times conditions.
            for (DynamicObject asstBill : asstBills) {
                if (isMatched(bill, masterRow, asstBill, conditions)) {
                    matched.add(asstBill);
                }
            }
            resultMap.put(masterRow, matched);
        }
        return new MatchResult(asstType, masterRowType, resultMap);
    }

    /**
     * All conditions must hold, and checking stops at the first mismatch; a rule with no
     * conditions matches every assist bill to every row.
     */
    private boolean isMatched(DynamicObject bill, DynamicObject masterRow, DynamicObject asstBill, List<String[]> conditions) {
        for (String[] condition : conditions) {
            // A header field is not on the row, so it is read from the bill.
            Object masterValue = masterRow.getDataEntityType().getProperties().containsKey(condition[0])
                    ? masterRow.get(condition[0]) : bill.get(condition[0]);
            // The assist field is read by name from the assist bill object itself.
            if (!isEqual(masterValue, asstBill.get(condition[1]))) {
                return false;
            }
        }
        return true;
    }

    private boolean isEqual(Object masterValue, Object asstValue) {
        masterValue = masterValue instanceof DynamicObject ? ((DynamicObject) masterValue).getPkValue() : masterValue;
        asstValue = asstValue instanceof DynamicObject ? ((DynamicObject) asstValue).getPkValue() : asstValue;
        // Example: Long 55 and BigDecimal 55.00 differ under equals but compare equal here, so
        // numbers of different types or scales can match.
        if (masterValue instanceof Number && asstValue instanceof Number) {
            return new BigDecimal(masterValue.toString()).compareTo(new BigDecimal(asstValue.toString())) == 0;
        }
        // Two nulls count as equal, but a null against a value does not; base data has already
        // been reduced to its primary key above.
        return masterValue == null ? asstValue == null : masterValue.equals(asstValue);
    }
}
