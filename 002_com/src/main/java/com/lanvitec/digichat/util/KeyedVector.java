package com.lanvitec.digichat.util;

/**
 * Keeps keys in strictly ascending order with each value stored at the same index as its key;
 * lookups and inserts depend on that order.
 */
public class KeyedVector implements Cloneable {
	
	private int count = 0;
	private Object [] values;
	private int [] keys;
	private int nextKey = 0;
	
	

	public void setNotifying (boolean gn) {
	}
	
	public void onChange() {
	}

	public synchronized int indexOfKey(int key) {
		// The loop stops at the first larger key because the keys are sorted, so a miss costs no
		// more than a hit.
		for (int i=0; i < count; i++)
			if (keys[i]==key) return i;
			else
				if(keys[i]>key) return -1;
		
		return -1;
	}

	public synchronized Object elementAt(int indx) {
		if (indx >= count)
			throw(new ArrayIndexOutOfBoundsException 
				  (indx + " >= " + count));

		return values[indx];
	}
	
	public synchronized Object get (int key) {
		int indx = indexOfKey (key);
		if (indx == -1) return null;
		return elementAt (indx);
	}

	public int add (Keyed obj) {
		return put (obj, obj.getKey());
	}

	// A negative key gets the next free key; a Keyed object is updated with the key it is stored under
	public synchronized int put (Object obj, int key) {
		int position = count;;
		// For example, with nextKey 10 a key of -1 becomes 10 and nextKey becomes 11; an explicit
		// key of 12 moves nextKey to 13.
		if (key<0) key = nextKey++;
			else if (key>=nextKey) nextKey=key+1; 
		if (obj instanceof Keyed) ((Keyed)obj).setKey(key);
		// Replaces the value on an equal key; otherwise inserts before the first larger key. For
		// keys [2,5,9] and key 7, position is 2, giving [2,5,7,9].
		for(int i=0; i < count ; i++) {
			if (key == keys[i]) {
				values[i]= obj;
				return key;
			}
			else if (key<= keys[i]) {
				position=i;
				break;
			}
		}
		insertAt (obj, key,position);
		if (obj instanceof Keyed) ((Keyed)obj).setKey(key);
		return key;
	}



	/**
	 * The caller must hold the lock and must pass an index between 0 and count.
	 */
	private final void insertAt(Object obj, int key, int index) {
		int newcount = count + 1;
		Object [] newvalues = values;
		int [] newkeys = keys;

		if (index >= newcount)
			throw(new ArrayIndexOutOfBoundsException 
				  (index + " > " + count));

		// When full, capacity doubles and only the prefix is copied here; the shift below writes
		// the tail straight into the new arrays.
		if (newcount > values.length){
			newvalues = new Object [values.length * 2];
			newkeys= new int[values.length*2];
			// Don't need to copy the trailing array, if any
			if (index > 0){
				System.arraycopy
					(values, 0, newvalues, 0, index);
				System.arraycopy
					(keys, 0, newkeys, 0, index);
			}
		}
		
		// Moves the tail up one slot. For capacity 4, count 4 and index 1, elements 1..3 land at
		// 2..4 of the new length-8 arrays.
		System.arraycopy
			(values, index, 
			 newvalues, index + 1, count - index);
		System.arraycopy
			(keys, index, 
			 newkeys, index + 1, count - index);
		
		values = newvalues;
		keys=newkeys;
		
		values[index] = obj;
		keys[index]= key;
		count++;
	}


	public synchronized int size() {
		return count;
	}

	/**
	 * Closes the gap by shifting later entries down, so the key order is kept.
	 */
	public final synchronized void removeAt(int index) {
		if (index >= count)
			throw(new ArrayIndexOutOfBoundsException 
				  (index + " >= " + count));
		else if (index < 0)
			throw(new ArrayIndexOutOfBoundsException 
				  (index));

		int movecount = count - index - 1;

		if (movecount > 0) {
			System.arraycopy(values, index + 1, 
							 values, index, movecount);
			System.arraycopy(keys, index + 1, 
							keys, index, movecount);
		}

		// Now set the last slot as null and mark the vector as one smaller
		count--;
		// Clears the vacated slot so the array no longer holds the removed object.
		values[count] = null;
		keys[count]=-1;
	}


	public final synchronized boolean remove(int key) {
		int index = indexOfKey(key);
		if (index >= 0) {
			removeAt(index);
			return true;
		} else return false;
	}


	
	

	/*************************************
	 * Clone with copies of the value and key arrays
	 *************************************/
	public synchronized Object clone() {
		KeyedVector cloned = null;
		try { 
			cloned = (KeyedVector) super.clone();
			// The cloned arrays are sized to count, so the clone has no spare capacity.
			cloned.values = new Object [count];
			cloned.keys = new int [count];
			System.arraycopy(values, 0, cloned.values,0,count);
			System.arraycopy(keys, 0, cloned.keys,0,count);
			} 
		catch(CloneNotSupportedException e) {
			throw new InternalError();
		}
		return cloned;
	}
	
	 public KeyedVector () {
	 this (10, 0,"KeyedVector");
	 }
	
	public KeyedVector (int size, int nextkey) {
		this (size, nextkey, "KeyedVector");
	}

	public KeyedVector (int size, int nextkey, String name) {
		values = new Object [size];
		keys = new int[size];
		nextKey=nextkey;
	}
}
