// Stub of the outside com.talbero.community.message library: names message ids for logs, written from its callers.
package com.talbero.community.message;

public interface IMessageIdMapper {

  String messageIdToString(int inMessageId);
}
