/*
 * Empty interface: it declares no methods to implement.
 */
package com.oblelix.framework;

public abstract interface ChannelListener {
}
