// Host stand-in: TempFileCache, files kept by URL for download and upload; a saved file is recorded
// line by line, as the download a user would get.
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import host.Host;
import host.Recorder;

public class TempFileCache {
    private static final Map<String, byte[]> FILES = new LinkedHashMap<>();

    static {
        Host.onReset(FILES::clear);
    }

    public String saveAsUrl(String name, InputStream in, int timeout) {
        String url = put(name, read(in));
        Recorder.add("file " + name + ":");
        for (String line : new String(FILES.get(url), StandardCharsets.UTF_8).split("\r?\n")) {
            Recorder.add("  " + line);
        }
        return url;
    }

    /** The file's content; an unknown URL gives an empty stream. */
    public InputStream getInputStream(String url) {
        byte[] bytes = FILES.get(url);
        return new ByteArrayInputStream(bytes == null ? new byte[0] : bytes);
    }

    /** Keeps a file (saved, or uploaded by the user) and returns its URL. */
    public static String put(String name, byte[] bytes) {
        String url = "tempfile/" + (FILES.size() + 1) + "/" + name;
        FILES.put(url, bytes);
        return url;
    }

    private static byte[] read(InputStream in) {
        try {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
