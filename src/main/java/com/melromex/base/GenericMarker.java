/*
 * Declares an empty generic interface with one type parameter T and no methods.
 */
package com.melromex.base;

public interface GenericMarker<T>{
}
