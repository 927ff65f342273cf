// Stub of the outside com.talbero.community.bento library: named set of typed attributes, written from its callers.
package com.talbero.community.bento;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringJoiner;

/**
 * A named set of typed attributes, kept in insertion order (adding a name again replaces its value in place).
 * <p>
 * Binary form (big-endian, self-delimiting): node name (writeUTF), attribute count (int), then per attribute a
 * type tag byte (1 string, 2 S64, 3 boolean, 4 instant), its name (writeUTF) and its value: string = boolean
 * present + writeUTF; S64 = long; boolean = boolean; instant = boolean present + long epoch millis.
 * Text form: {@code name{attr=value, attr=value}}, values verbatim (instants as ISO-8601 UTC, nulls as "null").
 * <p>
 * Getters without a default throw NoSuchElementException for a missing name; a wrong type gives ClassCastException.
 */
public class BentoNode implements Serializable {

  private final String _name;
  private final Map<String, BentoAttribute> _attributes = new LinkedHashMap<>();

  public BentoNode(String inName) {
    _name = inName;
  }

  /** Reads one node in the binary form from the current position of the input. */
  public BentoNode(DataInput inIn) throws IOException {
    this(inIn.readUTF());
    int count = inIn.readInt();
    for (int i = 0; i < count; i++) {
      byte tag = inIn.readByte();
      String name = inIn.readUTF();
      switch (tag) {
        case BentoString.TAG:
          add(new BentoString(name, inIn.readBoolean() ? inIn.readUTF() : null));
          break;
        case BentoS64.TAG:
          add(new BentoS64(name, inIn.readLong()));
          break;
        case BentoBoolean.TAG:
          add(new BentoBoolean(name, inIn.readBoolean()));
          break;
        case BentoInstant.TAG:
          add(new BentoInstant(name, inIn.readBoolean() ? new Date(inIn.readLong()) : null));
          break;
        default:
          throw new IOException("Unknown bento attribute type " + tag + " for " + name + " in " + _name);
      }
    }
  }

  public void writeToStream(DataOutput inOut) throws IOException {
    inOut.writeUTF(_name);
    inOut.writeInt(_attributes.size());
    for (BentoAttribute attribute : _attributes.values()) {
      inOut.writeByte(attribute.getTypeTag());
      inOut.writeUTF(attribute.getName());
      attribute.writeValue(inOut);
    }
  }

  public void addBoolean(String inName, boolean inValue) {
    add(new BentoBoolean(inName, inValue));
  }

  public void addString(String inName, String inValue) {
    add(new BentoString(inName, inValue));
  }

  /** Stored as a {@link BentoS64}. */
  public void addInteger(String inName, int inValue) {
    add(new BentoS64(inName, inValue));
  }

  public void addLong(String inName, long inValue) {
    add(new BentoS64(inName, inValue));
  }

  public void addInstant(String inName, Date inValue) {
    add(new BentoInstant(inName, inValue));
  }

  private void add(BentoAttribute inAttribute) {
    _attributes.put(inAttribute.getName(), inAttribute);
  }

  /** @return the attribute of that name, or null */
  public BentoAttribute findAttribute(String inName) {
    return _attributes.get(inName);
  }

  /** @return the attribute of that name; throws NoSuchElementException when there is none */
  private BentoAttribute getAttribute(String inName) {
    BentoAttribute attribute = findAttribute(inName);
    if (attribute == null) {
      throw new NoSuchElementException("Bento " + _name + " has no attribute " + inName);
    }
    return attribute;
  }

  public String getString(String inName) {
    return ((BentoString) getAttribute(inName)).getValue();
  }

  public String getString(String inName, String inDefault) {
    BentoAttribute attribute = findAttribute(inName);
    return attribute == null ? inDefault : ((BentoString) attribute).getValue();
  }

  public boolean getBoolean(String inName) {
    return ((BentoBoolean) getAttribute(inName)).getValue();
  }

  public int getInteger(String inName, int inDefault) {
    return (int) getLong(inName, inDefault);
  }

  public long getLong(String inName, long inDefault) {
    BentoAttribute attribute = findAttribute(inName);
    return attribute == null ? inDefault : ((BentoS64) attribute).getValue();
  }

  public Date getInstant(String inName, Date inDefault) {
    BentoAttribute attribute = findAttribute(inName);
    return attribute == null ? inDefault : ((BentoInstant) attribute).getValue();
  }

  /** @return the attributes in insertion order (read-only view) */
  public Collection<BentoAttribute> getAttributes() {
    return Collections.unmodifiableCollection(_attributes.values());
  }

  public String writeToBentoTextString() {
    StringJoiner text = new StringJoiner(", ", _name + "{", "}");
    _attributes.values().forEach(attribute -> text.add(attribute.toString()));
    return text.toString();
  }

  @Override
  public String toString() {
    return writeToBentoTextString();
  }
}
