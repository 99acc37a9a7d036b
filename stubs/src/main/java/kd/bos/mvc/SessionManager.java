// Host stand-in: SessionManager, the current session's open pages and the page cache of any open
// page by its id.
package kd.bos.mvc;

import host.Forms;
import kd.bos.form.IFormView;

import kd.bos.form.IPageCache;
import kd.bos.form.PageCache;

public class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    /** The open page with this id, or null. */
    public IFormView getViewNoPlugin(String pageId) {
        return pageId == null ? null : Forms.view(pageId);
    }

    public IPageCache getPageCache(String pageId) {
        return new PageCache(pageId);
    }
}
