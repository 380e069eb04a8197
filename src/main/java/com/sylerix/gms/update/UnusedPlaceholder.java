/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.sylerix.gms.update;

class UnusedPlaceholder {
}
