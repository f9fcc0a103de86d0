/*
 * Copies a file or a whole directory tree, reports each entry and its bytes to an optional
 * listener, and returns a packed tally.
 */
package com.lanvitec.digichat.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileCopier {
	public static long copyRecursive(File from, File to, boolean overwriteAll, CopyProgressListener progressListener) throws IOException {
		long numCopied = 0;

		if (progressListener != null) progressListener.onFile(from);
		
		if (from.isDirectory()) {
			if(!to.exists()) to.mkdirs();

			String[] srcFiles = from.list();
			
			for (int i = 0; i < srcFiles.length; i++) {
				numCopied += copyRecursive(new File(from, srcFiles[i]),new File(to, srcFiles[i]), overwriteAll, progressListener);
			}
			
			// A directory adds 1 for itself to the summed tallies of its children.
			numCopied++;
		} else if(!overwriteAll && to.exists()) {
			// An existing target that is kept because overwriteAll is false still reports its
			// bytes, so progress totals match a full copy, but it adds 0 to the tally.
			if (progressListener != null) progressListener.onBytes(from.length());
			numCopied = 0;
		} else {
			BufferedInputStream src =  new BufferedInputStream(new FileInputStream(from), 8192);
			BufferedOutputStream dest = null;
			
			try {
				dest = new BufferedOutputStream(new FileOutputStream(to), 8192);
				
				byte[] buffer = new byte[8192];

				for (long remaining = from.length(); remaining > 0; ) {
					int numRead = src.read(buffer, 0, 8192);

					dest.write(buffer, 0, numRead);
					remaining -= numRead;
		
					if (progressListener != null) progressListener.onBytes(numRead);
				}
			} finally {
				src.close();
				if (dest != null) dest.close();
			}
			numCopied = 1;
			// Packs the file count into the low 16 bits and the byte length above them: a 3-byte
			// file returns 1 + (3 << 16) = 196609.
			numCopied += (from.length() << 16);
		}
		
		return numCopied;
	}
}
