/*
 * Wraps one image's XMP metadata and keeps its annotation archive, whose XML and speech entries
 * are named from the image UUID, in a JarBuilder cache. Getters and setters first load the archive
 * once from the extension packet. Setters add an entry to the cache and mark it dirty, and close
 * rebuilds the archive, stores it back in the metadata and rewrites the file. Three flags track
 * the state: streamLoaded (archive read), streamReady (cachedStream matches the cache) and synced
 * (metadata holds the current archive). If building the metadata throws, metadata and streamCache
 * stay null.
 */
package unnamed;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class XmpImageFile {

    private XmpMetadata metadata = null;
    private JarBuilder streamCache;
    private boolean streamReady = false;
    private boolean streamLoaded = false;
    private boolean synced = true;
    private ByteArrayInputStream cachedStream;

    public XmpImageFile(File imgFile){
        try {
            metadata = new XmpMetadata(imgFile);
        } catch (Exception e) {
            if ((e.getClass() == ClassNotFoundException.class)){
                e.printStackTrace();
            }else{
                e.printStackTrace();
            }
        }
        // streamCache exists only when metadata does, so the stream methods rely on a successful
        // constructor.
        if(this.metadata != null){
            this.streamCache = new JarBuilder();
        }
    }

    private void invalidateCache(){
        streamReady = false;
        synced = false;
    }

    /**
     * Returns true when nothing is pending. Otherwise it rebuilds the stream; if none could be
     * built, the result is streamReady. A built stream is stored in the extension packet, and
     * synced is set only if setAnnotationJar does not throw.
     */
    private boolean syncCache(){
        boolean success = true;
        if(!synced){
            getCachedStream();
            if(!streamReady || cachedStream == null){
                success = streamReady;
            }else{
                try {
                    metadata.setAnnotationJar(cachedStream);
                    synced = true;
                } catch (XmpException e) {
                    e.printStackTrace();
                    success = synced;
                }
            }
        }
        return success;
    }

    /**
     * After the first call that gets past the read without an exception, the archive is not read
     * again. An exception, including the NullPointerException from a null metadata, leaves
     * streamLoaded false, so the next call retries. synced is forced back to true because the file
     * already holds this archive, undoing the false set by setCachedStream.
     */
    private ByteArrayInputStream loadCachedStream(){
        if(streamLoaded) return cachedStream;
        try {
            setCachedStream((ByteArrayInputStream) metadata.getAnnotationJar());
            synced = true;
            streamLoaded = true;
        } catch (XmpException e) {
            e.printStackTrace();
        } catch (NullPointerException e){
            e.printStackTrace();
        }
        return cachedStream;
    }

    /**
     * Loading first puts the file's existing entries in the cache, so the rebuilt archive keeps
     * them alongside the new one. Without a UUID there is no key and the stream is ignored.
     */
    public XmpImageFile setXmlStream(InputStream in){
        loadCachedStream();
        String xmlKey = getXmlKey();
        if(StringUtils.isEmpty(xmlKey)) return this;
        streamCache.putStream(in, xmlKey);
        invalidateCache();
        return this;
    }

    public XmpImageFile setSpeechStream(InputStream in){
        loadCachedStream();
        String speechKey = getSpeechKey();
        if(StringUtils.isEmpty(speechKey)) return this;
        streamCache.putStream(in, speechKey);
        invalidateCache();
        return this;
    }

    /**
     * The UUID goes into the standard packet and reaches the file only when close rewrites it;
     * errors are printed and dropped.
     */
    public XmpImageFile setUuid(UUID uuid){
        try {
            metadata.setUuid(uuid);
        } catch (XmpException e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * All failures, thrown or returned, are reported only through the false result.
     */
    public boolean close(){
        // Must run before metadata.close so the annotation jar is in the extension packet when the
        // file is rewritten.
        boolean success = syncCache();
        try{
            if(metadata != null && !metadata.close()) success = false;
        }catch(XmpParseException e){
            e.printStackTrace();
            success = false;
        }catch(XmpWriteException e){
            e.printStackTrace();
            success = false;
        } catch (XmpException e) {
            e.printStackTrace();
            success = false;
        } catch (IOException e) {
            e.printStackTrace();
            success = false;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            success = false;
        } catch (Exception e) {
            String outString = String.format("Problem closing image file %s. Ignored.", this.getFile());
            Log.w("RetinetJpeg", outString);
            e.printStackTrace();
            success = false;
        }
        return success;
    }

    public InputStream getXmlStream(){
        loadCachedStream();
        return streamCache.getEntryStream(getXmlKey());
    }

    public InputStream getSpeechStream(){
        loadCachedStream();
        return streamCache.getEntryStream(getSpeechKey());
    }

    /**
     * When ready, the same ByteArrayInputStream is rewound with reset and returned again, so
     * callers share one stream and its position. Otherwise the cache is reset and finished into a
     * fresh stream; a null finish returns null and leaves streamReady false.
     */
    public InputStream getCachedStream(){
        loadCachedStream();
        if(streamReady){
            if(cachedStream != null) cachedStream.reset();
            return cachedStream;
        }
        streamCache.reset();
        if(streamCache.finish() == null) return null;
        cachedStream = streamCache.toInputStream();
        streamReady = true;
        return cachedStream;
    }

    /**
     * The stream is rewound before import, so a stream that was already read can be imported
     * again. On a failed import nothing changes and false is returned.
     */
    public boolean setCachedStream(ByteArrayInputStream bais){
        if(bais != null){
            bais.reset();
            if(streamCache.importJar(bais)){
                cachedStream = bais;
                streamReady = true;
                synced = false;
                return true;
            }
        }
        return false;
    }

    public final File getFile() {
        return metadata == null ? null : metadata.getFile();
    }

    /**
     * A NumberFormatException gives null, as does an XmpException after its stack trace is
     * printed.
     */
    public UUID getUuid(){
        try{
            return metadata.getUuid();
        }catch (XmpException e){
            e.printStackTrace();
        }catch (NumberFormatException e) {
            return null;
        }
        return null;
    }

    public boolean hasUuid() {
        return (hasMetadata() && getUuid() != null);
    }

    public boolean hasMetadata(){
        return (metadata != null);
    }

    public void removeMetadata(){
        if(hasMetadata()) {
            try {
                metadata.removeMetadata();
            } catch (XmpParseException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The key is derived from the UUID with a speech- prefix and wav extension; with no UUID it is
     * null, and the setters then ignore their input.
     */
    public final String getSpeechKey() {
        if(hasUuid()){
            return StreamUtils.buildEntryName("speech-","wav",getUuid().toString());
        }
        return null;
    }

    public final String getXmlKey() {
        if(hasUuid()){
            return StreamUtils.buildEntryName("nma-","xml",getUuid().toString());
        }
        return null;
    }

}
