/*
 * Abstract JpegXmpHandler adds nothing to XmpHandlerBase; subclasses inherit its members
 * unchanged.
 */
package unnamed;

public abstract class JpegXmpHandler extends XmpHandlerBase
{
}
