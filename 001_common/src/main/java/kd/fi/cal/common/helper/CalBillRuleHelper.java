/*
 * Turns enabled bill-to-costing rules stored in cal_calbillrule into CalBillRule objects grouped
 * by source business bill. A caller picks one of the load methods, which sets srcBills or
 * calBillRuleDycsCache and then runs loadCalBillRules. That method fetches the rule rows, builds
 * each rule's query filter and field mapping, and files the rule under the inbound, outbound or
 * initial-balance map keyed by source bill number. The maps are never cleared, so a second load
 * call on one instance adds the rules again, and the getters return those same live maps. The
 * static methods are separate lookups of enabled rules that touch no instance state.
 */
package kd.fi.cal.common.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.model.CalBillRule;

/**
 * 加载核算单据生成规则
 */
public class CalBillRuleHelper {
    /**
     * When non-empty, narrows the query to rules whose source bill number is in it.
     */
    private Set<String> srcBills;
    /**
     * Rule rows supplied by the caller; when set, only their ids are used and the rows are read
     * again from the database.
     */
    private DynamicObject[] calBillRuleDycsCache;
    /**
     * Rule lists keyed by source bill number, one map per target costing bill.
     */
    private Map<String, List<CalBillRule>> inCalBillRuleMap = new HashMap<>(16);
    private Map<String, List<CalBillRule>> outCalBillRuleMap = new HashMap<>(16);
    private Map<String, List<CalBillRule>> initCalBillRuleMap = new HashMap<>(16);

    /**
     * 加载全部启用的核算生成单据提取规则
     */
    public void loadAllRules(){
        //加载核算生成单据提取规则
        loadCalBillRules(false);
    }

    /**
     * 按业务单据加载核算生成单据提取规则
     * @param srcBills 业务单据编号
     */
    public void loadRulesByBills(Set<String> srcBills){
        this.srcBills = srcBills;
        //加载核算生成单据提取规则
        loadCalBillRules(false);
    }

    /**
     * 按传入的规则重新加载核算生成单据提取规则
     */
    public void loadAllRules(DynamicObject[] calBillRuleDycs){
        this.calBillRuleDycsCache = calBillRuleDycs;
        //加载核算生成单据提取规则
        loadCalBillRules(false);
    }

    /**
     * 按传入的规则重新加载核算生成单据提取规则，包含初始化单规则
     */
    public void loadRulesWithInitBill(DynamicObject[] calBillRuleDycs){
        this.calBillRuleDycsCache = calBillRuleDycs;
        loadCalBillRules(true);
    }

    /**
     * 加载核算生成单据提取规则 统一用isNeedInitBill
     */
    private void loadCalBillRules(boolean isNeedInitBill) {
        DynamicObject[] calBillRuleDycs = null;
        // A caller-supplied rule array takes precedence over the enable and srcBills query, and
        // those rules are reloaded by id rather than used as passed.
        if(calBillRuleDycsCache != null){
            calBillRuleDycs = getReloadCalBillRules();
        }else {
            calBillRuleDycs = getCalBillRules();
        }
        for (DynamicObject rule : calBillRuleDycs) {
            String calBillNumber = rule.getDynamicObject("calbill").getString("number");
            DynamicObject sourceBillDyc = rule.getDynamicObject("sourcebill");

            // Initial-balance rules are kept only when loadRulesWithInitBill called this with
            // true.
            if (!isNeedInitBill && "cal_initbill".equals(calBillNumber)) {
                continue;
            }
            if (sourceBillDyc == null) {
                continue;
            }
            String bizBillNumber = sourceBillDyc.getString("number");
            String filter = rule.getString("filter_tag");
            List<QFilter> list = new ArrayList<>(16);
            // filter_tag holds a serialized FilterCondition; it is compiled against the source
            // bill's metadata into one QFilter, and an empty tag leaves the list empty.
            if (StringUtils.isNotEmpty(filter)) {
                // 加载规则过滤条件
                FilterCondition filterCondition =
                        (FilterCondition) SerializationUtils.fromJsonString(filter, FilterCondition.class);

                FilterBuilder filterBuilder = new FilterBuilder(
                        EntityMetadataCache.getDataEntityType(bizBillNumber), filterCondition);
                filterBuilder.buildFilter();
                list.add(filterBuilder.getQFilter());
            }

            //字段映射
            Map<String, String> fieldMap = new HashMap<>(16);
            CalBillRule calBillRule = getCalBillRule(bizBillNumber, list, fieldMap, calBillNumber, rule.getLong("id"));

            // A rule for any other costing bill is built but stored in none of the maps.
            if ("cal_incalbill".equals(calBillNumber)) {
                List<CalBillRule> calBillRules = inCalBillRuleMap.computeIfAbsent(bizBillNumber, k -> new ArrayList<>(16));
                calBillRules.add(calBillRule);
            } else if ("cal_outcalbill".equals(calBillNumber)) {
                List<CalBillRule> calBillRules = outCalBillRuleMap.computeIfAbsent(bizBillNumber, k -> new ArrayList<>(16));
                calBillRules.add(calBillRule);
            } else if ("cal_initbill".equals(calBillNumber)) {
                List<CalBillRule> calBillRules = initCalBillRuleMap.computeIfAbsent(bizBillNumber, k -> new ArrayList<>(16));
                calBillRules.add(calBillRule);
            }
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(bizBillNumber);
            Map<String, IDataEntityProperty> billAllFields = dataEntityType.getAllFields();
            // The field map is filled from the rule's fieldmap entries only after the rule has
            // been built and filed; rows with no source field are skipped.
            for (DynamicObject ruleEntry : rule.getDynamicObjectCollection("fieldmap")) {
                String bizFieldName = ruleEntry.getString("sourcefield");
                if (kd.bos.dataentity.utils.StringUtils.isEmpty(bizFieldName)) {
                    continue;
                }

                String calFieldName = ruleEntry.getString("calfield");

                // Only the first path segment is looked up, so material.number is checked as
                // material; an unknown field is skipped.
                IDataEntityProperty prop = billAllFields.get(bizFieldName.split("\\.")[0]);
                if (prop == null) {
                    continue;
                }
                IDataEntityType parentProp = prop.getParent();
                // The key is the costing-bill field and the value is the source path with its
                // entry names prefixed.
                fieldMap.put(calFieldName, getFieldPath(bizFieldName, parentProp));
            }

        }
    }

    private CalBillRule getCalBillRule(String bizBillNumber, List<QFilter> list, Map<String, String> fieldMap,
                                       String calBillNumber, long id) {
        CalBillRule calBillRule = new CalBillRule();
        calBillRule.setEntity(bizBillNumber);
        calBillRule.setBillFilters(list);
        calBillRule.setCalBizFieldMap(fieldMap);
        calBillRule.setCalEntity(calBillNumber);
        calBillRule.setRuleId(id);
        return calBillRule;
    }

    /**
     * 加载所有启用的生成核算单据的动态单据规则
     *
     * @return 生成核算单据规则
     */
    private DynamicObject[] getCalBillRules() {
        if(calBillRuleDycsCache != null){
            return calBillRuleDycsCache;
        }
        // Without srcBills every enabled rule is loaded; a non-empty srcBills adds an in-filter on
        // the source bill number.
        QFilter filter = new QFilter("enable", "=", "1");
        if(srcBills != null && srcBills.size() > 0){
            filter.and("sourcebill.number", "in", srcBills);
        }
        // The columns cover the calbill and sourcebill numbers, the filter tag and the fieldmap
        // entries that loadCalBillRules reads.
        String selects = "id,number,calbill.id,calbill.number,sourcebill.number,fieldmap.calfield,fieldmap.sourcefield,fieldmap.isorgfield,fieldmap.orgtype,filter,filter_tag,fieldmap.isextendfield";
        DynamicObject[] billRules = BusinessDataServiceHelper.load("cal_calbillrule", selects, filter.toArray());
        return billRules;
    }

    private DynamicObject[] getReloadCalBillRules() {
        // Duplicate ids in the cached array collapse into one, and the enable flag is not checked
        // on reload.
        Set<Long> ruleIdSet = new HashSet<>(16);
        for(DynamicObject calBillRule : calBillRuleDycsCache){
            ruleIdSet.add(calBillRule.getLong("id"));
        }
        QFilter filter = new QFilter("id", "in", ruleIdSet);
        String selects = "id,number,calbill.id,calbill.number,sourcebill.number,fieldmap.calfield,fieldmap.sourcefield,fieldmap.isorgfield,fieldmap.orgtype,filter,filter_tag,fieldmap.isextendfield";
        DynamicObject[] billRules = BusinessDataServiceHelper.load("cal_calbillrule", selects, filter.toArray());
        return billRules;
    }

    /**
     * 根据单据类型获取启用的单据转核算规则
     */
    public static Collection<DynamicObject> getCalBillRules(String billType) {
        QFilter filter = new QFilter("sourcebill.number", "=", billType);
        filter.and(new QFilter("enable", "=", "1"));

        // Only filter_tag is loaded; null slots in the result are dropped.
        DynamicObject[] billRules = BusinessDataServiceHelper.load("cal_calbillrule", "filter_tag", filter.toArray());
        Set<DynamicObject> billRuleSet = new HashSet<>(billRules.length);
        for (DynamicObject rull : billRules) {
            if (rull != null) {
                billRuleSet.add(rull);
            }
        }
        return billRuleSet;
    }

    /**
     * 根据单据类型获取启用的单据转核算规则
     */
    public static Collection<DynamicObject> getCalBillRulesWithFieldMap(String billType) {
        QFilter filter = new QFilter("sourcebill.number", "=", billType);
        filter.and(new QFilter("enable", "=", "1"));

        // Adds the fieldmap calfield and sourcefield columns to the single-bill lookup above.
        DynamicObject[] billRules = BusinessDataServiceHelper.load("cal_calbillrule", "filter_tag,fieldmap.calfield,fieldmap.sourcefield", filter.toArray());
        Set<DynamicObject> billRuleSet = new HashSet<>(billRules.length);
        for (DynamicObject rull : billRules) {
            if (rull != null) {
                billRuleSet.add(rull);
            }
        }
        return billRuleSet;
    }

    /**
     * 根据单据类型获取启用的单据转核算规则
     */
    public static Map<String, Set<DynamicObject>> getCalBillRules(Set<String> billTypes) {
        QFilter filter = new QFilter("sourcebill.number", "in", billTypes);
        filter.and(new QFilter("enable", "=", "1"));

        // Rules come back grouped by sourcebill.number; a bill type with no enabled rule has no
        // key rather than an empty set.
        DynamicObject[] billRules = BusinessDataServiceHelper.load("cal_calbillrule", "filter_tag,sourcebill.number", filter.toArray());
        Map<String, Set<DynamicObject>> billRuleMap = new HashMap<>();

        for (DynamicObject rule : billRules) {
            if (rule != null) {
                String billTypeNumber = rule.getString("sourcebill.number");
                Set<DynamicObject> billRuleSet = billRuleMap.get(billTypeNumber);
                if (billRuleSet == null) {
                    billRuleSet = new HashSet<>(16);
                    billRuleSet.add(rule);
                } else {
                    billRuleSet.add(rule);
                }
                // Putting the set back is what stores a newly created one; for an existing set it
                // just rewrites the same entry.
                billRuleMap.put(billTypeNumber, billRuleSet);
            }
        }

        return billRuleMap;
    }

    /**
     * 递归获取全路径的字段名称
     */
    private String getFieldPath(String field, IDataEntityType parentProp) {
        // Climbs while the parent is an entry type, prefixing each entry name, and stops at the
        // first parent that is not an entry, such as the bill header. For example, qty in subentry
        // under entry billentry becomes subentry.qty and then billentry.subentry.qty, while a
        // header field returns unchanged.
        if (parentProp instanceof EntryType) {
            field = parentProp.getName() + "." + field;
            return getFieldPath(field, parentProp.getParent());
        }
        return field;
    }

    /**
     * Returns the live map, so changes made by a caller show up in later loads on this instance.
     */
    public Map<String, List<CalBillRule>> getInCalBillRuleMap() {
        return inCalBillRuleMap;
    }

    public Map<String, List<CalBillRule>> getOutCalBillRuleMap() {
        return outCalBillRuleMap;
    }

    public Map<String, List<CalBillRule>> getInitCalBillRuleMap() {
        return initCalBillRuleMap;
    }
}
