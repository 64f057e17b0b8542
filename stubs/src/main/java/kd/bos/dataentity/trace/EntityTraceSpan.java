// Stand-in for the platform class kd.bos.dataentity.trace.EntityTraceSpan: a trace span; nothing is recorded.
package kd.bos.dataentity.trace;

public class EntityTraceSpan implements AutoCloseable {
    @Override
    public void close() {
    }
}
