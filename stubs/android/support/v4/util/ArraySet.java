/*
 * Stand-in for the Android support library's ArraySet, written from this app's callers: a
 * java.util set under the support library's name.
 */
package android.support.v4.util;

import java.util.HashSet;

public class ArraySet<E> extends HashSet<E> {
}
