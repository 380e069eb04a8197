/*
 * Declares another empty package-private class that has no members.
 */
package com.sylerix.gms.update;

class UnusedStub {
}
