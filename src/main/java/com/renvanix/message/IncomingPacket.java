/*
 * Marker type with no methods, implemented by the received-packet parsers.
 */
package com.renvanix.message;

public interface IncomingPacket {
}
