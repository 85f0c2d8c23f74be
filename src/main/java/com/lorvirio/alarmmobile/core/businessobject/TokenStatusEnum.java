/*
 * Integer codes 0 to 3 for a token check result, held as plain int constants.
 */
package com.lorvirio.alarmmobile.core.businessobject;

public class TokenStatusEnum {
    public static final int VALID = 0;
    public static final int EXPIRED = 1;
    public static final int INSUFFICIENT_PERMISSIONS = 2;
    public static final int SERVER_ERROR = 3;
}
