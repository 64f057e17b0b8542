/*
 * Checks the weight upgrade service against the cal database. clean removes the batch balance
 * update flag, empties the field map and three entry tables, and seeds field maps plus entries
 * whose weight is 0 or 7. Each test runs beforeExecuteSqlWithResult and reads the tables back
 * through strings, which joins each row's columns with colons.
 */
package kd.fi.cal.upgradeservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.UpgradeResult;

class CalWeightUpgradeServiceImplTest {
    private static final DBRoute CAL = DBRoute.of("cal");

    @BeforeEach
    void clean() {
        // With no row for this key the service runs; doesNothingWhenBatchBalanceUpdateIsOff adds
        // the row with 'false'.
        DB.update(CAL, "delete from t_cal_dbparam where fkey = ?", new Object[]{"balupdate_batch_flag"});
        for (String table : new String[]{"t_cal_calfieldmap", "t_cal_calcostrecordentry", "t_cal_incalentry",
                "t_cal_outcalentry"}) {
            DB.execute(CAL, "delete from " + table);
        }
        // fid 100 maps baseqty at seq 1 and material at seq 2, and fid 200 maps only baseqty at
        // seq 1. The fourth map also holds baseqty, but no weight map of it is expected.
        DB.executeBatch(CAL, "insert into t_cal_calfieldmap (fid, fentryid, fseq, fcalfield, fsourcefieldname, fsourcefield)"
                + " values (?, ?, ?, ?, ?, ?)", Arrays.asList(
                new Object[]{100L, 1L, 1, "baseqty", "qty", "billentry.baseqty"},
                new Object[]{100L, 2L, 2, "material", "mat", "billentry.material"},
                new Object[]{200L, 3L, 1, "baseqty", "qty2", "entry.qty"},
                new Object[]{950878686008183808L, 4L, 1, "baseqty", "qty3", "entry.qty"}));
        // Entry 1 has weight 0 and quantity 5; entry 2 has weight 7 and quantity 3.
        DB.executeBatch(CAL, "insert into t_cal_calcostrecordentry (fentryid, fbaseqty, fweight) values (?, ?, ?)",
                Arrays.asList(new Object[]{1L, 5, 0}, new Object[]{2L, 3, 7}));
        DB.execute(CAL, "insert into t_cal_incalentry (fentryid, fbaseqty, fweight) values (1, 2, 0)");
    }

    @Test
    void addsWeightMapsBesideBaseqtyMapsAndCopiesBaseqtyIntoZeroWeights() {
        UpgradeResult result = new CalWeightUpgradeServiceImpl().beforeExecuteSqlWithResult("1", "1", "cal", "x.sql");

        assertTrue(result.isSuccess());
        // Each weight map takes the next seq after its fid's highest (2 + 1 = 3 for fid 100, 1 + 1
        // = 2 for fid 200) and the source names of that fid's baseqty map.
        assertEquals(Arrays.asList("100:3:weight:qty:billentry.baseqty", "200:2:weight:qty2:entry.qty"), strings(
                "select fid, fseq, fcalfield, fsourcefieldname, fsourcefield from t_cal_calfieldmap where fcalfield = 'weight' order by fid"));
        // Entry 1's zero weight takes its quantity 5; entry 2's weight 7 stays, though its
        // quantity is 3.
        assertEquals(Arrays.asList("5", "7"), strings("select cast(fweight as int) from t_cal_calcostrecordentry order by fentryid"));
        assertEquals(Arrays.asList("2"), strings("select cast(fweight as int) from t_cal_incalentry"));
    }

    @Test
    void doesNothingWhenBatchBalanceUpdateIsOff() {
        DB.execute(CAL, "insert into t_cal_dbparam (fkey, fvalue) values ('balupdate_batch_flag', 'false')");

        new CalWeightUpgradeServiceImpl().beforeExecuteSqlWithResult("1", "1", "cal", "x.sql");

        assertEquals(Arrays.asList(), strings("select fid from t_cal_calfieldmap where fcalfield = 'weight'"));
        // The zero weight stays 0 when the flag is false.
        assertEquals(Arrays.asList("0", "7"), strings("select cast(fweight as int) from t_cal_calcostrecordentry order by fentryid"));
    }

    @Test
    void reportsFailureWhenASegmentOfTheFirstTableFails() throws Exception {
        // Adds entries 3 to 100002 (x + 2 for x from 1 to 100000), giving the table 100002 rows.
        DB.execute(CAL, "insert into t_cal_calcostrecordentry (fentryid, fbaseqty) select x + 2, 1 from system_range(1, 100000)");
        // A second connection to the H2 in-memory database named cal, whose uncommitted update
        // keeps entry 1 locked while the service runs.
        try (Connection other = DriverManager.getConnection("jdbc:h2:mem:cal", "sa", "")) {
            other.setAutoCommit(false);
            other.createStatement().execute("update t_cal_calcostrecordentry set fbaseqty = 9 where fentryid = 1");

            assertFalse(new CalWeightUpgradeServiceImpl().beforeExecuteSqlWithResult("1", "1", "cal", "x.sql").isSuccess());
            // Rolling back releases the lock and leaves entry 1 unchanged.
            other.rollback();
        }
    }

    private static List<String> strings(String sql) {
        return DB.query(CAL, sql, rs -> {
            List<String> rows = new ArrayList<>();
            while (rs.next()) {
                StringBuilder row = new StringBuilder(rs.getString(1));
                // JDBC columns count from 1; the first value starts the string and each later one
                // follows a colon.
                for (int i = 2; i <= rs.getMetaData().getColumnCount(); i++) {
                    row.append(':').append(rs.getString(i));
                }
                rows.add(row.toString());
            }
            return rows;
        });
    }
}
