// Stand-in for the type system's serialization library, which cannot be had: hands out the XStream that writes entities.
package com.torrotro.xltype.serialization.xstream;

import com.thoughtworks.xstream.XStream;

public class XStreamReaderWriter {
    public static XStream getConfiguredXStream() {
        XStream xStream = new XStream();
        xStream.autodetectAnnotations(true);
        return xStream;
    }
}
