// Stand-in for the platform class kd.bos.algox.AlgoX: opens job sessions for DataSetX pipelines.
package kd.bos.algox;

public final class AlgoX {
    private AlgoX() {
    }

    public static JobSession createSession(String name) {
        return new JobSession();
    }
}
