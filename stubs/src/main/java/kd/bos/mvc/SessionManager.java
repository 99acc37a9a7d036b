// Host stand-in: SessionManager, the current session and the page caches of its open pages.
package kd.bos.mvc;

import kd.bos.form.IPageCache;
import kd.bos.form.PageCache;

public class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    public IPageCache getPageCache(String pageId) {
        return new PageCache(pageId);
    }
}
