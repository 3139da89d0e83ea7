/*
 * Helpers that map arrays and iterables through a Function and pick random elements from a list.
 */
package com.dorvifen.util;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

public class ArrayUtils {
    @SuppressWarnings( { "unchecked" })
    public static <Res,T> Res[] convert(T[] array, Function<Res,T> f) {
        if (array == null) {
            return null;
        }
        assert (array.length > 0);
        // The array takes the type that f's get declares, not the class of a result, so that
        // results of several subclasses or null results fit in it, and an empty input (with
        // assertions off, as on a device) gives an empty array of that type.
        Class<?> resClass = Object.class;
        // Example: for an anonymous Function<String, Integer> class, getMethods lists get(Integer)
        // returning String and a bridge get(Object) returning Object; skipping the bridge makes
        // the result a String[].
        for (Method get : f.getClass().getMethods()) {
            if (get.getName().equals("get") && !get.isBridge()) {
                resClass = get.getReturnType();
            }
        }
        ArrayList<Res> res = new ArrayList<Res>(array.length);
        for (T element : array) {
            res.add(f.get(element));
        }

        return res.toArray((Res[]) Array.newInstance(resClass, array.length));
    }

    /**
     * Returns a lazy view: each iterator wraps a new source iterator, f runs on each next call and
     * again on every pass, and remove deletes from the source.
     */
    public static <Res,T> Iterable<Res> convert(final Iterable<T> src, final Function<Res,T> f) {
        return new Iterable<Res>() {
            @Override
            public Iterator<Res> iterator() {
                return new Iterator<Res>() {
                    final Iterator<T> iterator = src.iterator();

                    @Override
                    public boolean hasNext() {
                        return iterator.hasNext();
                    }

                    @Override
                    public Res next() {
                        return f.get(iterator.next());
                    }

                    @Override
                    public void remove() {
                        iterator.remove();
                    }
                };
            }
        };
    }

    public static <T> List<T> selectRandom(int count, List<T> fromList) {
        List<T> list = fromList;
        int size = fromList.size();
        // With no more elements than count, fromList itself is returned, not a copy; a count of 0
        // on a non-empty list gives an empty list.
        if (size > count) {
            Random random = new Random();
            LinkedList<T> shuffle = new LinkedList<T>(fromList);
            LinkedList<T> res = new LinkedList<T>();
            for (int i = 0; i < count; i++) {
                // Picks from the shrinking copy, so no element is taken twice: for 2 of 4
                // elements, nextInt(4) then nextInt(3); fromList is left unchanged.
                int pos = random.nextInt(shuffle.size());
                res.add(shuffle.remove(pos));
            }
            list = res;
        }
        return list;
    }
}
