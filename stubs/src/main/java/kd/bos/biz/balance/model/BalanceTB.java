// Stand-in for the platform class kd.bos.biz.balance.model.BalanceTB: a balance table's columns by role, from its metadata resource.
package kd.bos.biz.balance.model;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.entity.balance.BizDataType;
import kd.bos.orm.impl.EntityStore;

/** The roles come from "@bizdata.DIM=a,b,..." lines of entitymeta/&lt;entity&gt;.properties. */
public class BalanceTB {
    private final String entity;

    private BalanceTB(String entity) {
        this.entity = entity;
    }

    public static BalanceTB getBalanceTB(String entity) {
        return new BalanceTB(entity);
    }

    public Set<String> getColsByDataType(BizDataType[] types) {
        Set<String> cols = new LinkedHashSet<>();
        for (BizDataType t : types) {
            String list = EntityStore.setting(entity, "@bizdata." + t.name());
            for (String c : list == null ? new String[0] : list.split(",")) {
                if (!c.trim().isEmpty()) {
                    cols.add(c.trim());
                }
            }
        }
        return cols;
    }
}
