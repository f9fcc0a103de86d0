package com.lanvitec.digichat.util.tunnel3;

public class Message {
	
	protected byte[] data;
	
	public byte[] toByteArray() {	//	return the data in byte[] format
		return data;
	}
	
	public Message(byte[] b) {
		data = b;
	}
	
	public Message (long clientID, byte messageType, byte optionalByte) {
		data = new byte[]{-1};
	}
}
