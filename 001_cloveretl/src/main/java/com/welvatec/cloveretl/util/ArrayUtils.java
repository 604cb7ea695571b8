package com.welvatec.cloveretl.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetel.exception.JetelRuntimeException;

/**
 * Array-related utilities.
 * 
 *
 */
public class ArrayUtils {
  
  private ArrayUtils() {
    // no instances
  }
  
  /**
   * Converts collection to array.
   * Primitive types require special treatment since {@link Collection#toArray(Object[])} doesn't support them.   
   * Arrays of primitive types created by this method do not support <code>null</code> values.
   * 
   *  Setting a <code>null</code> will be ignored.  
   * @param col collection to convert
   * @param elemType array component type
   * @return created array instance
   */
  public static Object toArray(Collection<?> col, Class<?> elemType) {
    // The array length is the collection size. Null elements in a primitive array keep the default
    // 0 or false.
    Object r = Array.newInstance(elemType, col.size());
    if (elemType.isPrimitive()) {
      int pos = 0;
      for (Object value : col) {
        if (value != null) {
          // Array.set unboxes the value. A wrapper that cannot widen to the component type, such
          // as a Long into int[], throws IllegalArgumentException.
          Array.set(r, pos, value);
        }
        pos++;
      }
    } else {
      // The array is exactly col.size() long, so toArray fills r in place and its return value can
      // be ignored. A wrong element type throws ArrayStoreException.
      col.toArray((Object[]) r);
    }
    return r;
  }
  
  /**
   * Converts a collection to a nested array. Dimensions are determined based on the collection.
   * Structure of the collection must match exactly - if one sub-list is empty, all other lists must be empty in the same dimension.
   * Otherwise unpredictable results may occur.
   *   
   * @see #toArray(Collection, Class)
   * @param col collection to convert
   * @param elemType array component type
   * @return instance of a nested array
   */
  public static Object toNestedArray(Collection<?> col, Class<?> elemType) {
    List<Integer> dims = ArrayUtils.getDimensions(col);
    return toArrayWithSizes(col, elemType, dims);
  }
  
  /**
   * Converts a collection to a nested array of given dimensions.
   * Structure of the collection must match exactly and array dimension sizes must be sufficient.
   *   
   * @see #fillArray(Collection, Object)
   * @param col collection to convert
   * @param elemType array component type
   * @param dimensions dimension sizes
   * @return instance of a nested array
   */
  public static Object toArrayWithSizes(Collection<?> col, Class<?> elemType, List<Integer> dimensions) {
    // The sizes must be unboxed into int[] for Array.newInstance. For dims [2, 3] this builds a
    // 2×3 array.
    int[] intSizes = (int[]) toArray(dimensions, int.class);
    Object array = Array.newInstance(elemType, intSizes);
    ArrayUtils.fillArray(col, array);
    return array;
  }
  
  /**
   * Fills a (nested or not) array with values from a collection
   *   
   * @see #toArray(Collection, Class)
   * @param col collection to convert
   * @param array target array
   */
  public static void fillArray(Collection<?> col, Object array) {
    int pos = 0; 
    for (Object value : col) {
      if (value instanceof Collection) {
        Collection<?> nestedCol = (Collection<?>) value;
        // The nested collection fills the matching sub-array. The array must have at least as many
        // dimensions as the collection nests.
        fillArray(nestedCol, Array.get(array, pos));
      } else if (value != null) {
        Array.set(array, pos, value);
      }
      pos++;
    }
  }
  
  /**
   * Computes maximum dimension sizes of a collection.
   *   
   * @see #toArray(Collection, Class)
   * @param col collection to analyze
   * @return list of dimension sizes
   */
  public static List<Integer> getDimensions(Collection<?> col) {
    List<Integer> result = new ArrayList<Integer>();
    collectDimensions(col, 0, result);
    return result;
  }
  
  /**
   * Walks the tree and keeps the largest size seen at each depth. For [[1,2],[3,4,5]] the result
   * is [2, 3], and the shorter row keeps defaults in its unused slots.
   */
  private static void collectDimensions(Collection<?> col, int dim, List<Integer> result) {
    // This depth is reached for the first time, so it gets an entry.
    if (dim >= result.size()) {
      result.add(col.size());
    }
    Integer maximalSize = result.get(dim);
    Integer currentSize = col.size();
    if (currentSize.compareTo(maximalSize) > 0) {
      result.set(dim, currentSize);
    }
    for (Object elem : col) {
      // Only collections add depth; plain elements and nulls do not.
      if (elem instanceof Collection) {
        collectDimensions((Collection<?>) elem, dim + 1, result);
      }
    }
  }
  
  /**
   * Create an array type with requested number of dimensions.
   * 
   * @param baseClass component type
   * @param numDimensions number of dimensions
   * @return the type as requested
   */
  public static Class<?> getArrayType(Class<?> baseClass, int numDimensions) {
  	Class<?> result = baseClass;
  	// Each pass wraps one more array level. With int and 2 the result is int[][]; 0 or a negative
  	// count returns baseClass itself.
  	for (int i = numDimensions; i-- > 0; ) {
  		result = Array.newInstance(result, 0).getClass();
  	}
  	return result;
  }
  
  /**
   * Creates an array type with requested number of dimensions by building its binary name.
   * The name is resolved using the class loader of the component type.
   * @param baseClass component type
   * @param numDimensions number of dimensions
   * @return the type as requested
   */
  public static Class<?> getArrayClassByName(Class<?> baseClass, int numDimensions) {
	  // Capacity covers the name plus one '[' per dimension and the 'L' and ';' around it.
	  StringBuilder b = new StringBuilder(baseClass.getName().length() + numDimensions + 2);
	  for (int i = numDimensions; i-- > 0;) {
		  b.append('[');
	  }
	  // Builds a binary name such as "[[Ljava.lang.String;" for String with 2 dimensions.
	  if (!baseClass.isPrimitive()) {
		  // array class names already carry their own element descriptor
		  if (!baseClass.isArray()) {
			  // A plain class is written as L<name>; but an array class already carries its own
			  // descriptor, so only plain classes are wrapped.
			  b.append('L');
		  }
		  b.append(baseClass.getName());
		  if (!baseClass.isArray()) {
			  b.append(';');
		  }
	  } else {
		  // Primitives use their JVM descriptor letters; int with 2 dimensions gives "[[I".
		  if (baseClass == byte.class)
			  b.append("B");//$NON-NLS-1$
		  else if (baseClass == short.class)
			  b.append("S");//$NON-NLS-1$
		  else if (baseClass == int.class)
			  b.append("I");//$NON-NLS-1$
		  else if (baseClass == long.class)
			  b.append("J");//$NON-NLS-1$
		  else if (baseClass == float.class)
			  b.append("F");//$NON-NLS-1$
		  else if (baseClass == double.class)
			  b.append("D");//$NON-NLS-1$
		  else if (baseClass == char.class)
			  b.append("C");//$NON-NLS-1$
		  else if (baseClass == boolean.class)
			  b.append("Z");//$NON-NLS-1$
		  else
			  throw new InternalError("Unknown primitive type " + baseClass); //$NON-NLS-1$
	  }
	  try {
		  // Primitives have a null class loader, which makes forName use the bootstrap loader.
		  return Class.forName(b.toString(), true, baseClass.getClassLoader());
	  } catch (ClassNotFoundException ex) {
		  // should not happen
		  throw new JetelRuntimeException("unexpected internal error", ex);
	  }
  }
}
