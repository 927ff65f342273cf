/*
 * Abstract persistent entity whose fields are plain properties. fooGkey serves as its identity:
 * getPrimaryKey returns it, and equals and hashCode are both derived from it. Before a key is
 * assigned, an instance equals only itself and hashes by identity. Once keyed, any two FooHbr
 * instances with equal keys are equal, and the hash value changes when the key is first set.
 */
package com.talbero.bridged.business;

import com.talbero.framework.persistence.HibernatingEntity;

import java.io.Serializable;
import java.util.Date;

public abstract class FooHbr extends HibernatingEntity
        implements Serializable
{
// ------------------------------ FIELDS ------------------------------

// -- Hibernating fields --
    private Long    fooGkey;
    private String  fooName;
    private Date    fooDateTime;
    private Date    fooTime;
    private Long    fooInt;
    private Double  fooDouble;
    private Date    fooCreated;
    private String  fooCreator;
    private Date    fooChanged;
    private String  fooChanger;


    /**
     * Returns the boxed key, which is null until one is assigned.
     */
    public Serializable getPrimaryKey() {
        return getFooGkey();
    }


//-------------------------- OTHER METHODS --------------------------

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        Object id = getFooGkey();
        // An instance without a key is equal only to itself, through the reference check above.
        if (id == null) {
            return false;
        }
        // instanceof accepts any FooHbr subclass, so instances of different subclasses that share
        // a key compare as equal.
        if (!(other instanceof FooHbr)) {
            return false;
        }
        FooHbr that = (FooHbr) other;
        return id.equals(that.getFooGkey());
    }

    public int hashCode() {
        Object id = getFooGkey();
        // For example, key 42L hashes to 42 through Long.hashCode. With no key, the identity hash
        // matches the identity-only rule in equals.
        return id == null ? System.identityHashCode(this) : id.hashCode();
    }


    public Long getFooGkey() {
        return fooGkey;
    }

    public void setFooGkey(Long fooGkey) {
        this.fooGkey = fooGkey;
    }

    public String getFooName() {
        return fooName;
    }

    public void setFooName(String fooName) {
        this.fooName = fooName;
    }

    public Date getFooDateTime() {
        return fooDateTime;
    }

    public void setFooDateTime(Date fooDateTime) {
        this.fooDateTime = fooDateTime;
    }

    public Date getFooTime() {
        return fooTime;
    }

    public void setFooTime(Date fooTime) {
        this.fooTime = fooTime;
    }

    public Long getFooInt() {
        return fooInt;
    }

    public void setFooInt(Long fooInt) {
        this.fooInt = fooInt;
    }

    public Double getFooDouble() {
        return fooDouble;
    }

    public void setFooDouble(Double fooDouble) {
        this.fooDouble = fooDouble;
    }

    public Date getFooCreated() {
        return fooCreated;
    }

    public void setFooCreated(Date fooCreated) {
        this.fooCreated = fooCreated;
    }

    public String getFooCreator() {
        return fooCreator;
    }

    public void setFooCreator(String fooCreator) {
        this.fooCreator = fooCreator;
    }

    public Date getFooChanged() {
        return fooChanged;
    }

    public void setFooChanged(Date fooChanged) {
        this.fooChanged = fooChanged;
    }

    public String getFooChanger() {
        return fooChanger;
    }

    public void setFooChanger(String fooChanger) {
        this.fooChanger = fooChanger;
    }
}
