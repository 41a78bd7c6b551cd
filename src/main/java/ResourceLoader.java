/*
 * Loads raw bytes, images and text from one resource folder on the classpath by joining the folder
 * prefix to an entry name. readImage and readText build on readBytes, and indexOf only tests
 * whether the entry exists. An absent entry gives null or -1 rather than an exception.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Reads the entries of one resource pack. A pack is a folder of plain files on the classpath named
 * after the pack, so new ResourceLoader("/ma.pak").readBytes("/g.arm") reads the classpath
 * resource "/ma.pak/g.arm". Every read returns null when the entry is absent, so callers can fall
 * back to the other pack.
 */
public class ResourceLoader {
    private String pack;

    public ResourceLoader(String pack) {
        this.pack = pack;
    }

    /**
     * The whole entry as bytes, or null when the pack has no such entry or it cannot be read.
     */
    public byte[] readBytes(String name) {
        // The name is appended as given, so it must start with the separator itself, as in
        // "/g.arm".
        InputStream in = getClass().getResourceAsStream(pack + name);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            // read returns -1 at the end of the stream; the loop also stops on a read of 0.
            while ((n = in.read(buffer, 0, buffer.length)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Decodes the entry as an image (PNG data, whatever the extension: ".i" or ".png"). Returns
     * null when it is absent.
     */
    public Image readImage(String name) {
        byte[] data = readBytes(name);
        if (data == null) {
            return null;
        }
        // Bytes that do not decode as an image make createImage throw an IllegalArgumentException
        // to the caller.
        return Image.createImage(data, 0, data.length);
    }

    /**
     * The entry decoded as UTF-8 text, or null when it is absent.
     */
    public String readText(String name) {
        byte[] data = readBytes(name);
        if (data == null) {
            return null;
        }
        try {
            return new String(data, "UTF-8");
        } catch (Exception e) {
            // Falls back to the platform's default encoding when UTF-8 is not supported.
            return new String(data);
        }
    }

    /**
     * 0 when the pack holds the entry, -1 when it does not.
     */
    public int indexOf(String name) {
        // Opens the stream only to learn whether the entry exists, then closes it at once; a
        // failing close does not change the answer.
        InputStream in = getClass().getResourceAsStream(pack + name);
        if (in == null) {
            return -1;
        }
        try {
            in.close();
        } catch (Exception e) {
        }
        return 0;
    }
}
