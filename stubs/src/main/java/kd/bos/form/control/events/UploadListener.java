// Host stand-in: UploadListener, told of files a user uploaded through a control.
package kd.bos.form.control.events;

public interface UploadListener {
    default void upload(UploadEvent evt) {
    }
}
