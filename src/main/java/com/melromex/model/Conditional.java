/*
 * Empty class with no fields or methods, so instances carry no data.
 */
package com.melromex.model;

public class Conditional {
}
