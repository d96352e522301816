/*
 * Builds a patch object that holds only the public field values that changed from an origin object
 * to a newer one, compared by reflection. patchClass walks each public field and lets patchField
 * decide whether the newer value differs. On the first difference it allocates a fresh instance
 * without running a constructor, and every differing field is set on it. Unchanged fields stay at
 * type defaults, and a null result means nothing differed; nested objects become nested patches,
 * while changed arrays and maps are carried over whole.
 */
package com.lorsara.util.connect2.gson.metadata;

import android.util.Log;

import com.lorsara.util.connect2.ApiRequest;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;

public class DirtyPatcher {
    private static final String TAG = "DirtyPatcher";

    //DirtyPatcher builds a patch of the public fields that differ, with following data types:
    // 1. number: byte, int, float, double, long
    // 2. string
    // 3. array
    // 4. map
    public static <T extends ApiRequest> T patchClass(T origin, T newbie){
        // A null origin makes the whole newbie the patch. Example: origin {name "a", count 1} and
        // newbie {name "b", count 1} give a new instance with name "b" and count left at 0.
        if(origin == null){
            return newbie;
        } else {
            T result = (T) patchClass(origin.getClass(), origin, newbie);
            if(result == null){
                return null;
            }
            return result;
        }
    }

    /**
     * Returns null when newbie is null or no field differs, and newbie itself when origin is null.
     */
    private static Object patchClass(Class<?> clazz, Object origin, Object newbie){
        if(newbie == null){
            return null;
        } else if(origin == null){
            return newbie;
        }

        // Allocated lazily, so an object with no changed fields yields null instead of an empty
        // instance.
        Object newClassInstance = null;//instance as return value if necessary

        Field[] fields = clazz.getFields();
        for(int i = 0; i < fields.length; i++) {
            Field f = fields[i];
            try {
                Object vOrigin = f.get(origin);
                Object vNewbie = f.get(newbie);
                Object result = patchField(f, vOrigin, vNewbie);
                if (result != null) {
                    if(newClassInstance == null){
                        // If allocation throws, the catch below logs this field and skips it, and
                        // the next differing field tries to allocate again.
                        newClassInstance = newUnsafeInstance(clazz);
                    }
                    f.set(newClassInstance, result);
                }
            } catch(Exception ex){
                Log.e(TAG, f.getName() + " patch failed: " + ex.getMessage());
                ex.printStackTrace();
            }
        }
        return newClassInstance;
    }

    private static boolean isBasicDataType(Class cls){
        return              cls.isPrimitive() ||
                            cls.equals(String.class) ||
                cls.equals(Boolean.class)   ||
                cls.equals(Integer.class)   ||
                cls.equals(Character.class) ||
                cls.equals(Byte.class)      ||
                cls.equals(Short.class)     ||
                cls.equals(Double.class)    ||
                cls.equals(Long.class)      ||
                cls.equals(Float.class);
    }

    /**
     * Returns the value to put in the patch, or null for no change. Because f.get boxes
     * primitives, a primitive field is never null here and reaches the equals check below.
     */
    private static Object patchField(Field field, Object origin, Object newbie){
        //if newbie is null, there is nothing to patch.
        if(newbie == null){
            return null;
        }

        //if field is synthetic, we will not patch it.
        if(field.isSynthetic()){
            return null;
        }

        //at here, newbie is not null; if origin is null, newbie is the patch.
        if(origin == null){
            return newbie;
        }

        // The branch follows the newbie's runtime class. Any difference in an array, in its length
        // or in one element, returns the whole newbie array rather than an element-level patch.
        Class cls = newbie.getClass();
        boolean isArray = cls.isArray();
        if(isArray){
            int leng = Array.getLength(newbie);
            if(Array.getLength(origin) != leng){
                return newbie;
            }
            Class subClazz = cls.getComponentType();
            boolean isBasicDataType = isBasicDataType(subClazz);
            if(isBasicDataType) {
                for (int i = 0; i < leng; ++i) {
                    Object newbieArray = Array.get(newbie, i);
                    Object originArray = Array.get(origin, i);
                    // A null element compares equal only to null, so a String array with nulls in
                    // the same slots is not a change.
                    if (originArray == null ? newbieArray != null : !originArray.equals(newbieArray)) {
                        return newbie;
                    }
                }
            } else {
                for (int i = 0; i < leng; ++i) {
                    Object newbieValue = Array.get(newbie, i);
                    Object originValue = Array.get(origin, i);
                    // A non-null nested patch for an element means that element changed.
                    if(patchClass(subClazz, originValue, newbieValue) != null){
                        return newbie;
                    }
                }
            }
        } else if(Map.class.isAssignableFrom(cls)){
            Map newbie_ = (Map) newbie;
            Map origin_ = (Map) origin;
            if(origin_.size() != newbie_.size()){
                return newbie;
            }
            // Each newbie key must map to a non-null origin value; with equal sizes, a key missing
            // from origin already means the map changed.
            Set<String> set = newbie_.keySet();
            for(String key : set){
                Object mapped = origin_.get(key);
                if(mapped == null){
                    return newbie;
                } else if(patchMappedData(mapped, newbie_.get(key)) != null){
                    return newbie;
                }
            }
        } else {
            if(isBasicDataType(cls)){
                if(origin.equals(newbie)){
                    return null;
                }
                return newbie;
            } else {
                // Other objects yield a nested patch instance of newbie's class, or null when none
                // of their public fields differ.
                return patchClass(cls, origin, newbie);
            }
        }
        return null;
    }

    /**
     * Compares one map value, with origin given first: returns newbie when it differs and null
     * when equal, using the same array and nested-object rules as patchField.
     */
    private static Object patchMappedData(Object origin, Object newbie){
        Class cls = newbie.getClass();
        boolean isArray = cls.isArray();
        if(isBasicDataType(cls) == false) {
            if (isArray) {
                Class subClazz = newbie.getClass().getComponentType();
                boolean isBasicDataType = isBasicDataType(subClazz);
                int leng = Array.getLength(newbie);
                if(Array.getLength(origin) != leng){
                    return newbie;
                }
                for (int i = 0; i < leng; ++i) {
                    Object originData = Array.get(origin, i);
                    Object newbieData = Array.get(newbie, i);
                    if (isBasicDataType) {
                        if (originData == null ? newbieData == null : originData.equals(newbieData)) {
                            newbieData = null;
                        }
                    } else {
                        newbieData = patchClass(subClazz, originData, newbieData);
                    }
                    if(newbieData != null){
                        return newbie;
                    }
                }
            } else {
                return patchClass(cls, origin, newbie);
            }
        } else if(origin.equals(newbie)) {
            return null;
        }
        return newbie;
    }

    /**
     * Reaches sun.misc.Unsafe through reflection and calls allocateInstance, which creates the
     * object without running constructors or field initializers, so every field starts as null,
     * zero or false.
     */
    private static Object newUnsafeInstance(Class clazz)throws Exception {
        Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
        Field field = unsafeClass.getDeclaredField("theUnsafe");
        field.setAccessible(true);
        Object unsafe = field.get(null);

        Method allocateInstance = unsafeClass.getMethod("allocateInstance", Class.class);
        return allocateInstance.invoke(unsafe, clazz);
    }
}
