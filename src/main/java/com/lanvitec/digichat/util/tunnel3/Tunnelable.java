/*
 * Declares a marker interface with no methods.
 */
package com.lanvitec.digichat.util.tunnel3;

public interface Tunnelable {
}
