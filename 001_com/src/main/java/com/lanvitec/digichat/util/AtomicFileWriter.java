package com.lanvitec.digichat.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Random;

public class AtomicFileWriter {
	private File file;
	private File dest;
	private RandomAccessFile out;

	public RandomAccessFile openFile() throws IOException {
		if (out == null) 
			out = new RandomAccessFile(file, "rw");
		return out;
	}
	
	public void commit() {
		try {out.close();} catch (IOException e) {}
		out = null;

		if(file != null) {
			if (file != dest) {
				//	Replace the destination with the temporary file
				if(dest.exists()) dest.delete();
				file.renameTo(dest);
			}
		}
		
		file = null;
	}
	
	public void discard() {
		if (out != null) {
			try { out.close(); } catch (IOException e) { }
		}

		if(file != null) 
			file.delete();

		out = null;
		file = null;
	}

	public void finalize() {
		discard();
	}
	
	public AtomicFileWriter(File myDestinationFile, File tmpDirectory) throws IOException {
		dest = myDestinationFile;
		
		if (dest.exists()) {	//	write to a temporary file first
			if (!tmpDirectory.exists()) tmpDirectory.mkdirs();

			Random rand = new Random();
			
			do {
				file = new File(tmpDirectory,
					Long.toHexString(rand.nextLong()) + ".temp");
			} while(file.exists());
		}
		else file = dest;	//	nothing to replace, so write the destination directly
	}
}
