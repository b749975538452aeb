package unnamed;

import com.adobe.internal.xmp.XMPException;

/**
 * The checked exception of the XMP wrappers: carries the xmpcore XMPException it wraps.
 */
public class XmpException extends Exception {

    public XmpException(XMPException cause) {
        super(cause.getMessage(), cause);
    }
}
