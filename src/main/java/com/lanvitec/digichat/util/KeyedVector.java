/*
 * Keeps objects in two parallel arrays sorted ascending by int key, so lookup, insertion and
 * removal each scan linearly and shift entries. put chooses the key: the given one, or the next
 * value of a counter when the given key is negative. It writes that key back into Keyed objects
 * and replaces any entry that already holds the key. Index access through valueAt and removeAt
 * sees the same sorted order. Most lookup and mutating methods synchronize on the instance.
 */
package com.lanvitec.digichat.util;

/**
<code>KeyedVector</code> is a class similar to java.util.Vector that keeps its objects 
sorted by an integer key and allows keyed (HashTable-like) or indexed (java.util.Vector) 
access to them. Objects implementing Keyed in this package are looked up by their key 
and get their key assigned when they are stored.
*/

public class KeyedVector implements Cloneable {
	private int[] 			keys;
	private Object[] 		values;
	private int 			size = 0;
	/**
	 * The next key put hands out for a negative key; put moves it past any larger key stored, so
	 * an auto key is always above every key put so far.
	 */
	private int				nextKey = 0;

	public void setModified(boolean modified) {
	}

	/**
	 * Do nothing in this class
	 */
	public void touch() {
	}

	public boolean isEmpty() {
		return (size == 0);
	}

	public boolean containsKey(int key) {
		return (indexOfKey(key) != -1);
	}

	public synchronized int indexOf(Object o) {
		// Keyed objects are matched by key alone, so a different object with the same key counts
		// as found.
		if(o instanceof Keyed) {
			return indexOfKey(((Keyed)o).getKey());
		}

		for(int i = 0;i < size;i++) {
			if(values[i].equals(o)) {
				return i;
			}
		}

		return -1;
	}

	public synchronized int indexOfKey(int key) {
		for(int i = 0;i < size;i++) {
			if(keys[i] == key) {
				return i;
			}
			// Keys are sorted, so the scan stops at the first larger key.
			if(keys[i] > key) {
				return -1;
			}
		}
		return -1;
	}

	public synchronized Object valueAt(int index) {
		if(index < size) {
			return values[index];
		}
		else {
			throw new ArrayIndexOutOfBoundsException(index + " >= " + size);
		}
	}

	public synchronized Object getByKey(int key) {
		int index = indexOfKey(key);
		
		if(index == -1) 
			return null;
		else
			return valueAt(index);
	}

	public int addKeyed(Keyed o) {
		return put(o, o.getKey());
	}

	public synchronized int put(Object o, final int k) {
		int key = k;
		int keyIndex = size;
		
		// Example: with nextKey 5, put(o, -1) stores key 5 and moves nextKey to 6; put(o, 9) then
		// moves nextKey to 10.
		if(key < 0) {
			key = nextKey++;
		}
		else if(key >= nextKey) {
			nextKey = key+1;
		}

		if(o instanceof Keyed) {
			((Keyed)o).setKey(key);
		}

		for(int i = 0;i < size;i++) {
			// An equal key replaces the value in place and leaves size unchanged.
			if(key == keys[i]) {
				values[i] = o;
				return key;
			}

			// Equal keys have already returned, so this stops at the first larger key; if there is
			// none, keyIndex stays at size and the object is appended.
			if(key <= keys[i]) {
				keyIndex = i;
				break;
			}
		}
		
		insertAt(o, key, keyIndex);
		
		if(o instanceof Keyed) {
			((Keyed) o).setKey(key);
		}

		return key;
	}

	private final void insertAt(Object o, int key, int pos) {
		// When full, both arrays grow to twice their length plus one, from 10 to 21 for example,
		// so even a zero-length array left by cloning an empty vector can grow.
		boolean needNew = (size + 1 > values.length);
		Object[] newValues = values;
		int[] newKeys = keys;

		if ((pos < size + 1)) {
			if (pos <= size) {
				if (needNew) {
					newValues =
						new Object[(values.length * 2) + 1];
					newKeys =
						new int[(values.length * 2) + 1];

					if(pos > 0) {						
						System.arraycopy(values, 0, newValues, 0, pos);
						System.arraycopy(keys, 0, newKeys, 0, pos);
					}
				}

				// Shifts entries from pos onward right by one; after a reallocation the prefix was
				// already copied above, so this finishes the move into the new arrays.
				System.arraycopy(values,pos,newValues,pos + 1, size - pos);
				System.arraycopy(keys,pos,newKeys,pos + 1, size - pos);

				values = newValues;
				keys = newKeys;
				values[pos] = o;
				keys[pos] = key;
				size++;
			} else {
				throw new ArrayIndexOutOfBoundsException(pos + " > " + size);
			}
		} else {
			throw new ArrayIndexOutOfBoundsException(pos + " > " + size);
		}
	}

	public synchronized int size() {
		return size;
	}

	public final synchronized void removeAt(int index) {
		if(index < size) {
			if(index >= 0) {
				int length = (size - index - 1);

				if(length > 0) {
					System.arraycopy(values, (index + 1), values, index,
						length);
					System.arraycopy(keys, (index + 1), keys, index,
					length);
				}
				size--;
				// Clears the freed slot so the array keeps no reference to the removed object.
				values[size] = null;
				keys[size] = -1;
			} else {
				throw new ArrayIndexOutOfBoundsException(index);
			}
		} else {
			throw new ArrayIndexOutOfBoundsException(index + " >= " + size);
		}
	}

	public final synchronized boolean remove(Object o) {
		int index = indexOf(o);

		if(index >= 0) {
			removeAt(index);
			return true;
		}

		return false;
	}

	public final synchronized boolean removeKey(int key) {
		int index = indexOfKey(key);

		if (index >= 0) {
			removeAt(index);
			return true;
		}

		return false;
	}

	public KeyedVector() {
		this(10, 0, "KeyedVector");
	}

	public KeyedVector(String name) {
		this(10, 0, name);
	}

	public KeyedVector(int initialCapacity, int startKey) {
		this(initialCapacity, startKey, "KeyedVector");
	}

	public KeyedVector(int initialCapacity, int startKey, String name) {
		values = new Object[initialCapacity];
		keys = new int[initialCapacity];
		// startKey becomes the first key put assigns automatically.
		nextKey = startKey;
	}

	public synchronized void copyValuesTo(Object[] objs) {
		System.arraycopy(values, 0, objs, 0, size);
	}

	public synchronized Object clone() {
		try {
			KeyedVector cloned = (KeyedVector)super.clone();
			// The clone gets arrays trimmed to size that hold the same objects as this vector; its
			// next insert grows them.
			cloned.values = new Object[size];
			cloned.keys = new int[size];

			System.arraycopy(values, 0, cloned.values, 0, size);
			System.arraycopy(keys, 0, cloned.keys, 0, size);

			return cloned;
		}
		catch (CloneNotSupportedException e) {
			throw new InternalError();
		}
	}
}
