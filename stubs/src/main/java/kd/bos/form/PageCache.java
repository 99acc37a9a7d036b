// Host stand-in: the page cache of one page, a map kept in the host's session.
package kd.bos.form;

import java.util.List;
import java.util.Map;

import host.Session;

public class PageCache implements IPageCache {
    private final String pageId;

    public PageCache(String pageId) {
        this.pageId = pageId;
    }

    private Map<String, String> map() {
        return Session.pageCache(pageId);
    }

    @Override
    public String get(String key) {
        return map().get(key);
    }

    @Override
    public void put(String key, String value) {
        map().put(key, value);
    }

    @Override
    public void remove(String key) {
        map().remove(key);
    }

    @Override
    public void batchRemove(List<String> keys) {
        keys.forEach(map()::remove);
    }

    @Override
    public String getBigObject(String key) {
        return map().get("big:" + key);
    }

    @Override
    public void putBigObject(String key, String value) {
        map().put("big:" + key, value);
    }

    @Override
    public void removeBigObject(String key) {
        map().remove("big:" + key);
    }

    @Override
    public String getPageId() {
        return pageId;
    }
}
