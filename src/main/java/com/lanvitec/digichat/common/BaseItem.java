package com.lanvitec.digichat.common;

import com.lanvitec.digichat.util.Keyed;

/**
 * A keyed record of a site's lists: an id (its key in a KeyedVector), a name and 64 flag bits.
 */
public class BaseItem implements Keyed, Cloneable {

	protected int id;
	protected String name;
	protected long flags;

	public BaseItem(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public int getKey() {
		return id;
	}

	public void setKey(int k) {
		id = k;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getFlags() {
		return flags;
	}

	public void setFlags(long flags) {
		this.flags = flags;
	}

	/**
	 * bit must be 0 to 63, since Java masks a long shift count to six bits and 64 acts as 0.
	 */
	public boolean hasFlag(int bit) {
		return (flags & (1L << bit)) != 0;
	}

	public void addFlag(int bit) {
		flags |= 1L << bit;
	}

	public void removeFlag(int bit) {
		flags &= ~(1L << bit);
	}

	public void setFlag(int bit, boolean on) {
		if (on)
			addFlag(bit);
		else
			removeFlag(bit);
	}

	/**
	 * Shallow copy: the clone shares name and any object fields a subclass adds.
	 */
	public Object clone() {
		try {
			return super.clone();
		}
		catch (CloneNotSupportedException e) {
			// Cannot happen, since this class implements Cloneable.
			throw new InternalError();
		}
	}

	public String toString() {
		return name;
	}
}
