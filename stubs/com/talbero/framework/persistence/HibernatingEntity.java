// Stub of the outside com.talbero.framework persistence library: base of mapped entities, written from its callers.
package com.talbero.framework.persistence;

import java.io.Serializable;

/** Base of persistent entities; an entity is identified by its primary key. */
public abstract class HibernatingEntity {

  public abstract Serializable getPrimaryKey();
}
