/*
 * Wraps a byte array as one unit that the tunnel connection sends and receives.
 */
package com.lanvitec.digichat.util.tunnel3;

public class Packet {
	protected byte[] data;
	public byte[] getData(){return data;}
	
	
	public Packet(byte[] data) {
		this.data=data;
	}

	public Packet (long clientID, byte messageType, byte optionalByte) {
		data = new byte[]{-1};
	}
}
