/*
 * Runs new fee-share records through CalFeeShareStrategy once it has guarded against concurrent
 * runs. The entry point that takes objects gets a lock from SyncLockHelper and fails with its
 * error list. The entry point that takes ids reads a database parameter to pick one of two paths.
 * One path is a transaction that first touches the records' rows in ascending id order. The other
 * is a Redis batch lock on non-main entry ids, retried up to eight times. Both id paths load
 * records by the cal_feeshare_newrecord metadata and process them in batches sized by another
 * parameter.
 */
package kd.fi.cal.mservice;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.cal.business.calculate.in.CalFeeShareStrategy;
import kd.fi.cal.business.process.ErrorMsg;
import kd.fi.cal.business.service.SyncLockHelper;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.enums.ActionEnum;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.WriteLogHelper;
import kd.fi.cal.common.lock.RedisBatchLock;
import kd.fi.cal.common.util.CommonUtils;
import kd.fi.cal.mservice.api.CalNewFeeShareService;

/**
 * @Description: 新费用分摊Service实现
 */
public class CalNewFeeShareServiceImpl implements CalNewFeeShareService {
    private static Log log = LogFactory.getLog(CalNewFeeShareServiceImpl.class);
    /**
     * Passed to RedisBatchLock as both its first and third argument.
     */
    private static final String REDIS_KEY = "cal_new_feeshare";

    /**
     * Locks the given records as a new fee-share action, then runs one strategy over the whole
     * list.
     */
    @Override
    @SuppressWarnings("all")
    public void execute(List<DynamicObject> feeShareRecords) {
        // Null or empty input returns without locking or processing.
        if (feeShareRecords == null || feeShareRecords.size() == 0) {
            return;
        }
        // The helper is closed on exit, including when the strategy throws.
        try (SyncLockHelper syncLockHelper = new SyncLockHelper(ActionEnum.FEESHARE_NEW.getValue(), feeShareRecords.toArray(new DynamicObject[0]))) {
            List<ErrorMsg> mutErrors = syncLockHelper.lock();
            // Any lock conflict aborts before any record is processed.
            if (!mutErrors.isEmpty()) {
                throw new KDBizException(mutErrors.toString());
            }
            CalFeeShareStrategy calFeeShareStrategy = new CalFeeShareStrategy(feeShareRecords);
            calFeeShareStrategy.execute();
        }
    }

    @Override
    @SuppressWarnings("all")
    public void execute4Ids(Set<Long> feeShareRecordIds) {

        if (feeShareRecordIds == null || feeShareRecordIds.size() == 0) {
            return;
        }
        if (CalDbParamServiceHelper.getBoolean(CalDbParamConstant.NEW_FEESHARE_USE_DBLOCK)) {
            // 获取和取消锁都交由框架完成，并且可以回滚
            try (TXHandle tx = TX.required()) {
                excuteFeeShareUseDBLock(feeShareRecordIds);
            }
        }
        else {
            excuteFeeShareUseRedisLock(feeShareRecordIds);
        }
    }

    /**
     * Runs inside the transaction opened by execute4Ids, so the row locks taken by the update
     * below last for the whole run.
     */
    @SuppressWarnings("all")
    private void excuteFeeShareUseDBLock(Set<Long> feeShareRecordIds) {
        // 更新ID更新锁顺序，降低死锁概率
        updateFeeShareRecordId(feeShareRecordIds);
        // Lists.partition rejects a batch size below one with IllegalArgumentException.
        int feesahre_batchsize = CalDbParamServiceHelper.getInteger(CalDbParamConstant.NEW_FEESHARE_BATCHSIZE);
        // 单据头元数据
        MainEntityType feeRecordEntityType = MetadataServiceHelper.getDataEntityType("cal_feeshare_newrecord");
        // 分批处理
        Lists.partition(Arrays.asList(feeShareRecordIds.toArray(new Long[0])), feesahre_batchsize)
                .forEach(ids -> {
                    // Each batch is loaded on its own, for example 1200 ids with size 500 give
                    // loads of 500, 500 and 200.
                    DynamicObject[] records = BusinessDataServiceHelper.load(ids.toArray(), feeRecordEntityType);
                    CalFeeShareStrategy calFeeShareStrategy = new CalFeeShareStrategy(Arrays.asList(records));
                    calFeeShareStrategy.execute();
                });
    }

    /**
     * 更新ID为了更新锁顺序，降低死锁概率
     *
     * @param feeShareRecordIds：新费用分摊ID：
     */
    private void updateFeeShareRecordId(Set<Long> feeShareRecordIds) {
        // Arrays.asList over a fresh array gives a fixed-size list that sort can still reorder.
        List<Long> ids = Arrays.asList(feeShareRecordIds.toArray(new Long[0]));
        // 排序
        ids.sort(Comparator.naturalOrder());
        // Each id becomes a one-parameter row for the update below, which changes no values but
        // takes each record's row lock in ascending id order, 500 rows per batch.
        List<Object[]> params = new ArrayList<>(4);
        for (Long id : ids) {
            params.add(new Object[]{id});
        }
        // 分批更新
        Lists.partition(params, 500)
                .forEach(subParams -> DB.executeBatch(CommonUtils.getCalDBRouteKey(),
                        "update t_cal_feerecord set fid = fid where fid = ?", subParams));
    }

    /**
     * Unlike the database path, every record is loaded up front, before any lock is taken.
     */
    @SuppressWarnings("all")
    private void excuteFeeShareUseRedisLock(Set<Long> feeShareRecordIds) {
        int expire_time = CalDbParamServiceHelper.getInteger(CalDbParamConstant.NEW_FEESHARE_REDISLOCK_EXPIRETIME);
        int feesahre_batchsize = CalDbParamServiceHelper.getInteger(CalDbParamConstant.NEW_FEESHARE_BATCHSIZE);

        // With 1200 records and batch size 500 this logs 1200/500=3批.
        log.info("新费用分摊共" + feeShareRecordIds.size() + "/" + feesahre_batchsize + "=" + (feeShareRecordIds.size() / feesahre_batchsize + 1) + "批");
        // Closing the lock on exit covers the locks held after a successful attempt.
        try (RedisBatchLock batchLock = new RedisBatchLock(REDIS_KEY, expire_time, REDIS_KEY)) {
            DynamicObject[] records = BusinessDataServiceHelper.load(feeShareRecordIds.toArray(), MetadataServiceHelper.getDataEntityType("cal_feeshare_newrecord"));
            // Only billentryid values of entry rows whose ismianbill flag is false become keys.
            Set<String> costRecordEIds = new HashSet<>(16);
            for (DynamicObject record : records) {
                DynamicObjectCollection entry = record.getDynamicObjectCollection("entry");
                for (DynamicObject entryRow : entry) {
                    boolean isMainBill = entryRow.getBoolean("ismianbill");
                    // 原始单主单数据不加锁
                    if (!isMainBill) {
                        costRecordEIds.add(entryRow.getString("billentryid"));
                    }
                }
            }
            Map<Object, String> lockFailIdMsgMap = new HashMap<>(4);
            // 最多尝试加锁8次
            for (int i = 1; i <= 8; i++) {
                lockFailIdMsgMap.clear();
                // Keys are entry ids, so a key shared by several records is locked once. A fresh copy each
                // time, because lock() drops the keys that it failed to lock from its set.
                batchLock.setLockKeys(new HashSet<>(costRecordEIds));
                batchLock.lock();
                lockFailIdMsgMap = batchLock.getLockFailIdMsgMap();
                // On success the loop ends with the locks still held, and processing runs under
                // them.
                if (lockFailIdMsgMap.isEmpty()) {
                    break;
                }
                // Attempts 1 to 7 wait 5, 10, … 35 seconds before retrying, up to 140 seconds in
                // all; attempt 8 does not wait.
                if (i <= 7) {
                    try {
                        Thread.sleep(i * 5000);
                    } catch (InterruptedException interruptedException) {
                        WriteLogHelper.writeErrorLog(log, "CalNewFeeShareServiceImpl-execute4Ids", interruptedException);
                        // Restores the interrupt flag, releases partial locks and stops retrying,
                        // so the map stays non-empty and the call throws.
                        Thread.currentThread().interrupt();
                        batchLock.unlock();
                        break;
                    }
                }
                // 本次获取锁失败，释放本次成功的锁
                batchLock.unlock();
            }
            // A non-empty map here means all eight attempts failed or a wait was interrupted, and
            // nothing is processed.
            if (lockFailIdMsgMap == null || lockFailIdMsgMap.isEmpty()) {
                // Batches here are slices of the already loaded array, not fresh loads.
                Lists.partition(Arrays.asList(records), feesahre_batchsize)
                        .forEach(list -> {
                            CalFeeShareStrategy calFeeShareStrategy = new CalFeeShareStrategy(list);
                            calFeeShareStrategy.execute();
                        });
            } else {
                // Tells the user that fee sharing is already running and to retry later.
                String erroMsg = ResManager.loadKDString("正在执行费用分摊，请稍候。", "CalNewFeeShareServiceImpl_0", "fi-cal-mservice", new Object[0]);
                throw new KDBizException(erroMsg);
            }
        }
    }

}
