/*
 * Copies the differing public field values from one object into another of the same class, in
 * place, by reflection. copyClass walks the public fields and asks copyField whether each
 * destination value differs. copyField compares basic values with equals, arrays by length and
 * elements, maps by size, keys and copyMappedData, and other objects by recursing into copyClass.
 * When a field differs, the whole source value is assigned to the destination field, so the
 * destination ends up holding the source's references.
 */
package com.lorsara.util.connect2.gson.metadata;

import android.util.Log;

import com.lorsara.util.connect2.ApiRequest;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.Set;

public class DirtyCopycat {
    private static final String TAG = "DirtyCopycat";

    //DirtyCopycat copies the public fields that differ, with following data types:
    // 1. primitive
    // 2. string
    // 3. array
    // 4. map
    public static <T extends ApiRequest> T copyClass(T from, T to){
        // Returns to in every case, and a null from leaves to untouched. The field walk uses the
        // runtime class of from, so both objects are expected to share it.
        if(from == null){
            return to;
        } else {
            copyClass(from.getClass(), from, to);
        }
        return to;
    }

    private static boolean copyClass(Class<?> clazz, Object from, Object to){
        if(from == null || to == null){
            return false;
        }

        // getFields returns public fields only, inherited ones included; a failure on one field is
        // logged and the loop goes on with the next.
        Field[] fields = clazz.getFields();
        boolean dirty = false;
        for(int i = 0; i < fields.length; i++) {
            Field f = fields[i];
            try {
                Object vFrom = f.get(from);
                Object vTo = f.get(to);
                if (copyField(f, vFrom, vTo)) {
                    //a field that needed copying counts as dirty even if the set fails
                    dirty = true;
                    f.set(to, vFrom);
                }
            } catch(Exception ex){
                Log.e(TAG, f.getName() + " copy failed: " + ex.getMessage());
                ex.printStackTrace();
            }
        }
        return dirty;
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
     * Returns true when the source value should replace the destination. Example: an int field
     * with source 5 and destination 3 boxes to Integer, which is a basic type, so equals fails,
     * this returns true and copyClass stores 5.
     */
    private static boolean copyField(Field field, Object from, Object to){
        //if destination is null, means data is first time copy.
        if(to == null){
            return true;
        }

        //if field is synthetic, we will not copy it.
        if(field.isSynthetic()){
            return false;
        }

        //at here, destination is not null, but if source is null, always return false.
        //we do not clear any exists data.
        if(from == null){
            return false;
        }

        // The branch is chosen by the destination's runtime class; a length mismatch, such as 3
        // source elements against 2, counts as different at once.
        Class cls = to.getClass();
        boolean isArray = cls.isArray();
        if(isArray){
            int leng = Array.getLength(to);
            if(Array.getLength(from) != leng){
                return true;
            }
            Class subClazz = cls.getComponentType();
            boolean isBasicDataType = isBasicDataType(subClazz);
            if(isBasicDataType) {
                for (int i = 0; i < leng; ++i) {
                    Object toArray = Array.get(to, i);
                    Object fromArray = Array.get(from, i);
                    if (!fromArray.equals(toArray)) {
                        return true;
                    }
                }
            } else {
                // Object elements are compared by recursing into copyClass, which already writes
                // the differing fields of that element in place before the caller replaces the
                // whole array.
                for (int i = 0; i < leng; ++i) {
                    Object toValue = Array.get(to, i);
                    Object fromValue = Array.get(from, i);
                    if(copyClass(subClazz, fromValue, toValue)){
                        return true;
                    }
                }
            }
        } else if(Map.class.isAssignableFrom(cls)){
            Map from_ = (Map) from;
            Map to_ = (Map) to;
            if(from_.size() != to_.size()){
                return true;
            }
            // Every source key must map to a non-null destination value; a missing or null mapping
            // counts as different.
            Set<String> set = from_.keySet();
            for(String key : set){
                Object mapped = to_.get(key);
                if(mapped == null){
                    return true;
                } else if(copyMappedData(from_.get(key), mapped)){
                    return true;
                }
            }
        } else {
            // Enums are compared with equals; any other object type recurses, so its own public
            // fields are copied in place and the result says whether any of them differed.
            if(isBasicDataType(cls) || to instanceof Enum){
                if(!from.equals(to)){
                    return true;
                }
            } else {
                return copyClass(cls, from, to);
            }
        }
        return false;
    }

    /**
     * Compares one pair of map values whose destination side is already known to be non-null:
     * basic values by equals, arrays by length and elements, and other objects through copyClass.
     */
    private static boolean copyMappedData(Object from, Object to){
        Class cls = to.getClass();
        boolean isArray = cls.isArray();
        if(isBasicDataType(cls) == false) {
            if (isArray) {
                Class subClazz = to.getClass().getComponentType();
                boolean isBasicDataType = isBasicDataType(subClazz);
                int leng = Array.getLength(to);
                if(Array.getLength(from) != leng){
                    return true;
                }
                for (int i = 0; i < leng; ++i) {
                    Object fromData = Array.get(from, i);
                    Object toData = Array.get(to, i);
                    if (isBasicDataType) {
                        if (!fromData.equals(toData)) {
                            return true;
                        }
                    } else if(copyClass(subClazz, fromData, toData)){
                        return true;
                    }
                }
            } else {
                return copyClass(cls, from, to);
            }
        } else if(from.equals(to) == false) {
            return true;
        }
        return false;
    }
}
