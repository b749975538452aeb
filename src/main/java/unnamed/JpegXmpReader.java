/*
 * Reads a JPEG's XMP text by walking its segments in big-endian byte order with a collector that
 * appends each XMP payload string to a list. The strings are then joined in the order found. A
 * source with no XMP segment gives null, not an empty string.
 */
package unnamed;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class JpegXmpReader extends JpegXmpHandler
{
    private static final String[] supportedExtensions = { ".jpg", ".jpeg" };

    public JpegXmpReader()
    {
        setByteOrder(Endianness.BIG_ENDIAN);
    }

    public String readXmp(XmpSource source, Map<String, Object> properties) throws IOException, XmpParseException
    {
        List segments = new ArrayList();

        SegmentVisitor handler = new XmpSegmentCollector(this, segments);
        XmpReader xmpReader = new XmpReader();
        xmpReader.readSegments(source, handler);

        if (segments.size() < 1) return null;
        String xmp = "";
        Iterator iterator = segments.iterator();
        while (iterator.hasNext()) { String segment = (String)iterator.next();
            xmp = xmp.concat(segment);
        }
        return xmp;
    }
}
