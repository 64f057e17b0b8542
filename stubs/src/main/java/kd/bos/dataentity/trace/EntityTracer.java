// Stand-in for the platform class kd.bos.dataentity.trace.EntityTracer: opens trace spans, which record nothing here.
package kd.bos.dataentity.trace;

public class EntityTracer {
    public static EntityTraceSpan create(String type, String name) {
        return new EntityTraceSpan();
    }
}
