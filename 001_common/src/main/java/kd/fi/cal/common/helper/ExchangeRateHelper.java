/*
 * Gets the rate between a transaction currency and a local currency, or two rates through the
 * fixed currency id 6L, for a cost account and date, and converts amounts with them. Each rate
 * method first runs init, which fills missing ids or objects from each other and reads the rate
 * table from the cost account's calculation policy unless one was passed. It then asks
 * BaseDataServiceHelper for the quote direction and the rate, and records the direction in
 * convertModeMap. Callers read that map after a rate method and pass the mode to getTargetAmount.
 */
package kd.fi.cal.common.helper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 获取交易币种与本位币汇率、交易币种与美元汇率以及本币与美元汇率的帮助类
 *
 */
public class ExchangeRateHelper {

  private static final Log logger = LogFactory.getLog(ExchangeRateHelper.class);

  /**
   * Either the objects or the ids are supplied. An id of 0 means "take it from the object" in
   * init(), and a null currency is loaded there from its id.
   */
  private DynamicObject currency;
  private DynamicObject localcurrency;
  private DynamicObject costAccount;
  private Date bizDate;
  /**
   * Zero means the table configured on the cost account's calculation policy is used.
   */
  private long exratetableID = 0L;
  private long currencyID = 0L;
  private long localCurrencyID = 0L;
  private long costAccountID = 0L;
  /**
   * Filled by the rate methods under "exchangeRate", "exchangeRate4TargetUSD" and
   * "exchangeRate4sourceUSD", where "2" marks indirect quotation and "1" direct. Entries from
   * earlier calls on the same instance remain.
   */
  private Map<String,String> convertModeMap = new HashMap<>();

  /**
   *
   * @param currency 交易币种
   * @param localcurrency 本位币
   * @param costAccount 成本账簿
   * @param bizDate 日期
   */
  public ExchangeRateHelper(DynamicObject currency,DynamicObject localcurrency,
      DynamicObject costAccount,Date bizDate) {
    this.currency = currency;
    this.localcurrency = localcurrency;
    this.costAccount = costAccount;
    this.bizDate = bizDate;
  }

  /**
   *
   * @param currency 交易币种
   * @param localcurrency 本位币
   * @param costAccount 成本账簿
   * @param bizDate 日期
   */
  public ExchangeRateHelper( DynamicObject currency,DynamicObject localcurrency,
      DynamicObject costAccount,Date bizDate,long exRateTableId) {
    this.currency = currency;
    this.localcurrency = localcurrency;
    this.costAccount = costAccount;
    this.bizDate = bizDate;
    this.exratetableID = exRateTableId;
  }

  /**
   *
   * @param currencyID 交易币种
   * @param localCurrencyID 本位币
   * @param costAccountID 成本账簿
   * @param bizDate 日期
   */
  public ExchangeRateHelper(long currencyID,long localCurrencyID,
      long costAccountID,Date bizDate) {
    this.currencyID = currencyID;
    this.localCurrencyID = localCurrencyID;
    this.costAccountID = costAccountID;
    this.bizDate = bizDate;
  }

  /**
   *
   * @param currencyID 交易币种
   * @param localCurrencyID 本位币
   * @param costAccountID 成本账簿
   * @param bizDate 日期
   */
  public ExchangeRateHelper(long currencyID,long localCurrencyID,
      long costAccountID,Date bizDate,long exRateTableId) {
    this.currencyID = currencyID;
    this.localCurrencyID = localCurrencyID;
    this.costAccountID = costAccountID;
    this.bizDate = bizDate;
    this.exratetableID = exRateTableId;
  }

  private void init(){
    // The cost account is re-queried on every call, even when it was passed as an object, because
    // only the query row carries the calpolicy fields read below. The object must be non-null when
    // its id is zero.
    if(costAccountID == 0){
      costAccountID = costAccount.getLong("id");
    }
    QFilter filter = new QFilter("id", "=",costAccountID);
    costAccount =  QueryServiceHelper.queryOne("cal_bd_costaccount",
        "id,number,name,calpolicy,calpolicy.exratetable,calpolicy.convertmode",
        new QFilter[]{filter});
    // With the object constructors the ids are taken here. With the id constructors the objects
    // are loaded from cache below, and the USD method needs their names for its messages.
    if(currencyID == 0){
      currencyID = currency.getLong("id");
    }
    if(localCurrencyID == 0){
      localCurrencyID = localcurrency.getLong("id");
    }
    if(currency == null){
      currency = BusinessDataServiceHelper.loadSingleFromCache(currencyID, "bd_currency");
    }
    if(localcurrency == null){
      localcurrency = BusinessDataServiceHelper.loadSingleFromCache(localCurrencyID, "bd_currency");
    }
    if(exratetableID == 0){
      exratetableID =  costAccount.getLong("calpolicy.exratetable");
    }
  }

  /**
   * 获取交易币种与本位币汇率
   * @return
   */
  public BigDecimal getExchangeRate() {
    init();
    boolean isIndirect = BaseDataServiceHelper.getRateConversionConfig(currencyID, localCurrencyID, bizDate);
    // The mode is stored before the equal-currency shortcut, so the map has an entry even when the
    // rate is simply one.
    convertModeMap.put("exchangeRate",isIndirect?"2":"1");

    if (currencyID == localCurrencyID) {
      return BigDecimal.ONE;
    }
    // The rate is returned without a null check, unlike in getExchangeRate4TargetUSD.
    BigDecimal exchangeRate = BaseDataServiceHelper.getExchangeRateByQuoteType(currencyID, localCurrencyID, exratetableID, bizDate, isIndirect);

    return exchangeRate;
  }

  /**
   * 获取交易币种与美元汇率、本位币与美元汇率
   * @return
   */
  public Map<String,BigDecimal> getExchangeRate4TargetUSD() {
    init();
    //取目标汇率
    boolean isIndirect4TargetUSD = BaseDataServiceHelper.getRateConversionConfig(currencyID, 6L, bizDate);
    BigDecimal exchangeRate4TargetUSD = BaseDataServiceHelper.getExchangeRateByQuoteType(currencyID, 6L, exratetableID, bizDate, isIndirect4TargetUSD);
    //取原始汇率
    boolean isIndirect4sourceUSD = BaseDataServiceHelper.getRateConversionConfig(6L, localCurrencyID, bizDate);
    BigDecimal exchangeRate4sourceUSD = BaseDataServiceHelper.getExchangeRateByQuoteType(6L, localCurrencyID, exratetableID, bizDate, isIndirect4sourceUSD);
    // Modes are recorded before the null checks, so they are in the map even when an exception
    // follows.
    convertModeMap.put("exchangeRate4TargetUSD",isIndirect4TargetUSD?"2":"1");
    convertModeMap.put("exchangeRate4sourceUSD",isIndirect4sourceUSD?"2":"1");
    if (exchangeRate4TargetUSD == null) {
      String content = ResManager.loadKDString("交易币种“%1$s”与本位币“%2$s”没有汇率关系，" +
          "并且交易币种“%3$s”与“美元”没有汇率关系，请先维护汇率表。","ExchangeRateHelper_6","fi-cal-common",new Object[0]);
      content = String.format(content, currency.getString("name"),localcurrency.getString("name"), currency.getString("name"));
      throw new KDBizException(content);
    }
    if (exchangeRate4sourceUSD == null) {
      String content = ResManager.loadKDString("交易币种【%1$s】与本位币【%2$s】没有汇率关系，并且【美元】" +
          "与本位币【%3$s】没有汇率关系，请先维护汇率表再重新执行","ExchangeRateHelper_7","fi-cal-common",new Object[0]);
      content = String.format(content, currency.getString("name"),localcurrency.getString("name"), localcurrency.getString("name"));
      throw new KDBizException(content);
    }

    Map<String,BigDecimal> retMap = new HashMap<>();
    retMap.put("exchangeRate4TargetUSD",exchangeRate4TargetUSD);
    retMap.put("exchangeRate4sourceUSD",exchangeRate4sourceUSD);
    return retMap;
  }

  public BigDecimal getTargetAmount(BigDecimal exchangeRate,BigDecimal sourceAmount,int amtPrecision,String convertMode){
    BigDecimal targetAmount = BigDecimal.ZERO;
    // A null or zero source amount, and also a null rate, give BigDecimal.ZERO with scale zero
    // rather than amtPrecision.
    if(sourceAmount == null || sourceAmount.compareTo(BigDecimal.ZERO) == 0){
      return targetAmount;
    }
    if(exchangeRate != null) {
      //直接标价法
      if("1".equals(convertMode)){
        targetAmount = sourceAmount.multiply(exchangeRate).setScale(amtPrecision, BigDecimal.ROUND_HALF_UP);
      }else{
        targetAmount = sourceAmount.divide(exchangeRate,amtPrecision,BigDecimal.ROUND_HALF_UP);
      }

    }
    return targetAmount;
  }

  public Map<String, String> getConvertModeMap() {
    // Returns the instance's own map, not a copy.
    return convertModeMap;
  }
}
