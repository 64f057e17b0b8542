// Stand-in for the platform class kd.bos.service.upgrade.UpgradeResult: the outcome of an upgrade service step.
package kd.bos.service.upgrade;

public class UpgradeResult {

    private boolean success;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
