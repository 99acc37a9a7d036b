// Host stand-in: SessionManager, the current session: the page cache of any open page by its id.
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
