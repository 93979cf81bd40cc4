package com.ti.dvt.symbolmanager;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What every symbol file shares: its name and package, the caches of symbols and functions by
 * address, and the disassembly state ranges that a subclass reads in cacheStateRange().
 */
public abstract class AbstractSymbolFile implements ISymbolFile
{
    protected ISymbolPackage m_symbolPackage;
    private String m_sFileName;

    // The state values that mean 16- and 32-bit code, set by the subclass.
    protected int m_nDisassembly_State_Size_e16Bit;
    protected int m_nDisassembly_State_Size_e32Bit;

    // -1 until cacheStateRange() has read the ranges; range i is [start, end) with state i.
    protected int m_nStateRange = -1;
    protected BigInteger[] m_anStateStart;
    protected BigInteger[] m_anStateEnd;
    protected int[] m_anState;

    private Map<BigInteger, ISymbol> m_symbolCache = new HashMap<BigInteger, ISymbol>();
    private Map<List<BigInteger>, ISymbol> m_functionCache = new HashMap<List<BigInteger>, ISymbol>();

    public AbstractSymbolFile(ISymbolPackage symbolPackage, String sFileName, BigInteger xCodeOffset, BigInteger xDataOffset)
    {
        m_symbolPackage = symbolPackage;
        m_sFileName = sFileName;
    }

    public String getSymbolFileName()
    {
        return m_sFileName;
    }

    protected abstract void cacheStateRange();

    public int getDisassemblyStateSize(BigInteger xAddress)
    {
        cacheStateRange();
        for (int i = 0; i < m_nStateRange; i++)
        {
            if ((xAddress.compareTo(m_anStateStart[i]) >= 0) && (xAddress.compareTo(m_anStateEnd[i]) < 0))
            {
                if (m_anState[i] == m_nDisassembly_State_Size_e16Bit)
                {
                    return 16;
                }
                if (m_anState[i] == m_nDisassembly_State_Size_e32Bit)
                {
                    return 32;
                }
            }
        }
        return 0;
    }

    protected boolean isAddressUndefined(BigInteger xAddress)
    {
        return (xAddress == null) || (xAddress.compareTo(AddrUtil.toBigInt(-1L)) == 0);
    }

    /**
     * Gives what cacheSymbol stored for the address, else null.
     */
    public ISymbol getBestSymbolByAddress(BigInteger xAddress, boolean bExactMatch, boolean bGlobalPriority)
    {
        return m_symbolCache.get(xAddress);
    }

    protected void cacheSymbol(BigInteger xAddress, ISymbol symbol)
    {
        m_symbolCache.put(xAddress, symbol);
    }

    /**
     * Gives what cacheFunction stored for the address and load address, else null.
     */
    public ISymbol getFunctionSymbolByAddress(BigInteger xAddress, BigInteger xLoadAddress, boolean bExactMatch)
    {
        return m_functionCache.get(Arrays.asList(xAddress, xLoadAddress));
    }

    protected void cacheFunction(BigInteger xAddress, BigInteger xLoadAddress, ISymbol function)
    {
        m_functionCache.put(Arrays.asList(xAddress, xLoadAddress), function);
    }

    /**
     * The text at the address, up to the first NUL byte, from at most 256 bytes.
     */
    public String getSectionStringDataByAddress(BigInteger xAddress, BigInteger xLoadAddress)
    {
        byte[] anData = new byte[256];
        int nDataRead = (int)getSectionDataByAddress(xAddress, xLoadAddress, anData);
        String sData = new String(anData, 0, nDataRead);
        int idxTerminator = sData.indexOf(0);
        if (idxTerminator >= 0)
        {
            sData = sData.substring(0, idxTerminator);
        }
        return sData;
    }
}
