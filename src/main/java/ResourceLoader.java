import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Reads the entries of one resource pack. A pack is a folder of plain files on the classpath named
 * after the pack, so new ResourceLoader("/ma.pak").readBytes("/g.arm") reads the classpath
 * resource "/ma.pak/g.arm". Every read returns null when the entry is absent, so callers can fall
 * back to the other pack.
 */
public class ResourceLoader {
    private String pack;
    // Names of the entries found so far; indexOf hands out their positions as entry indexes.
    private Vector foundNames = new Vector();

    public ResourceLoader(String pack) {
        // A missing or "/" pack name reads from the classpath root. A trailing '/' is dropped so
        // the joined path never holds "//".
        if (pack == null) {
            pack = "";
        }
        pack = pack.trim();
        while (pack.endsWith("/")) {
            pack = pack.substring(0, pack.length() - 1);
        }
        if (pack.length() > 0 && pack.charAt(0) != '/') {
            pack = "/" + pack;
        }
        this.pack = pack;
    }

    /**
     * Classpath path of an entry: pack name + entry name. Example: "/ma.pak" and "/g.arm" give
     * "/ma.pak/g.arm"; an entry given without a leading '/' gets one.
     */
    private String pathOf(String name) {
        if (name.length() == 0 || name.charAt(0) != '/') {
            name = "/" + name;
        }
        return pack + name;
    }

    private InputStream open(String name) {
        // An empty name or one ending in '/' names a folder, not an entry.
        if (name == null || name.trim().length() == 0 || name.endsWith("/")) {
            return null;
        }
        try {
            return getClass().getResourceAsStream(pathOf(name));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The whole entry as bytes, or null when the pack has no such entry or it cannot be read.
     */
    public byte[] readBytes(String name) {
        InputStream in = open(name);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer, 0, buffer.length)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Decodes the entry as an image (PNG data, whatever the extension: ".i" or ".png"). Returns
     * null when it is absent or not an image.
     */
    public Image readImage(String name) {
        InputStream in = open(name);
        if (in == null) {
            return null;
        }
        try {
            return Image.createImage(in);
        } catch (Exception e) {
            return null;
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * The entry decoded as UTF-8 text, or null when it is absent. A leading byte-order mark is
     * dropped, since scripts act on their first character.
     */
    public String readText(String name) {
        byte[] data = readBytes(name);
        if (data == null) {
            return null;
        }
        String text;
        try {
            text = new String(data, "UTF-8");
        } catch (Exception e) {
            text = new String(data);
        }
        if (text.length() > 0 && text.charAt(0) == '\uFEFF') {
            text = text.substring(1);
        }
        return text;
    }

    /**
     * Index of the entry in this pack (0 or more) when it exists, -1 when it does not. The index
     * is the order in which entries were first found, and stays the same for a given name.
     */
    public int indexOf(String name) {
        if (name == null) {
            return -1;
        }
        int known = foundNames.indexOf(name);
        if (known >= 0) {
            return known;
        }
        InputStream in = open(name);
        if (in == null) {
            return -1;
        }
        try {
            in.close();
        } catch (IOException e) {
        }
        foundNames.addElement(name);
        return foundNames.size() - 1;
    }
}
