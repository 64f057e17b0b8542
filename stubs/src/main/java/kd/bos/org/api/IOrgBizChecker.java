// Stand-in for the platform class kd.bos.org.api.IOrgBizChecker: asks an application whether an org still has business data.
package kd.bos.org.api;

public interface IOrgBizChecker {

    String checkBizClear(long orgId);
}
