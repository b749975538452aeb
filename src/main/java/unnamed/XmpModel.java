/*
 * Wraps an xmpcore XMPMeta so callers set and read properties by namespace and name, and failures
 * surface as XmpException. Binary values go through xmpcore's base64 calls: they are stored as
 * base64 text and decoded back to bytes on read. Only this package can build one, as XmpCore does.
 */
package unnamed;

import com.adobe.internal.xmp.XMPException;
import com.adobe.internal.xmp.XMPMeta;
import com.adobe.internal.xmp.options.PropertyOptions;

/**
 * An XMP data model, over xmpcore's XMPMeta.
 */
public class XmpModel {
    /**
     * Package-visible so XmpCore can serialize the model underneath.
     */
    final XMPMeta meta;

    XmpModel(XMPMeta meta) {
        this.meta = meta;
    }

    public void setProperty(String namespace, String name, Object value, PropertyOptions options) throws XmpException {
        try {
            meta.setProperty(namespace, name, value, options);
        } catch (XMPException e) {
            throw new XmpException(e);
        }
    }

    public void setBinaryProperty(String namespace, String name, byte[] value, PropertyOptions options) throws XmpException {
        try {
            // The bytes are stored as base64 text under the name, and getBinaryProperty on the
            // same name decodes them back.
            meta.setPropertyBase64(namespace, name, value, options);
        } catch (XMPException e) {
            throw new XmpException(e);
        }
    }

    public String getProperty(String namespace, String name) throws XmpException {
        try {
            return meta.getPropertyString(namespace, name);
        } catch (XMPException e) {
            throw new XmpException(e);
        }
    }

    public byte[] getBinaryProperty(String namespace, String name) throws XmpException {
        try {
            return meta.getPropertyBase64(namespace, name);
        } catch (XMPException e) {
            throw new XmpException(e);
        }
    }
}
