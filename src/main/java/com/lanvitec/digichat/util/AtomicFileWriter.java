package com.lanvitec.digichat.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Random;

/**
 * When the destination exists, writing goes to a randomly named ".temp" file in tmpDirectory, and
 * commit moves it over the destination. Otherwise the destination itself is written. In that case
 * discard deletes the partly written destination.
 */
public class AtomicFileWriter {
	private File file;
	private File dest;
	private RandomAccessFile out;

	public RandomAccessFile openFile() throws IOException {
		if (out == null) 
			out = new RandomAccessFile(file, "rw");
		return out;
	}
	
	public void commit() throws IOException {
		try {out.close();} catch (IOException e) {}
		out = null;

		if(file != null) {
			// These are equal only when the destination is written directly, and then there is
			// nothing to move.
			if (file != dest) {
				//	Replace the destination with the temporary file in one step, so the old file stays
				//	until the new one takes its place; from another volume, copy it beside the destination first
				try {
					Files.move(file.toPath(), dest.toPath(), StandardCopyOption.ATOMIC_MOVE);
				} catch (AtomicMoveNotSupportedException e) {
					File near = new File(dest.getParentFile(), file.getName());
					Files.copy(file.toPath(), near.toPath());
					file.delete();
					file = near;
					Files.move(file.toPath(), dest.toPath(), StandardCopyOption.ATOMIC_MOVE);
				}
			}
		}
		
		// Cleared so a later discard or finalize cannot delete the committed file.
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
			
			// Draws new random names until one is free.
			do {
				file = new File(tmpDirectory,
					Long.toHexString(rand.nextLong()) + ".temp");
			} while(file.exists());
		}
		else file = dest;	//	nothing to replace, so write the destination directly
	}
}
