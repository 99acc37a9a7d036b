// Host stand-in: Label, a text shown on a form.
package kd.bos.form.control;

import host.Recorder;

public class Label extends Control {

    public void setText(String text) {
        Recorder.add("text " + getKey() + " = " + text);
    }
}
