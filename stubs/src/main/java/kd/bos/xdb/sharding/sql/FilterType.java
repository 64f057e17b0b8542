// Stand-in for the platform class kd.bos.xdb.sharding.sql.FilterType: comparison kinds of a sharding hint.
package kd.bos.xdb.sharding.sql;

public enum FilterType {
    eq, gt, ge, le, in_range
}
