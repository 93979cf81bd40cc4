package com.ti.dvt.symbolmanager;

import java.math.BigInteger;

/**
 * Converts between the native reader's addresses, unsigned 64-bit values held in a long, and
 * BigInteger addresses.
 */
public class AddrUtil
{
    private static final BigInteger TWO_TO_64 = BigInteger.ONE.shiftLeft(64);

    /**
     * Reads the long as unsigned, so -1L gives 2^64-1.
     */
    public static BigInteger toBigInt(long nAddress)
    {
        BigInteger xAddress = BigInteger.valueOf(nAddress);
        if (nAddress < 0)
        {
            xAddress = xAddress.add(TWO_TO_64);
        }
        return xAddress;
    }

    /**
     * The inverse of toBigInt; null gives 0.
     */
    public static long toLong(BigInteger xAddress)
    {
        if (xAddress == null)
        {
            return 0;
        }
        return xAddress.longValue();
    }
}
