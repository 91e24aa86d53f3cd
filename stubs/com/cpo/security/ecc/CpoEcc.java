/*
 * Plain stand-in for the licence-signature library's elliptic-curve set-up: there is nothing to set up.
 */
package com.cpo.security.ecc;

public class CpoEcc {
    public static void init(Object provider) {
    }
}
