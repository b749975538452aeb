package unnamed;

import com.adobe.internal.xmp.XMPException;
import com.adobe.internal.xmp.options.SerializeOptions;

/**
 * The serialization options of an XMP packet, over xmpcore's SerializeOptions
 * (16 = SerializeOptions.OMIT_PACKET_WRAPPER).
 */
public class XmpSerializeOptions {
    final SerializeOptions options;

    public XmpSerializeOptions(int flags) throws XmpException {
        try {
            this.options = new SerializeOptions(flags);
        } catch (XMPException e) {
            throw new XmpException(e);
        }
    }
}
