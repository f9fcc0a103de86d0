package digi.digichat;

import java.io.Serializable;

/**
 * The registration format of older versions. It is only read from old registration.digi files
 * and converted by ChatServer.toCommonSerialInfo.
 */
class SerialInfo implements Serializable {

	/**
	 * Old registration files are read back by these field names and types, so renaming, retyping
	 * or dropping any of them stops those files from loading.
	 */
	String name;
	long serialNumber;
	int orderNumber;
}
