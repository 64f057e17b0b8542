// Stand-in for the platform class kd.bos.algo.AlgoContext: a scope for data sets; data sets here hold no resources, so closing does nothing.
package kd.bos.algo;

public class AlgoContext implements AutoCloseable {
    AlgoContext() {
    }

    @Override
    public void close() {
    }
}
