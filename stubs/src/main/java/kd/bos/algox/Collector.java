// Stand-in for the platform class kd.bos.algox.Collector: receives the rows that a DataSetX function emits.
package kd.bos.algox;

public interface Collector {
    void collect(RowX row);
}
