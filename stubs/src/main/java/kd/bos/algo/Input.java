// Stand-in for the platform class kd.bos.algo.Input: a source of rows for Algo.createDataSet and JobSession.fromInput.
package kd.bos.algo;

public interface Input {
    /** Reads the input's rows (stand-in: how Algo and JobSession take data from an input). */
    DataSet read();
}
