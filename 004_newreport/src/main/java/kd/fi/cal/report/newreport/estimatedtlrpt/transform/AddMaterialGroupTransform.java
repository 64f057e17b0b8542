/*
 * Narrows the report rows to materials that have a group entry under the chosen material group
 * standard, and also to the chosen groups and the material number range when these are given. The
 * group detail rows are read into the current job through an ORM input and filtered by material
 * number. They are then inner-joined to the source rows on material. The report parameter decides
 * whether the group column is carried through.
 */
package kd.fi.cal.report.newreport.estimatedtlrpt.transform;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.input.OrmInput;
import kd.bos.algox.DataSetX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.common.util.ReportUtil;
import kd.fi.cal.report.newreport.estimatedtlrpt.EstimateDtlRptParam;

public class AddMaterialGroupTransform implements IDataXTransform {

    private ReportDataCtx ctx;

    private EstimateDtlRptParam reportParam;

    public AddMaterialGroupTransform(EstimateDtlRptParam reportParam, ReportDataCtx ctx) {
        this.ctx = ctx;
        this.reportParam = reportParam;
    }

    /**
     * Keeps the rows of the materials in the chosen material range and groups. Unless material groups
     * are hidden, it replaces each row's "group" with the group found for its material under the
     * chosen standard.
     */
    @Override
    public DataSetX doTransform(DataSetX srcData) {
        // Fallback standard id, used only when the report parameter names no material group
        // standard.
        Object pkValue = 730148448254487552L;
        DynamicObject materialgroupstandard =reportParam.getMaterialgroupstandard();
        if (materialgroupstandard != null) {
            pkValue = materialgroupstandard.getPkValue();
        }
        QFilter filter = new QFilter("standard", "=", pkValue);
        //物料组
        DynamicObjectCollection materialgroup = reportParam.getMulmaterialgroup();
        if (materialgroup != null && materialgroup.size() > 0) {
            // Only group details whose group long number matches the selected groups are read;
            // with no groups chosen, every group under the standard qualifies.
            filter.and(ReportUtil.getGroupFilter(materialgroup, false, "group.longnumber"));
        }

        OrmInput input = new OrmInput("handleMaterialGroup", "bd_materialgroupdetail",
                "group,group.number as groupnumber,material,material.number as materialnumber,material.materialtype as materialtype", filter.toArray());
        DataSetX groupData = ctx.getCurrentJob().fromInput(input);
        //按物料编码过滤
        QFilter materialNumberFilter = getMaterialFromToFilter();
        if (materialNumberFilter != null) {
            String materialNumberFilterStr = materialNumberFilter.toString();
            // The number filter runs on the loaded group rows, so materials outside the range lose
            // their group row and are then dropped by the inner join below.
            groupData = groupData.filter(materialNumberFilterStr);
        }
        // Every source field except group is kept from the left side, so the old group value never
        // survives the join; a material listed under more than one group under the standard yields
        // one row per group.
        Set<String> leftFieldSet = new HashSet<>(16);
        for (String field : srcData.getRowMeta().getFieldNames()) {
            if (!"group".equals(field))
                leftFieldSet.add(field);
        }
        srcData = srcData.join(groupData).on("material", "material").select(leftFieldSet.toArray(new String[0]),
                reportParam.isNotShowMaterialGroup() ? new String[0] : new String[]{"group"});
        return srcData;
    }


    /**
     * Builds the material number filter from the range parameters. Several start materials give an
     * IN filter on their numbers and ignore the end material. Exactly one start gives a from-to
     * range, open above when no end is set. A null start list gives only an upper bound, or null
     * when no end is set either. An empty start list returns null even when an end is set. For
     * example, a single start numbered A01 and an end numbered A09 yield materialNumber >= A01 and
     * <= A09.
     */
    private QFilter getMaterialFromToFilter() {
        DynamicObjectCollection materialfrom = reportParam.getMaterialFrom();
        if (materialfrom != null) {
            if (materialfrom.size() == 0) return null;
            if (materialfrom.size() > 1) {
                Set<Object> idSet = new HashSet<>();
                for (DynamicObject from : materialfrom) {
                    idSet.add(from.getDynamicObject("fbasedataid").get("number"));
                }
                return new QFilter("materialNumber", "in", idSet);
            } else {
                DynamicObject from = ((DynamicObject) materialfrom.get(0)).getDynamicObject("fbasedataid");
                DynamicObject to =reportParam.getMaterialTo();
                QFilter filter = new QFilter("materialNumber", ">=", from.get("number"));
                if (to != null) {
                    filter.and("materialNumber", "<=", to.get("number"));
                }
                return filter;
            }
        } else {
            DynamicObject to =reportParam.getMaterialTo();
            QFilter filter = null;
            if (to != null) {
                filter = new QFilter("materialNumber", "<=", to.get("number"));
            }
            return filter;
        }
    }


}
