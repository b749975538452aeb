package unnamed;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;

/**
 * <p>
 * Builds a jar archive in memory from named data entries
 * such as text, audio or other binary.
 * </p>
 * <p>
 * Note that caller needs to manage naming scheme of all components.
 * </p>
 *
 * @see JarInputStream
 */
public class JarBuilder {

    /**
     * Sized 10% above the recorder's largest buffer. A maximum of 10000 gives 11000, and the
     * output buffer gets double that, 22000.
     */
    private static final int bufferSize =
            (int) (AudioCaptureRecorder.getMaxBufferSize() * 1.1);
    private static final int largeBufferSize =
            bufferSize * 2;
    private static final String DATA_FOLDER = "data";
    private JarOutputStream jarOut = null;
    private ByteArrayOutputStream buffer = null;
    private boolean finished = false;
    /**
     * Entries are held here until finish. A repeated name replaces the earlier bytes, and write
     * order follows HashMap iteration, not insertion order.
     */
    private HashMap<String, byte[]> entries =
            new HashMap<String, byte[]>();

    public JarBuilder() {
        super();

        reset();
    }

    /**
     * Create builder holding the entries of an existing jar archive
     *
     * @param inputStream the archive to read
     */
    public JarBuilder(InputStream inputStream) {
        this();

        if (inputStream != null)
            importJar(inputStream);
    }

    /**
     * @param bytes bytes to be written to this entry
     * @param entry the entry to write
     * @return this builder
     */
    private JarBuilder writeEntry(byte[] bytes, JarEntry entry) {
        Log.d("RetinetJar", String.format("Jar entry: %s", entry.getName()));
        // An IOException is only logged, so that entry is dropped while the builder still returns
        // itself for chaining.
        entry.setMethod(JarEntry.DEFLATED);
        try {
            jarOut.putNextEntry(entry);
            jarOut.write(bytes);
            jarOut.closeEntry();
            jarOut.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } // try
        return this;
    }

    private String entryName(JarEntry je) {
        String prefix = String.format("%s/", DATA_FOLDER);
        // Strips the data/ prefix that addDataEntry adds, so importing and then exporting does not
        // double it: data/a.txt is stored as a.txt and written back as data/a.txt.
        String eName = je.getName().replace("\\", "/");
        if (eName.startsWith(prefix)) {
            eName = eName.substring(prefix.length());
        }
        return eName;
    }

    private JarBuilder addDataEntry(byte[] bytes, String jarEntryName) {
        JarEntry je = new JarEntry(String.format("%s/%s", DATA_FOLDER, jarEntryName));
        return writeEntry(bytes, je);
    }

    public <T extends InputStream> JarBuilder putStream(T stream, String jarEntryName) {
        return putEntry(StreamUtils.toByteArray(stream), jarEntryName);
    }

    /**
     * Add or replace previously known entry in the jar builder
     *
     * @param bytes the entry content
     * @param jarEntryName the entry name
     * @return this builder
     */
    public JarBuilder putEntry(byte[] bytes, String jarEntryName) {
        if ((jarEntryName != null && !jarEntryName.isEmpty())
                && bytes != null) {
            entries.put(jarEntryName, bytes);
        }
        return this;
    }

    public InputStream getEntryStream(String entryName) {
        if (StringUtils.isEmpty(entryName)) {
            return null;
        }
        byte[] bytes = entries.get(entryName);
        return bytes == null ? null : new ByteArrayInputStream(bytes);
    } // getEntryStream

    public void reset() {
        jarOut = null;
        buffer = null;
        finished = false;

        // The output buffer and stream are replaced and the next finish writes the entries again;
        // stored entries are kept.
        buffer = new ByteArrayOutputStream(largeBufferSize);
        try {
            jarOut = new JarOutputStream(buffer);
        } catch (IOException e) {
            e.printStackTrace();
        } // try
    }

    /** Returns true when the jar was written to jarFile. */
    public boolean saveToFile(File jarFile) {
        byte[] bytes = new byte[largeBufferSize];
        int pos = 0;
        boolean saved = false;
        // finish writes the entries and the archive directory before the bytes are copied out.
        finish();
        if (jarFile != null) {
            try {
                // Any existing file is removed before writing.
                if (jarFile.exists()) {
                    jarFile.delete();
                }
                FileOutputStream output = new FileOutputStream(jarFile);
                try {
                    ByteArrayInputStream reader = new ByteArrayInputStream(buffer.toByteArray(), pos, buffer.size());
                    while ((pos = reader.read(bytes)) != -1) {
                        output.write(bytes, 0, pos);
                    } // while
                } finally {
                    output.close();
                }
                saved = true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } // try
        } // if
        return saved;
    } // saveToFile

    public boolean importJar(InputStream jarInput) {
        return importJar(jarInput, null);
    }

    public boolean importJar(InputStream jarInput, String[] omittedEntries) {
        boolean status = false;
        JarInputStream input = null;
        if (jarInput != null) {
            try {
                input = new JarInputStream(jarInput);
                JarEntry jarEntry = null;
                String entryName;
                while ((jarEntry = input.getNextJarEntry()) != null) {
                    entryName = entryName(jarEntry);
                    // Omitted names are compared after the data/ prefix is stripped.
                    if (omittedEntries != null
                            && Arrays.asList(omittedEntries).contains(entryName)) {
                        continue;
                    }
                    // The jar stream yields only the current entry's data, so each entry is read
                    // separately.
                    putStream(input, entryName);
                }
                status = true;
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    IoUtils.closeAll(false, input);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return status;
    } // importJar

    public ByteArrayOutputStream finish() {
        // Entries are written only once. Later calls return the same buffer, and entries put after
        // that point reach it only after reset.
        if (finished) {
            return buffer;
        }
        ByteArrayOutputStream result = null;
        // With no entries, nothing is written, finished stays false, and null is returned.
        if (entries.size() > 0) {
            try {
                for (Map.Entry<String, byte[]> t : entries.entrySet()) {
                    addDataEntry(t.getValue(), t.getKey());
                }
                jarOut.finish();
                finished = true;
            } catch (IOException e) {
                e.printStackTrace();
            } // try
            result = buffer;
        } // if
        return result;
    } // finish

    public ByteArrayInputStream toInputStream() {
        // A copy of the bytes written so far; it is a complete archive only after finish.
        return new ByteArrayInputStream(buffer.toByteArray());
    }
}
