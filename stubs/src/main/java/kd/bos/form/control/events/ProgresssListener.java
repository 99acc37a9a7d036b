// Host stand-in: ProgresssListener, asked for the progress each time the client polls a progress bar.
package kd.bos.form.control.events;

public interface ProgresssListener {
    void onProgress(ProgressEvent event);
}
