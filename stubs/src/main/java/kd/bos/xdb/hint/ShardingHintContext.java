// Stand-in for the platform class kd.bos.xdb.hint.ShardingHintContext: the stand-in database is not sharded, so a
// hint has no effect.
package kd.bos.xdb.hint;

import kd.bos.xdb.sharding.sql.FilterType;

public class ShardingHintContext implements AutoCloseable {

    private ShardingHintContext() {
    }

    public static ShardingHintContext create(String table, ShardingHintCondition... conditions) {
        return new ShardingHintContext();
    }

    public void set() {
    }

    @Override
    public void close() {
    }

    public static class ShardingHintCondition {

        public ShardingHintCondition(String field, FilterType filterType, Object value) {
        }
    }
}
