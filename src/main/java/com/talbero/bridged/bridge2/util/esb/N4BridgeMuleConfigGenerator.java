/*
 * Supplies a fixed Mule XML snippet and some named attribute values for bridge configuration. The
 * snippet declares a request-response VM inbound endpoint on path n4.toBridge, whose transformer
 * turns JMS messages into collections of XPS objects.
 */
package com.talbero.bridged.bridge2.util.esb;

import com.talbero.framework.esb.server.ESBServerHelper;
import com.talbero.framework.esb.server.configuration.ESBActiveMQBridge;
import com.talbero.framework.esb.server.configuration.ESBConfigSnippetGenerator;

/**
 * A configuration snippet generator which returns the inbound VM endpoint for the n4.toBridge path
 * and the attribute values used by the bridge configuration.
 */
public class N4BridgeMuleConfigGenerator implements ESBConfigSnippetGenerator {

    public static final String BEAN_ID = "n4BridgeQueuesGenerator";

    /**
     * The snippet is wrapped in BEGIN/END comments that name BEAN_ID, and its lines end in CRLF.
     */
    private static final String TEMPLATE = "<!-- BEGIN: generated code from " + BEAN_ID + " -->\r\n" +
            "                <vm:inbound-endpoint path=\"n4.toBridge\" exchange-pattern=\"request-response\">\r\n" +
            "                    <transformer ref=\"jmsMessageToCollectionOfXpsObjects\"/>\r\n" +
            "                </vm:inbound-endpoint>\r\n" +
            "                <!-- END: generated code from " + BEAN_ID + " -->\r\n";

    @Override

    public String getXml(String inType) {
        // inType is ignored, so every call returns the same constant.
        return TEMPLATE;
    }

    @Override
    public String getAttributeValue(String inAttr) {
        switch ( inAttr ) {
            case "port":
                return new ESBActiveMQBridge().getHttpPort();
            case "httpTimeout":
                return new ESBActiveMQBridge().getHttpTimeout();
            case "brokerName":
                return "vm://xps-amq-broker_" + ESBServerHelper.getCoordinateFromEnvironment().replace("/", "-").replace(" ", "_");
        }
        // Unknown names give an empty string; a null name throws NullPointerException at the
        // switch.
        return "";
    }

}
