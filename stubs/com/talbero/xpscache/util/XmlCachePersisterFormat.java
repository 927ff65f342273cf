// Stub of the outside com.talbero.xpscache library: human-readable XML cache dump format, written from its callers.
package com.talbero.xpscache.util;

import com.talbero.xpscache.Originator;
import com.talbero.xpscache.XpsObject;
import com.talbero.xpscache.XpsObjectMetadata;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Base64;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * UTF-8 XML, one element per object, every attribute required:
 * <pre>
 * &lt;xpsObjects&gt;
 *   &lt;xpsObject mapKey="34:CONT1" tableId="34" key="CONT1" entityName="" gkey="7" originator="XPS"
 *       originatorId="XPS" timeStamp="0" version="0" deleted="false"&gt;BASE64 PAYLOAD&lt;/xpsObject&gt;
 * &lt;/xpsObjects&gt;
 * </pre>
 * The payload is Base64 (line breaks and spaces in it are ignored on reading); mapKey is the key in the cache map.
 */
public class XmlCachePersisterFormat implements CachePersisterFormat {

  @Override
  public void write(Map<String, XpsObject> inObjects, OutputStream inOut) throws IOException {
    try {
      XMLStreamWriter xml = XMLOutputFactory.newInstance().createXMLStreamWriter(inOut, "UTF-8");
      xml.writeStartDocument("UTF-8", "1.0");
      xml.writeCharacters("\n");
      xml.writeStartElement("xpsObjects");
      for (Map.Entry<String, XpsObject> entry : inObjects.entrySet()) {
        XpsObject object = entry.getValue();
        XpsObjectMetadata meta = object.meta();
        xml.writeCharacters("\n  ");
        xml.writeStartElement("xpsObject");
        xml.writeAttribute("mapKey", entry.getKey());
        xml.writeAttribute("tableId", Integer.toString(meta.getTableId()));
        xml.writeAttribute("key", meta.getKey());
        xml.writeAttribute("entityName", meta.getEntityName());
        xml.writeAttribute("gkey", Long.toString(meta.getGkey()));
        xml.writeAttribute("originator", meta.getOriginator().getName());
        xml.writeAttribute("originatorId", meta.getOriginatorId());
        xml.writeAttribute("timeStamp", Long.toString(meta.getTimeStamp()));
        xml.writeAttribute("version", Integer.toString(meta.getVersion()));
        xml.writeAttribute("deleted", Boolean.toString(object.isDeleted()));
        xml.writeCharacters(Base64.getEncoder().encodeToString(object.getReader().readByteArray()));
        xml.writeEndElement();
      }
      xml.writeCharacters("\n");
      xml.writeEndElement();
      xml.writeEndDocument();
      xml.close();
      inOut.flush();
    }
    catch (XMLStreamException e) {
      throw new IOException("Cannot write XML cache dump: " + e.getMessage(), e);
    }
  }

  @Override
  public void read(Map<String, XpsObject> inObjects, InputStream inIn) throws IOException {
    try {
      XMLStreamReader xml = XMLInputFactory.newInstance().createXMLStreamReader(inIn);
      while (xml.hasNext()) {
        if (xml.next() == XMLStreamConstants.START_ELEMENT && "xpsObject".equals(xml.getLocalName())) {
          String mapKey = attribute(xml, "mapKey");
          XpsObjectMetadata meta = new XpsObjectMetadata(Originator.valueOf(attribute(xml, "originator")),
              attribute(xml, "originatorId"), attribute(xml, "entityName"), Long.parseLong(attribute(xml, "gkey")),
              Integer.parseInt(attribute(xml, "tableId")), Long.parseLong(attribute(xml, "timeStamp")),
              attribute(xml, "key"), Integer.parseInt(attribute(xml, "version")));
          boolean deleted = Boolean.parseBoolean(attribute(xml, "deleted"));
          byte[] payload = Base64.getMimeDecoder().decode(xml.getElementText());
          XpsObject object = new XpsObject(meta, payload.length);
          object.writeByteArray(payload);
          if (deleted) {
            object.markDeleted();
          }
          inObjects.put(mapKey, object);
        }
      }
    }
    catch (XMLStreamException | IllegalArgumentException e) {
      throw new IOException("Bad XML cache dump: " + e.getMessage(), e);
    }
  }

  private static String attribute(XMLStreamReader inXml, String inName) throws IOException {
    String value = inXml.getAttributeValue(null, inName);
    if (value == null) {
      throw new IOException("xpsObject at line " + inXml.getLocation().getLineNumber() + " has no attribute " + inName);
    }
    return value;
  }
}
