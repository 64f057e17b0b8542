// Stand-in for the platform class kd.bos.servicehelper.basedata.BaseDataServiceHelper: base data and exchange rates from the store.
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Exchange rates are records of bd_exrate_tree: exratetable, orgcur (from), cur (to), excval (direct rate), optional
 * indirectexrate, effectdate, and quotetype ("2" quotes indirectly, else directly). The latest record effective on the
 * date counts; with none the rate is null.
 */
public class BaseDataServiceHelper {
    private static final String RATES = "bd_exrate_tree";

    /** Base data of the entity that matches the filter; every org sees all base data here. */
    public static DynamicObjectCollection queryBaseData(String entity, Long orgId, QFilter filter, String selectFields) {
        return QueryServiceHelper.query(entity, selectFields, filter == null ? null : filter.toArray());
    }

    public static BigDecimal getExchangeRate(Long exRateTable, Long fromCurrency, Long toCurrency, Date date) {
        DynamicObject rate = rate(exRateTable, fromCurrency, toCurrency, date);
        return rate == null ? null : rate.getBigDecimal("excval");
    }

    public static boolean getRateConversionConfig(long fromCurrency, long toCurrency, Date date) {
        DynamicObject rate = rate(null, fromCurrency, toCurrency, date);
        return rate != null && "2".equals(rate.getString("quotetype"));
    }

    public static BigDecimal getExchangeRateByQuoteType(long fromCurrency, long toCurrency, long exRateTable, Date date, boolean indirect) {
        DynamicObject rate = rate(exRateTable, fromCurrency, toCurrency, date);
        if (rate == null || !indirect) {
            return rate == null ? null : rate.getBigDecimal("excval");
        }
        BigDecimal direct = rate.getBigDecimal("excval");
        return rate.get("indirectexrate") != null ? rate.getBigDecimal("indirectexrate")
                : direct.signum() == 0 ? null : BigDecimal.ONE.divide(direct, 10, RoundingMode.HALF_UP);
    }

    private static DynamicObject rate(Long table, long from, long to, Date date) {
        QFilter f = new QFilter("orgcur", "=", from).and("cur", "=", to);
        if (table != null) {
            f.and("exratetable", "=", table);
        }
        if (date != null) {
            f.and("effectdate", "<=", date);
        }
        DynamicObjectCollection rates = QueryServiceHelper.query(RATES, "excval,indirectexrate,quotetype", new QFilter[]{f}, "effectdate desc");
        return rates.isEmpty() ? null : rates.get(0);
    }
}
