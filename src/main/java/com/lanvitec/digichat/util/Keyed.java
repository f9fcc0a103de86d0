/*
 * Lets an object expose and replace an integer key it carries.
 */
package com.lanvitec.digichat.util;

public  interface Keyed {
	public int getKey();
	public void setKey(int k);
}
