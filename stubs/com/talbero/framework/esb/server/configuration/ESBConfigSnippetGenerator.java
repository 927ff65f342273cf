// Stub of the outside com.talbero.framework ESB library: generator of Mule config snippets, written from its callers.
package com.talbero.framework.esb.server.configuration;

/**
 * Fills {@code ${bean:<beanId>:xml:<type>}} and {@code ${bean:<beanId>:attr:<name>}} tokens of the Mule
 * configuration (see {@code ESBServerHelper.parseConfigString}).
 */
public interface ESBConfigSnippetGenerator {

  /** An XML fragment for {@code inType}. */
  String getXml(String inType);

  /** The value of attribute {@code inAttr}; "" for an unknown name. */
  String getAttributeValue(String inAttr);
}
