package kd.fi.cal.common.constant;

/**
 * 核算数据库参数的键，即表 t_cal_dbparam 的 fkey，由 CalDbParamServiceHelper 读取
 */
public class CalDbParamConstant {

    //调试模式，开启后记录调试日志
    public static final String CAL_DEBUG_MODEL = "cal_debug_model";

    //加锁时检查持锁实例是否存活
    public static final String REDIS_CHECK_ALIVE = "redis_check_alive";

    //物料分批查询的批次大小
    public static final String MATERIAL_BATCH_SIZE = "material_batch_size";

    //期初成本价缓存时间（秒）
    public static final String COSTPRICE_CACHE_TIMEOUT = "costprice_cache_timeout";

    //余额数据压缩
    public static final String CAL_BAL_DATA_COMPRESSION = "cal_bal_data_compression";

    //新费用分摊使用数据库锁
    public static final String NEW_FEESHARE_USE_DBLOCK = "new_feeshare_use_dblock";

    //新费用分摊批次大小
    public static final String NEW_FEESHARE_BATCHSIZE = "new_feeshare_batchsize";

    //新费用分摊锁过期时间（分钟）
    public static final String NEW_FEESHARE_REDISLOCK_EXPIRETIME = "new_feeshare_redislock_expiretime";

    //核算消息队列拆分
    public static final String PROCESS_MQ_SPLIT = "process_mq_split";

    //核算消息队列拆分字段
    public static final String PROCESS_MQ_SPLIT_FIELD = "process_mq_split_field";

    //销售核销单独拆分消息队列
    public static final String PROCESS_MQ_SPLIT_SALWF = "process_mq_split_salwf";

    //一键反写费用分摊
    public static final String BACKWRITEOFFSHARE = "backwriteoffshare";

    //矩阵核算写出库核算明细报表
    public static final String MATRIX_WRITE_DTLRPT = "matrix_write_dtlrpt";

    //自动同步升级删除提交单据的执行次数
    public static final String SYNC_AUTO_UPGRADEDELETESUBMITBILL_TIMES = "sync_auto_upgradedeletesubmitbill_times";

    //取价方案显示子要素
    public static final String COST_SHCEME_SHOW_SUBLEMENT = "cost_shceme_show_sublement";

    //取价方案显示成本价
    public static final String COST_SHCEME_SHOW_COSTPRICE = "cost_shceme_show_costprice";

    //使用新的期间余额表 cal_bal
    public static final String NEW_PERIOD_BAL = "new_period_bal";

    //存货类别缓存时间（秒）
    public static final String STOCKTYPE_CACHE_TIMEOUT = "stocktype_cache_timeout";
}
