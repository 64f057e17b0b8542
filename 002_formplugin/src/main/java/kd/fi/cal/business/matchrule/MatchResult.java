/*
 * Carries the outcome of one match run: the assist bill type, the type that holds the master rows,
 * and each master row mapped to the assist bills that matched it.
 */
package kd.fi.cal.business.matchrule;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityType;

/**
 * 匹配结果：主方行与其匹配到的辅方单据
 */
public class MatchResult {

    /**
     * 辅方单据类型
     */
    private EntityType assttype;
    /**
     * 主方匹配字段所在的单据头或分录类型
     */
    private EntityType mastertype;
    /**
     * MatchRuleAlgorithm fills this as a LinkedHashMap, so iteration follows the order of the
     * master rows.
     */
    private Map<DynamicObject, List<DynamicObject>> resultmap;

    public MatchResult(EntityType assttype, EntityType mastertype, Map<DynamicObject, List<DynamicObject>> resultmap) {
        this.assttype = assttype;
        this.mastertype = mastertype;
        this.resultmap = resultmap;
    }

    public EntityType getAssttype() {
        return assttype;
    }

    public EntityType getMastertype() {
        return mastertype;
    }

    /**
     * 主方行：匹配到的辅方单据，未匹配到的主方行对应空列表
     */
    public Map<DynamicObject, List<DynamicObject>> getResultmap() {
        return resultmap;
    }
}
