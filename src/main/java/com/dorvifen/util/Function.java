/*
 * A one-argument mapping from T to Res, applied by ArrayUtils.convert.
 */
package com.dorvifen.util;

public interface Function<Res, T> {
    Res get(T t);
}
