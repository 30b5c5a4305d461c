package com.bridatix.asp.common.util;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A class to manage an array of ints with a size that is dynamically adjusted
 * according to how many elements are in it. When it runs out of room it grows
 * by m_increment ints.
 */
public final class IntVector implements Parcelable {
	
  /**
   * Stream format version; readFromInputStream rejects any higher value.
   */
  private static final int INT_VECTOR_FILE_VERSION = 2;
  private static final int INT_VECTOR_PARCEL_VERSION = 1;
  /**
   * Rebuilds a vector written by writeToParcel. Fields must be read in exactly the order and count
   * they were written.
   */
  public static final Parcelable.Creator<IntVector> CREATOR = new Parcelable.Creator<IntVector>() {
  	
  	public final  IntVector createFromParcel(Parcel source) {
  		int version = source.readInt();
  		// Older or equal versions are accepted; a higher version means a layout this reader does
  		// not know.
  		if (version > INT_VECTOR_PARCEL_VERSION) {
  			throw new BadParcelableException("Invalid version in parcel: "+version);
  		  		
  		}
  		IntVector intvector = new IntVector();
  		intvector.m_sorted = source.readByte() == 1;
  		intvector.m_increment = source.readInt();
  		int max = source.readInt();
  		intvector.m_unique = source.readByte() == 1;
  	  		
  		intvector.m_sorted = source.readByte() == 1;
  		if (intvector.m_increment <= 0) {
  			throw new BadParcelableException("Invalid increment in parcel: " + intvector.m_increment);
  		}
  		// Each int takes 4 bytes, so a size larger than the remaining bytes divided by 4 cannot be
  		// real. It is rejected before allocating, so a bad count cannot force a huge array.
  		if (max < 0 || max > source.dataAvail() / 4) {
  			throw new BadParcelableException("Invalid size in parcel: " + max);
  		}
  		// The array is sized exactly to the element count, so the first insert will grow it by
  		// m_increment.
  		intvector.m_array = new int[max];
  		for(int i=0; i<max; ++i) {
  			intvector.m_array[i] = source.readInt();
  		}
  		
  		intvector.m_index = max;
  		return intvector;
  	}

	public final IntVector[] newArray(int size) {
		return new IntVector[size];
	}

  };
  
  public final int describeContents() {
  	return 0;
  }
  
  /**
   * Field order here is the parcel layout read by CREATOR; change both together.
   */
  public final void writeToParcel(Parcel dest, int arg1) {
  	dest.writeInt(INT_VECTOR_PARCEL_VERSION);
  	dest.writeByte((byte) (this.m_sorted ? 1 : 0));
  	dest.writeInt(this.m_increment);
  	dest.writeInt(this.m_index);
  	dest.writeByte((byte) (this.m_unique ? 1 : 0));
  	dest.writeByte((byte) (this.m_sorted ? 1 : 0));
  	
  	for(int i=0; i<this.m_index; ++i) {
  		dest.writeInt(this.m_array[i]);
  	}
  }


  /**
   * Null-tolerant helper: a null vector counts as empty.
   */
  public static int size(IntVector items ){
  	if (items != null){
  		return items.size();
  	}
  	else{
  		return 0;
  	}
  }
  
  /**
   * A null vector contains nothing.
   */
  public static boolean contains(IntVector items, int item ){
  	if (items != null){
  		return items.contains(item);
  	}
  	else{
  		return false;
  	}
  }
  
  /**
   * Replaces this vector's contents with data written by toOutputStream.
   */
  public final void readFromInputStream(DataInput input) throws IOException {
    
    int version = input.readInt();
    if (version > INT_VECTOR_FILE_VERSION) {
      throw new IOException("Invalid version in stream: " + version);
    }
    
    // Reset first so ensureCapacity copies no old ints, and a failure part way through leaves an
    // empty vector.
    m_index = 0;
    m_sorted = input.readBoolean();
    m_increment = input.readInt();
    int max = input.readInt();
    m_unique = input.readBoolean();
    
    if (m_increment <= 0) {
      throw new IOException("Invalid increment in stream: " + m_increment);
    }
    if (max < 0) {
      throw new IOException("Invalid size in stream: " + max);
    }
    ensureCapacity(max);
    for (int i = 0; i < max; ++i) {
      m_array[i] = input.readInt();
    }
    m_index = max;
  }

  /**
   * Returns null instead of throwing when the stream is bad or the stored size cannot be
   * allocated.
   */
  public static IntVector fromInputStream(DataInput input) {
    IntVector vect = null;
    try {
      vect = new IntVector();
      vect.readFromInputStream(input);
    } catch (IOException e) {
      return null;
    } catch (OutOfMemoryError e) {
      return null;
    }
    return vect;
  }  
  
  
  /**
   * The copy gets its own array, trimmed to the current size.
   */
  public final IntVector clone() {
  	
  	int[] copy = null;
  	if( m_array != null && m_index > 0 ) {
  		copy = new int[m_index];
  		System.arraycopy( m_array, 0, copy, 0, m_index );
  	}
  	
  	// This constructor marks the vector unsorted, so both flags are restored afterwards.
  	IntVector newVector = new IntVector(copy, this.m_increment);
  	newVector.m_sorted = this.m_sorted;
  	newVector.m_unique = this.m_unique;
  	
  	return newVector;
  	
  }
  
  
  public final void toOutputStream(DataOutput output) throws IOException {
    
    // write out versionable IntVector file header
    output.writeInt(INT_VECTOR_FILE_VERSION);

    // write out sorted flag
    output.writeBoolean(m_sorted);

    // write out increment
    output.writeInt(m_increment);

    // write out number of ints
    output.writeInt(m_index);
    
    // write out the unique flag
    output.writeBoolean(m_unique);

    for (int i = 0; i < m_index; i++) {
      output.writeInt(m_array[i]);
    }
  }

  /**
   * The unique flag only affects insert on a sorted vector.
   */
  public final boolean isUnique() { return m_unique; }
  public final void setUnique(boolean unique) { m_unique = unique; }  

  /**
   * Leaves m_array null and m_increment 0; a reader must fill both before the vector is used.
   */
  private IntVector() {
    // needed for de-serialization
  }

  private int[]    m_array;
  private boolean  m_sorted;
  private boolean  m_unique = true;
  private int      m_index; // current index ...one past the last int in the array
  private int      m_increment; // number of ints to add on when we need to grow

  public IntVector(int initialSize, int increment) {
    this(initialSize, increment, true);
  }

  public IntVector(int initialSize, int increment, boolean sorted) {
    this(initialSize, increment, sorted, true);
  }
  
  public IntVector(int initialSize, int increment, boolean sorted, boolean unique) {
    m_increment = increment;
    m_array     = new int[initialSize];
    m_sorted    = sorted;
    m_unique    = unique;
  }
  
  /**
   * Copies only the used ints but keeps the source's capacity.
   */
  public IntVector(IntVector vect) {
    m_array       = new int[vect.m_array.length];
    m_increment  = vect.m_increment;
    m_index      = vect.m_index;
    m_sorted     = vect.m_sorted;
    m_unique     = vect.m_unique;
    if (m_index > 0) {
      System.arraycopy(vect.m_array, 0, m_array, 0, m_index);
    }
  }
  
  /**
   * Holds the given array itself, not a copy, so later writes to either show in both. Every slot
   * counts as an element, and the vector starts unsorted.
   */
  public IntVector(int[] array, int inc) {
	  if( array != null ){
		  m_array = array;
	  }
	  else{
		  m_array = new int[0];
	  }
	  m_increment = inc;
	  m_index = m_array.length;
	  m_sorted = false;
  }

  /**
   * Merges two sorted vectors into a new sorted one. On equal values b's element is taken first.
   * With unique, a value equal to the last output is dropped, e.g. [1,3] and [3,4] give [1,3,4].
   */
  public static IntVector sortedMerge(IntVector a, IntVector b, boolean unique) {
    if (!a.m_sorted || !b.m_sorted) {
      throw new IllegalStateException("sortedMerge requires both vectors to be sorted");
    }
    IntVector out = new IntVector(Math.max(a.m_index + b.m_index, a.m_array.length), a.m_increment, true, unique);
    int ai = 0, bi = 0, oi = 0;
    while (ai < a.m_index || bi < b.m_index) {
      final int v;
      if (bi < b.m_index && (ai >= a.m_index || a.m_array[ai] >= b.m_array[bi])) {
        v = b.m_array[bi++];
      } else {
        v = a.m_array[ai++];
      }
      if (!unique || oi == 0 || out.m_array[oi-1] < v) {
        out.m_array[oi++] = v;
      }
    }
    out.m_index = oi;
    return out;
  }

  /**
   * Keeps a's order and takes each element of a that b contains. The lookup in b is binary when b
   * is sorted and linear otherwise.
   */
  public static IntVector orderedIntersection(IntVector a, IntVector b) {
    IntVector out = new IntVector(a.m_index, a.m_increment, a.m_sorted, a.m_unique);
    int oi = 0;
    for (int i = 0; i < a.m_index; i++) {
      if (b.contains(a.m_array[i])) {
        out.m_array[oi++] = a.m_array[i];
      }
    }
    out.m_index = oi;
    return out;
  }

  /**
   * Walks both sorted vectors in step, advancing the side with the smaller value; only equal
   * values are output.
   */
  public static IntVector sortedIntersection(IntVector a, IntVector b, boolean unique) {
    if (!a.m_sorted || !b.m_sorted) {
      throw new IllegalStateException("sortedIntersection requires both vectors to be sorted");
    }
    IntVector out = new IntVector(Math.min(a.m_index, b.m_index), a.m_increment, true, unique);
    int ai = 0, bi = 0, oi = 0;
    while (ai < a.m_index && bi < b.m_index) {
      if (a.m_array[ai] == b.m_array[bi]) {
        final int v = a.m_array[ai];
        if (!unique || oi == 0 || out.m_array[oi-1] < v) {
          out.m_array[oi++] = v;
        }
        ai++;
        bi++;
      } else if (a.m_array[ai] < b.m_array[bi]) {
        ai++;
      } else { // (a.m_array[ai] > b.m_array[bi])
        bi++;
      }
    }
    out.m_index = oi;
    return out;
  }

  /**
   * Grows to a whole number of increments past the request. For example length 10, capacity 25 and
   * increment 8 give 10 + (15/8 + 1) * 8 = 26. If that would pass Integer.MAX_VALUE, exactly
   * capacity is allocated.
   */
  public final void ensureCapacity(int capacity) {
    int currentLen = (m_array != null) ? m_array.length : 0;
    if (m_array == null || currentLen < capacity) {
      // figure out how big to make our new vector
      long grownLen = currentLen + ((long) (capacity - currentLen) / m_increment + 1) * m_increment;
      int newLen = (grownLen > Integer.MAX_VALUE) ? capacity : (int) grownLen;
      int[] newArray = new int[newLen];

      // copy over the existing ints, if any
      if (m_index > 0 && m_array != null) {
        System.arraycopy(m_array, 0, newArray, 0, m_index);
      }

      m_array = newArray;
    }
  }

  /**
   * Append a range of ints from another vector to the end of this vector.
   *
   * @param vect the IntVector to append
   * @param start the index into the array the first int to append
   * @param length the number of ints to append
   */
  public final void appendRange(IntVector vect, int start, int length) {
    // Appending would break sorted order.
    if (m_sorted) {
      throw new IllegalStateException("IntVector: don't use append if sorted");
    }
    // Length is clamped to the elements available from start.
    if (length > vect.m_index - start) {
      length = vect.m_index - start;
    }
    appendRangeInner(vect.m_array, start, length);
  }

  /**
   * Append an array of ints to the end of this vector.
   *
   * @param array the int array to append
   * @param start the index into the array the first int to append
   * @param length the number of ints to append
   */
  public final void appendRange(int[] array, int start, int length) {
    if (m_sorted) {
      throw new IllegalStateException("IntVector: don't use append if sorted");
    }
    // Length is clamped to the array's end.
    if (length > array.length - start) {
      length = array.length - start;
    }
    appendRangeInner(array, start, length);
  }

  private void appendRangeInner(int[] array, int start, int length) {
    if (m_sorted) {
      throw new IllegalStateException("IntVector: don't use append if sorted");
    }
    if (length > 0) {
      ensureCapacity(m_index + length);
      System.arraycopy(array, start, m_array, m_index, length);
      m_index += length;
    }
  }

  /**
   * Out-of-range starts do nothing, and length is clamped to the end. When the removed range
   * reaches the end, nothing needs shifting.
   */
  public final void removeRange(int start, int length) {
    if (start == 0 && length >= m_index) {
      m_index = 0;
    } else if (start < m_index) {
      if (start + length > m_index) {
        length = m_index - start;
      }
      if (length != m_index - start) {
        System.arraycopy(m_array, start+length,
            m_array, start, m_index - start - length);
      }
      m_index -= length;
    }
  }

  /**
   * Returns the index used, or -1 if a unique sorted vector already holds the value. Unsorted
   * vectors always append, with no duplicate check.
   */
  public final int insert(int i) {

    int insertPoint;
    if (m_sorted) {
      // if sorted, binary search and then insert at the resulting point of the search
      insertPoint = search(i);
      if (m_unique && insertPoint >= 0 && m_array[insertPoint] == i) {
        // nothing to do
        return -1;
      }
      // search gives the last element not above i, so insertion goes just after it. For example,
      // inserting 6 into [2,5,9] gives 1 from search, so 6 goes in at 2.
      insertPoint++;
    } else {
      // append at end
      insertPoint = m_index;
    }

    if (!insertElementAt(i, insertPoint)) {
      return -1;
    }
    return insertPoint;
  }

  /**
   * Adds i at the end. A sorted vector stays sorted only if i is not below its last element.
   */
  public final void append(int i) {
    insertElementAt(i, m_index);
  }

  /**
   * Places i at index without checking sorted order; callers must keep a sorted vector ordered.
   */
  public final boolean insertElementAt(int i, int index) {
    // if we're full, we need to grow
    if (m_index == m_array.length) {
      grow();
    }

    // if we're not inserting at the end, shift the following ints up by one to make room
    if (index < m_index) {
      System.arraycopy(m_array, index, m_array, index + 1, m_index - index);
    }

    m_array[index] = i;
    m_index++;
    return true;
  }

  public final boolean contains(int element) {
    int index = search(element);
    return index >= 0 && m_array[index] == element;
  }

  public final int find(int element) {
    int index = search(element);
    return (index >= 0 && m_array[index] == element) ? index : -1;
  }

  public final boolean removeLastElement() {
    boolean didRemove = false;
    if (m_index > 0) {
      m_index--;
      didRemove = true;
    }
    return didRemove;
  }

  public final boolean remove(int element) {
    boolean feedback = false;
    int index = search(element);
    if (index >= 0 && m_array[index] == element) {
      feedback = removeElementAt(index);
    }
    return feedback;
  }

  public final int remove(IntVector vect) {
    int ct = 0;
    // Removing from itself would shift the array being iterated, so the vector is simply cleared.
    if (vect == this) {
      ct = m_index;
      m_index = 0;
    } else {
      for (int i = 0; i < vect.m_index; i++) {
        if (remove(vect.m_array[i])) {
          ct++;
        }
      }
    }
    return ct;
  }

  /**
   * Later elements shift down one; the capacity is kept.
   */
  public final boolean removeElementAt(int index) {
    if (index < 0 || index >= m_index) {
      return false;
    }

    // move the next element into the element we're removing
    if (index < m_index) {
      System.arraycopy(m_array, index + 1, m_array, index, m_index - index - 1);
    }

    m_index--;

    return true;
  }

  public final void removeAll() {
    m_index = 0;
  }

  public final int replaceElementAt(int i, int index) {
    if (index < 0 || index >= m_index) {
      throw new ArrayIndexOutOfBoundsException();
    }
    int prev = m_array[index];
    m_array[index] = i;
    return prev;
  }

  public final int size() {
    return m_index;
  }

  public final int elementAt(int index) {
    if (index < 0 || index >= m_index) {
      throw new ArrayIndexOutOfBoundsException("Can't read element at index " + index + ". size="+m_index);
    }
    return m_array[index];
  }

  /**
   * Grows by exactly m_increment each time.
   */
  private void grow() {
    int[] newArray = new int[m_array.length + m_increment];
    System.arraycopy(m_array, 0, newArray, 0, m_array.length);
    m_array = newArray;
  }

  /**
   * Search for a int in the vector.  If the vector is sorted, uses a binary search.  If not, uses
   * a linear search.
   *
   * @param element the element to find
   * @return if sorted, the index of the found element, or if it wasn't found the index of the
   * last element smaller than it (-1 if there is none) -- useful for inserts.
   * If not sorted returns the index, or -1 if not found.
   */

  private int search(int element) {
    int result;
    if (!m_sorted) {
      result = -1;
      for (int i = 0; i < m_index; ++i) {
        if (m_array[i] == element) {
          result = i;
          break;
        }
      }
    } else {
      int first = 0;
      int last  = m_index - 1;

      // Checking both ends first means the loop below runs only while array[first] < element <
      // array[last].
      if (m_index == 0) {
        // empty list
        result = -1;
      } else if (m_array[last] == element) {
        result = last;
      } else if (m_array[last] < element) {
        result = last;
      } else if (m_array[first] == element) {
        result = first;
      } else if (m_array[first] > element) {
        result = -1;
      } else {
        // For example, searching 5 in [1,4,7,10]: middle 1 has 4, so first=1; middle 2 has 7, so
        // last=2; the loop stops with result 1.
        while (last - first > 1) {
          // An unsigned shift keeps the midpoint right even if the sum passes Integer.MAX_VALUE.
          final int middle = (last + first) >>> 1;
          if (m_array[middle] == element) {
            first = middle;
            break;
          } else if (m_array[middle] > element) {
            last = middle;
          } else {
            first = middle;
          }
        }
        result = first;
      }
    }
    return result;
  }

  /**
   * Delimiters go only between elements, never at the end.
   */
  public final String toDelimSeparatedString(char delim) {
    StringBuffer buf = new StringBuffer();
    for (int i = 0; i < size(); i++) {
      buf.append(elementAt(i));
      if (i < size()-1) {
        buf.append(delim);
      }
    }
    return buf.toString();
  }

  public final int[] toArray() {
    int[] array = new int[m_index];
    if (m_index > 0) {
      System.arraycopy(m_array, 0, array, 0, array.length);
    }
    return array;
  }

  public final String toString() {
    return (size() > 0) ? toDelimSeparatedString(',') : "!!empty!!";
  }

  public final int lastElement() {
    if (m_index <= 0) {
      throw new ArrayIndexOutOfBoundsException();
    }
    return m_array[m_index - 1];
  }
}
