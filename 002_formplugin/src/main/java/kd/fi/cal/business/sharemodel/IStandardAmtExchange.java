package kd.fi.cal.business.sharemodel;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 本位币金额折算
 */
public interface IStandardAmtExchange {

    /**
     * 本位币金额折算为原币金额
     */
    BigDecimal exchangeToSourceAmt(BigDecimal standardAmt, DynamicObject sourceCurrency, Date bizdate);
}
