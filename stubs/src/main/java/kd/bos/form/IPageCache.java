// Host stand-in: IPageCache, a page's cache of text values and big objects.
package kd.bos.form;

import java.util.List;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void remove(String key);

    void batchRemove(List<String> keys);

    String getBigObject(String key);

    void putBigObject(String key, String value);

    void removeBigObject(String key);

    String getPageId();
}
