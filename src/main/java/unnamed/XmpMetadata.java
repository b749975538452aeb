/*
 * Each getter and setter first calls hasStandardXmp or hasExtensionXmp, which parse the file at
 * most once. It then calls an ensure method, which builds the packet at most once from whatever
 * text was found. close writes only packets whose isModified flag is set. The writing goes through
 * a sibling file ending in "~", which replaceFile copies over the original, keeping a "~~" backup
 * until the copy is confirmed.
 */
package unnamed;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Lazily reads the standard and extended XMP of one JPEG file, edits them through two XmpPackets,
 * and rewrites the file in close. The standard packet points to the extension through the
 * HasExtendedXMP digest.
 */
public class XmpMetadata{
    private File file;
    private XmpSource source;
    private ExtendedJpegXmpReader parser = null;
    private JpegXmpWriter rewriter = null;
    private Map<String, Object> properties = null;
    private String standardXmp = null;
    /**
     * A parse attempt sets these flags even when it fails, so a missing or unreadable packet is
     * cached as absent and not read again.
     */
    private boolean standardParsed = false;
    private String extensionXmp = null;
    private boolean extensionParsed = false;
    private XmpPacket standardPacket = null;
    private boolean standardCreated = false;
    private XmpPacket extensionPacket = null;
    private boolean extensionCreated = false;
    /**
     * Holds 16 MD5 bytes. They are read from the standard packet's HasExtendedXMP value by
     * readExtendedDigest, or computed from the serialized extension in close.
     */
    private byte[] extendedDigest = null;

    /**
     * No I/O happens here; the file is first read when a getter, setter or close needs it.
     */
    public XmpMetadata(File imgFile){

        file = imgFile;
        source = new FileXmpSource(file);

    }

    /**
     * The whole stream is read into memory and stored as one binary property. With a null packet
     * the value is dropped and only logged.
     */
    private XmpMetadata addStreamValue(XmpPacket xmp, String name, InputStream stream) throws XmpException
    {
        if (xmp != null)
        {
            byte[] streamBytes = StreamUtils.readBytes(stream);
            xmp.setBinaryProperty(name, streamBytes);
        }
        else
        {
            String outString = String.format("Invalid XMP object when attempting to add stream value for tag %s. Ignored.", name);
            Log.e("RetinetXmpMetadata", outString);
        }
        return this;
    }

    private XmpMetadata addStringValue(XmpPacket xmp, String name, String value) throws XmpException
    {
        if (xmp != null)
        {
            xmp.setProperty(name,value);
        }
        else
        {
            String outString = String.format("Invalid XMP object when attempting to add string value for tag %s. Ignored.", name);
            Log.e("RetinetXmpMetadata", outString);
        }
        return this;
    }

    /**
     * Picks the writer by which packets changed, and the caller owns and closes the returned
     * stream; if writing throws, the stream is closed here. When only the extension changed, no
     * standard XMP is passed.
     */
    private OutputStream openRewriteStream(boolean hasStandardXmp, boolean hasExtensionXmp, File openFile)
            throws IOException, NoSuchAlgorithmException, XmpParseException, XmpWriteException, XmpException
    {
        FileOutputStream fileStream = new FileOutputStream(openFile);
        OutputStream outputStream = new BufferedOutputStream(fileStream);

        try {
            // Serializing here calls the ensure methods again, which do not rebuild packets that
            // already exist.
            String safeStandardXmp = hasStandardXmp ? getStandardXmp() : null;
            String safeExtensionXmp = hasExtensionXmp ? getExtensionXmp() : null;

            if (hasStandardXmp && hasExtensionXmp)
                this.rewriter.writeXmpWithSegments(this.source, outputStream, safeStandardXmp, safeExtensionXmp, StreamUtils.toHex(this.extendedDigest));
            else if (hasStandardXmp)
                this.rewriter.writeStandardXmp(this.source, outputStream, safeStandardXmp);
            else {
                // In close this branch runs only when the standard packet is null, because writing
                // the digest marks an existing standard packet modified.
                this.rewriter.writeXmpWithChecksum(this.source, outputStream, safeExtensionXmp, StreamUtils.toHex(this.extendedDigest));
            }
        }
        catch (Exception e) {
            // The caller gets no stream to close, so it is closed here.
            IoUtils.closeAll(false, outputStream);
            throw e;
        }

        return outputStream;
    }

    /**
     * The bytes come back as a ByteArrayInputStream, which XmpImageFile casts to and rewinds. A
     * missing packet or property gives null.
     */
    private InputStream readStreamValue(XmpPacket xmp, String key) throws XmpException
    {
        InputStream inputStream = null;

        if (xmp != null)
        {
            byte[] streamBytes = xmp.getBinaryProperty(key);
            inputStream = (streamBytes != null) ? new ByteArrayInputStream(streamBytes) : null;
        }
        return inputStream;
    }

    private String getValue(XmpPacket xmp, String name) throws XmpException
    {
        return ((xmp != null) ? xmp.getProperty(name) : null);
    }

    /**
     * The update is copied over the original instead of renamed, and a backup sits beside it, e.g.
     * a.jpg backed up to a.jpg~~. A failed backup is only logged and the copy still proceeds. The
     * result is true only when the copy succeeded, the original exists, and the update file is
     * gone.
     */
    private boolean replaceFile(File originalFile, File fileWithChanges)
    {
        if (!fileWithChanges.exists()) return false;
        boolean replaceResult = false;
        File originalFileBackup = new File(originalFile.getAbsoluteFile() + "~~");

        try { FileUtils.copy(originalFile, originalFileBackup); }
        catch (IOException e) {
            String outString = String.format("Original file %s backup error. Ignored.", originalFile.getAbsolutePath());
            Log.w("RetinetXmpMetadata", outString);
        }

        boolean copied;
        try { FileUtils.copy(fileWithChanges, originalFile); copied = true; }
        catch (IOException e)
        {
            Log.e("RetinetXmpMetadata", String.format("Original file %s update error. Ignored.", originalFile.getAbsolutePath()));
            copied = false;
        }

        // The backup is kept when the copy failed or the original ended up empty, so a failed copy
        // still leaves a recoverable file.
        if (copied && (originalFile.length() > 0L) && (!originalFileBackup.delete())) {
            String outString = String.format("Image backup file %s access problem when updating XMP metadata. Retrying...",
                    originalFileBackup.getName());
            Log.w("RetinetXmpMetadata", outString);
            if (!FileUtils.deleteWithRetry(originalFileBackup)) {
                String retryMessage = String.format("Image backup file %s access retry still fails when updating XMP metadata. Ignored.",
                        originalFileBackup.getName());
                Log.e("RetinetXmpMetadata", retryMessage);
            }
        }

        if (!fileWithChanges.delete()) {
            String outString = String.format("Image update file %s access problem when updating XMP metadata. Retrying...",
                    fileWithChanges.getName());
            Log.w("RetinetXmpMetadata", outString);
            if (!FileUtils.deleteWithRetry(fileWithChanges)) {
                String retryMessage = String.format("Image update file %s access retry still fails when updating XMP metadata. Ignored.",
                        fileWithChanges.getName());
                Log.e("RetinetXmpMetadata", retryMessage);
            }
        }

        if ((!copied) || (!originalFile.exists()) || (fileWithChanges.exists())) {
            String outString = String.format("Image file %s fails updating XMP metadata.", originalFile.getName());
            Log.e("RetinetXmpMetadata", outString);
        } else {
            String outString = String.format("Image file %s updated XMP metadata.", originalFile.getName());
            Log.d("RetinetXmpMetadata", outString);

            replaceResult = true;
        }

        return replaceResult;
    }

    private ExtendedJpegXmpReader getParser()
    {
        if (this.parser == null)
        {
            // The properties map is created together with the parser and passed to every read.
            this.parser = new ExtendedJpegXmpReader();
            if (this.properties == null)
                this.properties = new HashMap();
        }
        return this.parser;
    }

    private JpegXmpWriter getRewriter()
    {
        if (this.rewriter == null)
        {
            this.rewriter = new JpegXmpWriter();
        }
        return this.rewriter;
    }

    public XmpMetadata setAnnotationJar(InputStream annotationJar) throws XmpException {
        setStream("AnnotationJar", annotationJar);
        return this;
    }

    /**
     * Reading the file's extension text before the packet is built means edits start from the
     * existing contents instead of an empty packet; setString, getString and getStream keep the
     * same order for their packets.
     */
    protected XmpMetadata setStream(String name, InputStream stream) throws XmpException
    {
        hasExtensionXmp();
        ensureExtensionPacket();
        addStreamValue(this.extensionPacket, name, stream);
        return this;
    }

    protected XmpMetadata setString(String name, String str) throws XmpException
    {
        hasStandardXmp();
        ensureStandardPacket();
        addStringValue(this.standardPacket, name, str);
        return this;
    }

    /**
     * uuid must not be null, since toString is called on it.
     */
    public XmpMetadata setUuid(UUID uuid) throws XmpException {
        setString("Uuid", uuid.toString());
        return this;
    }

    protected String getString(String name) throws XmpException
    {
        hasStandardXmp();
        ensureStandardPacket();
        return getValue(this.standardPacket, name);
    }

    public InputStream getAnnotationJar() throws XmpException {
        return getStream("AnnotationJar");
    }

    protected InputStream getStream(String name) throws XmpException
    {
        hasExtensionXmp();
        ensureExtensionPacket();
        return readStreamValue(this.extensionPacket, name);
    }

    /**
     * Returns true without touching the file when no packet changed. With extension changes, the
     * MD5 of the serialized extension is stored in the standard packet first, so the written
     * standard XMP names the extension written beside it. Exceptions from the rewrite are logged
     * and rethrown.
     */
    public boolean close() throws IOException, NoSuchAlgorithmException, XmpParseException, XmpWriteException, XmpException
    {
        boolean hasStandardXmp = ((this.standardPacket != null) && (this.standardPacket.isModified()));
        boolean hasExtensionXmp = ((this.extensionPacket != null) && (this.extensionPacket.isModified()));
        boolean success = true;

        if ((!hasStandardXmp) && (!hasExtensionXmp)) {
            String outString = String.format("No change in XMP metadata. Image file %s not changed.", this.file.getName());
            Log.d("RetinetXmpMetadata", outString);
        } else {
            if (hasExtensionXmp)
            {
                computeExtendedDigest();
                writeExtendedDigest();
                // writing the digest modifies the standard packet
                hasStandardXmp = ((this.standardPacket != null) && (this.standardPacket.isModified()));
            }

            JpegXmpWriter rw = getRewriter();
            if (rw == null) {
                success = false;
                Log.w("RetinetXmpMetadata", "Unable to create rewriter during close(). Ignored.");
            } else {

                // The rewrite goes to a sibling with a "~" suffix, e.g. a.jpg is written as
                // a.jpg~.
                File openFile = new File(this.file.getAbsoluteFile() + "~");
                OutputStream outputStream = null;

                try {
                    outputStream = openRewriteStream(hasStandardXmp, hasExtensionXmp, openFile);
                }
                catch (Exception e) {
                    String outString = String.format("Problem saving update into image file %s when closing. Ignored.",
                            openFile.getAbsolutePath());
                    Log.w("RetinetXmpMetadata", outString);
                    throw e;
                }
                finally
                {
                    // Closing before replaceFile flushes the buffered stream, so the copied file
                    // is complete.
                    IoUtils.closeAll(false, outputStream);
                }
                success = replaceFile(this.file, openFile);
            }
        }

        return success;
    }

    /**
     * The rewriter's writeXmp is called with only the source and output, writing into the "~"
     * file. The original is then deleted and the new file renamed in its place, with no backup.
     * The result is the rename's result, or true when the file had no XMP.
     */
    public boolean removeMetadata() throws IOException, XmpParseException
    {
        boolean success = true;

        if ((!hasStandardXmp()) && (!hasExtensionXmp())) {
            String outString = String.format("Already no XMP metadata. Image file %s not changed.", this.file.getName());
            Log.d("RetinetXmpMetadata", outString);
        } else if (getRewriter() == null) {
            success = false;
            Log.w("RetinetXmpMetadata", "Unable to create rewriter during remove(). Ignored.");
        } else {
            OutputStream outputStream = null;
            File openFile = new File(this.file.getAbsoluteFile() + "~");
            try {
                outputStream = new FileOutputStream(openFile);
                outputStream = new BufferedOutputStream(outputStream);
                this.rewriter.writeXmp(this.source, outputStream);
            }
            finally
            {
                IoUtils.closeAll(false, outputStream);
            }
            if (openFile.exists()) {
                this.file.delete();
                success = openFile.renameTo(this.file);
            }
        }
        return success;
    }

    public final File getFile()
    {
        return this.file;
    }

    /**
     * An I/O or parse error is printed and leaves standardXmp null, and standardParsed is still
     * set, so the failure reads as "no XMP" from then on.
     */
    public final boolean hasStandardXmp()
    {
        boolean hasXmp = false;
        if (this.standardParsed) {
            if (this.standardXmp != null) hasXmp = true;
        }
        else if (getParser() == null) {
            Log.w("RetinetXmpMetadata", "Unable to create parser when checking initial XMP. Ignored.");
            if (this.standardXmp != null) hasXmp = true;
        }
        else {
            try
            {
                this.standardXmp = this.parser.readXmp(this.source, this.properties);
            }
            catch (XmpParseException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            this.standardParsed = true;
            if (this.standardXmp != null) hasXmp = true;
        }
        return hasXmp;
    }

    public final boolean hasExtensionXmp()
    {
        boolean hasExtensionXmp = false;

        if (this.extensionParsed) {
            if (this.extensionXmp != null) hasExtensionXmp = true;
        }
        else if (getParser() == null) {
            Log.w("RetinetXmpMetadata", "Unable to create parser when checking initial XMP extension. Ignored.");
            if (this.extensionXmp != null) hasExtensionXmp = true;
        }
        else {
            try
            {
                // The digest passed is whatever readExtendedDigest last stored; it stays null
                // until the standard packet has been read for it.
                this.extensionXmp = parser.readExtendedXmp(this.source, this.properties, this.extendedDigest);
            }
            catch (XmpParseException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            this.extensionParsed = true;
            if (this.extensionXmp != null) hasExtensionXmp = true;
        }
        return hasExtensionXmp;
    }

    protected void createStandardPacket() throws XmpException
    {
        // A packet whose text fails to parse still counts as created, so it is kept and
        // ensureStandardPacket keeps returning false. Only a thrown XmpException leaves creation
        // to be retried.
        if (!this.standardCreated)
        {
            this.standardPacket = new XmpPacket(this.standardXmp, "retinet", "http", "//ns.lorsalix.com/retinet/1.0");
            this.standardCreated = true;
        }
    }

    public final boolean ensureStandardPacket()
    {
        try
        {
            createStandardPacket();
        }
        catch (XmpException e) {
            e.printStackTrace();
        }

        return ((this.standardPacket != null) && (!this.standardPacket.isParseFailed()));
    }

    protected void createExtensionPacket() throws XmpException
    {
        if (!this.extensionCreated)
        {
            // Extended mode keeps HasExtendedXMP out of this packet and serializes it without the
            // packet wrapper.
            this.extensionPacket = new XmpPacket(this.extensionXmp, "retinet", "http", "//ns.lorsalix.com/retinet/1.0", true);
            this.extensionCreated = true;
        }
    }

    public boolean ensureExtensionPacket()
    {
        try
        {
            // A missing digest is only logged; the extension packet is built whether or not the
            // standard XMP announces one.
            byte[] digest = readExtendedDigest();
            if (digest == null) Log.d("RetinetXmpMetadata", "No Standard XMP or Standard XMP does not indicate there is Extension XMP.");
            createExtensionPacket();
        }
        catch (XmpException e) {
            e.printStackTrace();
        }
        return ((this.extensionPacket != null) && (!this.extensionPacket.isParseFailed()));
    }

    public String getStandardXmp() throws XmpException
    {
        // A packet that failed to parse yields null instead of its empty model.
        return (!ensureStandardPacket()) ? null : this.standardPacket.serialize();
    }

    public String getExtensionXmp() throws XmpException
    {
        return (!ensureExtensionPacket()) ? null : this.extensionPacket.serialize();
    }

    protected void computeExtendedDigest()
            throws UnsupportedEncodingException, NoSuchAlgorithmException, XmpException
    {
        // Hashing the same serialization that is written keeps the digest consistent with the
        // stored text. The 16-byte result becomes the 32-character hex HasExtendedXMP value.
        byte[] extensionXmpBytes = getExtensionXmp().getBytes("utf-8");
        MessageDigest d = MessageDigest.getInstance("MD5");
        this.extendedDigest = d.digest(extensionXmpBytes);
    }

    protected void writeExtendedDigest() throws XmpException
    {
        hasStandardXmp();
        ensureStandardPacket();
        if (this.standardPacket != null)
            this.standardPacket.setExtendedDigest(this.extendedDigest);
        else
            Log.e("RetinetXmpMetadata", "Invalid XMP object when attempting to add HasExtendedXMP. Ignored.");
    }

    /**
     * This overwrites extendedDigest. In close it runs again inside openRewriteStream and reads
     * back the hex just written, so the 16 bytes are unchanged.
     */
    protected byte[] readExtendedDigest() throws XmpException
    {
        hasStandardXmp();
        ensureStandardPacket();
        if (this.standardPacket != null) {
            this.extendedDigest = this.standardPacket.getExtendedDigest();
        }
        else
        {
            Log.w("RetinetXmpMetadata", "Invalid XMP object when attempting to get HasExtendedXMP. Ignored.");
            this.extendedDigest = null;
        }

        return this.extendedDigest;
    }

    public UUID getUuid() throws XmpException {
        String uuidString = getString("Uuid");
        // A missing or empty Uuid property gives null without calling the parser.
        return ((uuidString != null) && (!uuidString.isEmpty())) ? UuidUtils.parse(uuidString) : null;
    }
}
