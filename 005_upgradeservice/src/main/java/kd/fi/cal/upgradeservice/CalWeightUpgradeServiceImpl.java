/*
 * Before the upgrade SQL runs, this adds one 'weight' field mapping for every mapping of
 * 'baseqty', then copies base quantity into zero weights in three entry tables. It checks the
 * balance-update batch flag first and returns at once if the flag is false. Mapping rows are added
 * only when no 'weight' mapping exists yet. Large tables are updated in fentryid ranges, and
 * overall success reflects only those ranged updates.
 */
package kd.fi.cal.upgradeservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.cal.common.helper.IDGenerator;

/**
 * 升级将基本单位数量拷贝到权重字段中去，并补充权重字段映射
 */
public class CalWeightUpgradeServiceImpl extends BaseCalCostrecordUpgradeServiceImpl{

    /**
     * 查询出需要新增的权重字段
     */
    public static final String CALFIELDMAP_SELECT = "select fid, fsourcefieldname, fsourcefield from t_cal_calfieldmap where fcalfield  =  'baseqty' and fid <> 950878686008183808";
    /**
     * Any row returned here means weight mappings were already added, so a rerun must not add them
     * again.
     */
    public static final String CALFIELDMAP_EXIST_SELECT = "select fid from t_cal_calfieldmap where fcalfield  =  'weight'";

    /**
     * 按fid统计已有的序号数量
     */
    public static final String CALFIELDMAP_SELECTGROUP = "select FID,COUNT(1) SEQ from t_cal_calfieldmap GROUP BY FID";

    /**
     * The FWEIGHT = 0 filter keeps weights that are already nonzero, so running this twice changes
     * nothing.
     */
    private String singleUpdateSql = "UPDATE %s tccs SET FWEIGHT = FBASEQTY WHERE FWEIGHT = 0";

    /**
     * Binds an inclusive lower and exclusive upper fentryid bound, so each batch updates one slice
     * of the table.
     */
    private String splitUpdateSql = "UPDATE %s tccs SET FWEIGHT = FBASEQTY WHERE tccs.fentryid >= ? AND tccs.fentryid < ? AND  FWEIGHT = 0";

    /**
     * 要更新的表
     */
    private String[] tables = {"t_cal_calcostrecordentry",
            "t_cal_incalentry",
            "t_cal_outcalentry"};

    private static final String INSERT_SQL = "INSERT INTO t_cal_calfieldmap("
        + "fid, fentryid, fseq, fcalfieldname, fcalfield, "
        + "fsourcefieldname, fsourcefield, fisextendfield)"
        + "VALUES(?, ?, ?, ?, ?, ?, ?, ?)";

    /**
     * Reads the flag that controls whether the upgrade runs at all.
     */
    private static String BAL_UPDATE_BATCH_FLAG = "select top 1 fvalue from t_cal_dbparam where fkey = 'balupdate_batch_flag'";


    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey,
        String sqlFileName) {
        try(TXHandle tx = TX.requiresNew()){
            result = new UpgradeResult();
            route = new DBRoute("cal");
            servicename = CalWeightUpgradeServiceImpl.class.getName();
            // Defaults to true, so a missing parameter row or a null value still lets the upgrade
            // run.
            boolean updatebatchflag = true;

            DataSet batchFlagDataSet = DB.queryDataSet(CostPriceSourceSpecificationUpgradeService.class.getName(), route,
                BAL_UPDATE_BATCH_FLAG);
            try {
                for (Row batchFlagRow : batchFlagDataSet) {
                    Boolean batchFlagValue = batchFlagRow.getBoolean("fvalue");
                    // A single row holding false is enough to disable the run.
                    if ((batchFlagValue != null) && (!batchFlagValue.booleanValue())) {
                        updatebatchflag = false;
                    }
                }
            } finally {
                if (batchFlagDataSet != null) {
                    batchFlagDataSet.close();
                }
            }
            if (!updatebatchflag) { //批量更新标识为否时不执行此代码
                return result;
            }
            DataSet existDS = DB.queryDataSet(this.getClass().getName(), route, CALFIELDMAP_EXIST_SELECT);
            boolean existEmpty;
            try {
                // Only emptiness matters, so the dataset is closed right after the check.
                existEmpty = existDS.isEmpty();
            } finally {
                existDS.close();
            }
            if (existEmpty) {  //不存在权重字段映射时才新增
                // Maps each mapping fid to its current row count, which becomes the seq of the new
                // row.
                Map<Long, Integer> seqMap = new HashMap<>(16);
                DataSet groupDs = DB.queryDataSet(this.getClass().getName(), route, CALFIELDMAP_SELECTGROUP);
                //组织fid的序号数据
                try {
                    for (Row row : groupDs) {
                        Long fid = row.getLong("fid");
                        Integer seq = row.getInteger("seq");
                        seqMap.put(fid, seq);
                    }
                } finally {
                    groupDs.close();
                }

                IDGenerator idGenerator = new IDGenerator("t_cal_calfieldmap");
                DataSet dataSet = DB.queryDataSet(this.getClass().getName(), route, CALFIELDMAP_SELECT);

                List<Object[]> insertParams = new ArrayList<>(16);
                for (Row row : dataSet) {
                    Long fid = row.getLong("fid");
                    String fsourcefieldname = row.getString("fsourcefieldname");
                    String fsourcefield = row.getString("fsourcefield");
                    // With 3 existing rows for a fid, seq becomes 4; an fid absent from the count
                    // map gets 0.
                    Integer seq = seqMap.get(fid);
                    if (seq == null) {
                        seq = 0;
                    } else {
                        seq = seq + 1;
                    }
                    // The display name is loaded from the resource bundle for the current locale,
                    // falling back to the given default text.
                    String name = ResManager.loadKDString("单据体.权重", "CalWeightUpgradeServiceImpl_0",
                        "fi-cal-upgradeservice",
                        new Object[0]);
                    // Each new row copies the source field of its 'baseqty' counterpart under the
                    // same fid, with a fresh entry id and the flag "0".
                    insertParams.add(
                        new Object[]{fid, idGenerator.getId(), seq, name, "weight", fsourcefieldname,
                            fsourcefield, "0"});
                }
                dataSet.close();

                // Skips the batch call when no 'baseqty' mappings were found.
                if (!insertParams.isEmpty()) {
                    DB.executeBatch(route, INSERT_SQL, insertParams);
                }
            }

            Map<Integer, Object[]> params;
            String sql;
            boolean execResult = true;

            for (String table : tables){
                params = getExecSqlParams(table, "fentryid");
                // A null or empty map means the table needs no update and is skipped.
                if (params == null || params.isEmpty()){
                    continue;
                }
                // A single parameter set means one update statement covers the whole table without
                // ranges.
                if (params.size() == 1){
                    sql = String.format(singleUpdateSql, table);
                    this.excuteSingleSql(sql);
                }else {
                    sql = String.format(splitUpdateSql, table);
                    // The &= keeps the result false once any ranged update reports failure; single
                    // updates don't affect it.
                    execResult &= executeSplitSql(sql, params);
                }
            }
            result.setSuccess(execResult);
        }
        return result;
    }

    /**
     * Runs one unbounded update on the cal route; a failure is thrown to the caller instead of
     * being returned.
     */
    private void excuteSingleSql(String sql){
        DB.execute(route, sql);
    }
}
