/*
 * Static entry points over xmpcore's XMPMetaFactory. They parse a packet string into an XmpModel,
 * create an empty model, serialize a model and register namespaces. Each converts xmpcore's
 * checked XMPException into XmpException and keeps it as the cause.
 */
package unnamed;

import com.adobe.internal.xmp.XMPException;
import com.adobe.internal.xmp.XMPMetaFactory;

/**
 * Parses, creates and serializes XMP models, over xmpcore's XMPMetaFactory.
 */
public class XmpCore {

    public static XmpModel parse(String packet) throws XmpException {
        try {
            return new XmpModel(XMPMetaFactory.parseFromString(packet));
        } catch (XMPException e) {
            throw new XmpException(e);
        }
    }

    public static XmpModel create() {
        return new XmpModel(XMPMetaFactory.create());
    }

    public static SchemaRegistry getSchemaRegistry() {
        // Each call returns a new wrapper, but every wrapper registers into the one registry
        // XMPMetaFactory holds.
        return new SchemaRegistry();
    }

    /** Null options serialize with the default options. */
    public static String serialize(XmpModel model, XmpSerializeOptions options) throws XmpException {
        try {
            // Reads the wrapped XMPMeta and SerializeOptions fields directly, so both arguments
            // must be this package's wrappers.
            return XMPMetaFactory.serializeToString(model.meta, options == null ? null : options.options);
        } catch (XMPException e) {
            throw new XmpException(e);
        }
    }

    /**
     * The shared namespace registry.
     */
    public static class SchemaRegistry {
        public void registerNamespace(String namespaceUri, String prefix) throws XmpException {
            try {
                XMPMetaFactory.getSchemaRegistry().registerNamespace(namespaceUri, prefix);
            } catch (XMPException e) {
                throw new XmpException(e);
            }
        }
    }
}
