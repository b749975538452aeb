/*
 * Wraps one XMP data model under a single custom namespace. The constructor parses the previous
 * packet text, or starts empty when there is none or it fails to parse, then registers the
 * namespace with a prefix. Setters mark the packet modified, which is how callers decide what to
 * write. In extended mode the HasExtendedXMP property is neither read nor written, and
 * serialization omits the packet wrapper.
 */
package unnamed;

import android.util.Log;

import com.adobe.internal.xmp.options.SerializeOptions;

public class XmpPacket
{

    private XmpModel model;
    /**
     * Only setters set this flag and nothing clears it, so one edit keeps the packet marked for
     * the object's lifetime.
     */
    private boolean modified = false;
    private final String namespacePath;
    private boolean parseFailed = false;
    private XmpSerializeOptions serializeOptions = null;
    private boolean extendedMode = false;

    public XmpPacket(String previousPacket, String prefix, String xmpAbbreviation, String namespaceURI) throws XmpException
    {
        if ((namespaceURI == null) || (namespaceURI.isEmpty()))
        { throw new IllegalArgumentException(); }
        // e.g. "http:" + "//host/path" + "/"
        this.namespacePath = String.format("%s:%s/", (((xmpAbbreviation == null) || (xmpAbbreviation.isEmpty())) ? "ns" : xmpAbbreviation), namespaceURI);

        if (previousPacket != null)
        {
            // The text is made to end with a newline before parsing, e.g. "<x/>" becomes "<x/>\n";
            // text that already ends with one passes through unchanged in content.
            previousPacket = previousPacket.endsWith("\n") ? previousPacket.intern() : previousPacket + '\n';

            try
            {
                this.model = XmpCore.parse(previousPacket);
            }
            catch (XmpException e)
            {
                // Parse errors are not thrown: the packet starts empty, and parseFailed tells
                // callers its contents do not reflect the input.
                this.parseFailed = true;
                Log.w("JpegXmp", "XMP parse error. Starting with empty XML.");
                this.model = XmpCore.create();
            }

        }
        else
        {
            this.model = XmpCore.create();
        }

        // Without a prefix, ns1 is used.
        prefix = ((prefix == null) || (prefix.isEmpty())) ? "ns1" : prefix;

        // The schema registry is static, so this registration applies to every packet using the
        // same namespace path.
        XmpCore.getSchemaRegistry().registerNamespace(this.namespacePath,prefix);
    }

    public XmpPacket(String previousPacket, String prefix, String xmpAbbreviation, String namespaceURI, boolean extended) throws XmpException
    {
        this(previousPacket, prefix, xmpAbbreviation, namespaceURI);
        this.extendedMode = extended;
    }

    public XmpPacket setProperty(String name, String value) throws XmpException
    {
        this.model.setProperty(this.namespacePath,name,value,null);
        this.modified = true;
        return this;
    }

    public XmpPacket setBinaryProperty(String name, byte[] value) throws XmpException
    {
        this.model.setBinaryProperty(this.namespacePath,name,value,null);
        this.modified = true;
        return this;
    }

    public void setExtendedGuid(String guid) throws XmpException
    {
        // The digest goes into the xmp note namespace instead of namespacePath. In extended mode
        // the call does nothing and modified is left unchanged.
        if (!this.extendedMode)
        {
            this.model.setProperty("http://ns.adobe.com/xmp/note/","HasExtendedXMP",guid,null);
            this.modified = true;
        }
    }

    public void setExtendedDigest(byte[] digest) throws XmpException
    {
        setExtendedGuid(StreamUtils.toHex(digest));
    }

    public final boolean isModified()
    {
        return this.modified;
    }

    public String getProperty(String name) throws XmpException
    {
        return this.model.getProperty(this.namespacePath,name);
    }

    public final boolean isParseFailed()
    {
        return this.parseFailed;
    }

    public String serialize() throws XmpException
    {
        // The options are created once and reused by later serialize calls in extended mode.
        // Standard mode passes null.
        if ((this.extendedMode) && (this.serializeOptions == null))
        {
            this.serializeOptions = new XmpSerializeOptions(SerializeOptions.OMIT_PACKET_WRAPPER);
        }

        XmpSerializeOptions options = null;
        if (this.extendedMode) options = this.serializeOptions;

        return XmpCore.serialize(this.model, options);
    }

    public byte[] getBinaryProperty(String name) throws XmpException
    {
        return this.model.getBinaryProperty(this.namespacePath,name);
    }
    /**
     * A valid GUID yields its 16 raw bytes. An absent or invalid GUID, or extended mode, yields
     * null.
     */
    public byte[] getExtendedDigest() throws XmpException
    {
        String guid = getExtendedGuid();
        if (guid == null) return null;

        return StreamUtils.fromHex(guid);
    }

    public String getExtendedGuid() throws XmpException
    {
        if (this.extendedMode) return null;

        String guid = this.model.getProperty("http://ns.adobe.com/xmp/note/","HasExtendedXMP");
        if (guid != null)
        {
            // the GUID is a 32 character hex string
            if ((guid.length() != 32) || (!StreamUtils.isHex(guid)))
            {
                String outString = String.format("Invalid HasExtendedXmp %s during XMP parsing detected. Ignored.", guid);
                Log.w("JpegXmp", outString);
                guid = null;
            }
        }
        return guid;
    }
}
