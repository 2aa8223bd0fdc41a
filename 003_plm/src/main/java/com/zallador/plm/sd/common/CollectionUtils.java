/*
 * Null-tolerant static helpers for collections and arrays: emptiness tests, shallow copies, typed
 * array conversion and merging two collections into one set.
 */
package com.zallador.plm.sd.common;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class CollectionUtils {
    
    private CollectionUtils(){
        // Private constructor to enforce static class usage
    }
    
    public static boolean isNotNullAndEmpty(Collection<?> c){        
        return Utils.isNotNull(c) && !c.isEmpty();        
    }
    
    public static boolean isNullOrEmpty(Collection<?> c){        
        return !isNotNullAndEmpty(c);        
    }

    @SuppressWarnings( "unchecked" )
    public static <K,T extends Collection<K>> T getCopyOfCollection(Collection<K> collection, Class<T> clazz ){
        if(collection ==null || clazz == null || !Collection.class.isAssignableFrom(clazz)
                ) {
            return null;
        }
        T instance = null;
        try{
            instance = clazz.newInstance();
        }catch( InstantiationException | IllegalAccessException e ) {
            return null;
        }             
        instance.addAll(collection);
        
        return instance;
    }
    
    /**
     * Copies only the array, not its elements; a null array is returned as null.
     */
    public static <T> T[] getCopyOfArray(T[] array){
        return array != null ? Arrays.copyOf(array, array.length) : array;
    }
    
    public static <T> T[] toArray(Collection<T> collection, Class<T> type){
        @SuppressWarnings("unchecked")
        T[] arr = (T[])Array.newInstance(type, collection.size());
        return collection.toArray(arr);
        
    }
    
    /**
     * Null or empty inputs count as empty, so the result is never null. Duplicates collapse: [a,
     * b] and [b, c] give {a, b, c}.
     */
    public static <T> Set<T> mergeCollectionsAsSet(Collection<T> collection1, Collection<T> collection2) {
        
        if (isNullOrEmpty(collection1)) {
            collection1 = new HashSet<>();
        }
        if (isNullOrEmpty(collection2)) {
            collection2 = new HashSet<>();
        }
        return Stream.of( collection1 , collection2)
                     .flatMap(Collection::stream)
                     .collect(Collectors.toSet());
    }

   
}
