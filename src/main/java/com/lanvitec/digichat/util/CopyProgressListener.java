/*
 * Receives copy progress: each file or directory reached, and counts of bytes.
 */
package com.lanvitec.digichat.util;

import java.io.File;

public interface CopyProgressListener {
	public void			onFile(File file);
	public void			onBytes(long bytes);
}
