package com.talbero.bridged;

/**
 * This is just an example.
 */
public interface BridgedEntity {

    /**
     * Entity name string, kept as a shared constant for callers.
     */
    String FOO = "Foo";
}
