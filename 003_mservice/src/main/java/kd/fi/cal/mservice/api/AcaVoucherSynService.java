package kd.fi.cal.mservice.api;

import java.util.List;
import java.util.Map;

/**
 * 实际成本记账凭证业务对接服务
 */
public interface AcaVoucherSynService {

    /**
     * @param operateType   "0" 凭证反写，"1" 凭证删除
     * @param costAccountId 成本账簿id
     * @param paramList     每行含 billNo、bizBillId、voucherNum、voucherId
     * @return 每行的处理结果：billNo、status、msg
     */
    List<Map<String, String>> voucherSynProcess(String operateType, Long costAccountId, List<Map<String, String>> paramList);
}
