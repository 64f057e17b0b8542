/*
 * Builds one combined data set of cal_bal balance rows. A single column list is assembled first
 * and then shared by one ORM query per filter. That column list covers the dimension fields, the
 * base balance columns, the optional standard cost, the optional number and name columns, and any
 * caller fields. The cached variant puts that same data set into the Algo cache and returns only
 * its id, which the caller uses to read the rows later.
 */
package kd.fi.cal.business.balance;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.DataSet;
import kd.bos.algo.input.OrmInput;
import kd.bos.orm.query.QFilter;
import kd.fi.cal.common.helper.CalBalanceModelHelper;

/**
 * 余额明细：按过滤条件逐条取出余额表（cal_bal）的余额行，含核算维度、成本账簿、核算组织、成本要素、期间、
 * 数量金额及调用方要求的其他字段；多个过滤条件的结果合并。
 */
public class BalanceUncompressHelper {

    private static final String BAL_ENTITY = "cal_bal";
    /**
     * These base columns are always selected, whatever the flags are.
     */
    private static final String BAL_FIELDS = "id,costaccount,calorg,costelement,costsubelement,baseunit,period,endperiod,baseqty_bal,actualcost_bal";
    /**
     * This column is added only when withStdData is true.
     */
    private static final String STD_FIELDS = "standardcost_bal";
    /**
     * 需要名称、编码的基础资料维度
     */
    private static final String[] NAMENUM_DIMS = {"material", "storageorgunit", "warehouse", "location", "invtype", "invstatus"};

    /**
     * @return 余额明细数据的缓存id
     */
    public static String getBalancDataSetDetailByCache(boolean withNamenum, boolean withStdData, Collection<String> otherFields, List<QFilter> qFilters) {
        // The data set is cached with a default CacheHint, and only the id leaves this method.
        return getBalancDataSetDetail(withNamenum, withStdData, otherFields, qFilters).cache(new CacheHint()).getCacheId();
    }

    /**
     * @param withNamenum 是否带基础资料维度的编码、名称（列名如 material.number）
     * @param withStdData 是否带标准成本
     */
    public static DataSet getBalancDataSetDetail(boolean withNamenum, boolean withStdData, Collection<String> otherFields, List<QFilter> qFilters) {
        // A LinkedHashSet keeps the columns in order: dimension fields first, then the base
        // columns, then the optional ones. A name that is added twice is selected once, for
        // example when otherFields repeats a dimension field.
        Set<String> fields = new LinkedHashSet<>(CalBalanceModelHelper.getDimField());
        fields.addAll(Arrays.asList(BAL_FIELDS.split(",")));
        if (withStdData) {
            fields.add(STD_FIELDS);
        }
        if (withNamenum) {
            for (String dim : NAMENUM_DIMS) {
                // For example, material adds material.number and material.name.
                fields.add(dim + ".number");
                fields.add(dim + ".name");
            }
        }
        if (otherFields != null) {
            fields.addAll(otherFields);
        }
        String selectFields = String.join(",", fields);
        // Each filter becomes its own OrmInput with the same columns, so all inputs line up for
        // the combined data set.
        List<OrmInput> inputs = new ArrayList<>(qFilters.size());
        for (QFilter qFilter : qFilters) {
            inputs.add(new OrmInput(BalanceUncompressHelper.class.getName(), BAL_ENTITY, selectFields, new QFilter[]{qFilter}));
        }
        return Algo.create(BalanceUncompressHelper.class.getName()).createDataSet(inputs.toArray(new OrmInput[0]));
    }
}
