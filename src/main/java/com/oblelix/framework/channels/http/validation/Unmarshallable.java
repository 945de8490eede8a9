package com.oblelix.framework.channels.http.validation;

import org.xml.sax.ContentHandler;

/**
 *  Abstract interface for ZeusXMLObjects which can be unmarshalled.
 */
public interface Unmarshallable extends ContentHandler {
    /**
     * Links the node now receiving SAX events to its parent in the tree being built.
     */
    Unmarshallable getCurrentUNode();
    void setCurrentUNode(Unmarshallable newCurrentUNode);
    Unmarshallable getParentUNode();
    void setParentUNode(Unmarshallable newParentUNode);
}
