package com.lanvitec.digichat.util;

/**
	A Marker is an empty tag interface.
*/

public interface Marker {
}
