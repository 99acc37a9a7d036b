// Host stand-in: SessionManager, the current session's open pages.
package kd.bos.mvc;

import host.Forms;
import kd.bos.form.IFormView;

public class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    /** The open page with this id, or null. */
    public IFormView getViewNoPlugin(String pageId) {
        return pageId == null ? null : Forms.view(pageId);
    }
}
