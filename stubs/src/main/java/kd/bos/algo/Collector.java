// Stand-in for the platform class kd.bos.algo.Collector: receives the rows a ReduceGroupFunctionWithCollector emits.
package kd.bos.algo;

public interface Collector {
    void collect(Object[] values);
}
