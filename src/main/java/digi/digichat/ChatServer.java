/*
 * Provides main by delegating to the com.lanvitec ChatServer. Also converts digi.digichat
 * SerialInfo and Key objects into their com.lanvitec.digichat.common equivalents, returning null
 * for any other argument.
 */
package digi.digichat;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Random;

public class ChatServer extends com.lanvitec.digichat.server.ChatServer {
	
	public static void main(String[] args) {
		com.lanvitec.digichat.server.ChatServer.main(args);
	}
	
	public static com.lanvitec.digichat.common.SerialInfo toCommonSerialInfo(Object info) {
		com.lanvitec.digichat.common.SerialInfo theNewInfo = null;
		
		if (info instanceof digi.digichat.SerialInfo) {
			digi.digichat.SerialInfo oldInfo = (digi.digichat.SerialInfo)info;
			// Copies the name, serial number and order number field by field.
			theNewInfo = new com.lanvitec.digichat.common.SerialInfo(oldInfo.name, oldInfo.serialNumber, oldInfo.orderNumber);
		}
		
		return theNewInfo;
	}
	
	public static com.lanvitec.digichat.common.Key toCommonKey(Object oldKey) {
		com.lanvitec.digichat.common.Key theNewKey = null;
		
		try {
			if (oldKey instanceof Key) {
				Key theOldKey = (Key) oldKey;

				Random random = new Random();
				// The file name is a random long in hex, created relative to the working
				// directory.
				File file = new File(Long.toHexString(random.nextLong()) + ".temp");
				RandomAccessFile rand = null;

				rand = new RandomAccessFile(file, "rw");
				rand.seek(0);

				// save writes the four longs, and the common Key constructor reads them back from
				// position 0.
				theOldKey.save(rand);

				rand.seek(0);
				theNewKey = new com.lanvitec.digichat.common.Key(rand);

				rand.close();
				file.delete();
			} else {
				System.out.println("not digi.digichat.Key");
			}
		} catch (Throwable t) {
			System.out.println("throw!");
			theNewKey = null;
		}
		
		return theNewKey;
	}
}
