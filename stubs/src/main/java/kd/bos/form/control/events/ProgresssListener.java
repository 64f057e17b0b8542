// Stand-in for the platform class kd.bos.form.control.events.ProgresssListener: told on each poll of a progress bar.
package kd.bos.form.control.events;

public interface ProgresssListener {
    void onProgress(ProgressEvent evt);
}
