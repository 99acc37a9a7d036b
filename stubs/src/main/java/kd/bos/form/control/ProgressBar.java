// Host stand-in: ProgressBar, a progress bar the client polls while it runs; each poll asks the
// progress listeners for the percent.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import host.Recorder;
import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {
    private final List<ProgresssListener> progressListeners = new ArrayList<>();

    public void addProgressListener(ProgresssListener listener) {
        progressListeners.add(listener);
    }

    public List<ProgresssListener> getProgressListeners() {
        return progressListeners;
    }

    public void start() {
        Recorder.add("progress " + getKey() + " started");
    }

    public void stop() {
        Recorder.add("progress " + getKey() + " stopped");
    }
}
