/*
 * Checks that IP_longToStr renders a long as a dotted IPv4 address, one byte per octet.
 */
package com.pelsavio.pixiebob.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UtilGenericTest {

    @Test
    public void convertsLongsToDottedAddresses() throws Exception {
        assertEquals("192.168.1.1", UtilGeneric.IP_longToStr(3232235777L));
        // 258 is 1 × 256 + 2, so only the two lowest octets are non-zero.
        assertEquals("0.0.1.2", UtilGeneric.IP_longToStr(258L));
    }
}
