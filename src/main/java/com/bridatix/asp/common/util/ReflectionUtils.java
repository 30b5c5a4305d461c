/*
 * Reads a static field declared directly on the class via reflection, returning the default
 * whenever lookup or access throws.
 */
package com.bridatix.asp.common.util;

import java.lang.reflect.Field;

public class ReflectionUtils {

  @SuppressWarnings("unchecked")
  public static <T> T getConstant(Class<?> containingClass, String name, T defaultValue) {
    try {
      Field field = containingClass.getDeclaredField(name);
      return (T) field.get(null);
    } catch (Exception e) {
      return defaultValue;
    }
  }
}
