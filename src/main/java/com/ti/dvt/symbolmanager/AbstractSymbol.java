/*
 * Stores a symbol's values in private fields that only subclasses fill through the protected
 * setters, while the public ISymbol getters read them back. The end address and the scopes depend
 * on each other: getEndAddress asks getLexicalScopes while no end is stored, so a subclass that
 * overrides getLexicalScopes can read the end and set it first. The base getLexicalScopes only
 * copies the address and end into entry 0 once an end exists. Source lines are whatever was last
 * passed to cacheFunctionLineInfo.
 */
package com.ti.dvt.symbolmanager;

import java.math.BigInteger;

/**
 * The values of a symbol, set by a subclass that reads them.
 */
public abstract class AbstractSymbol implements ISymbol
{
    /**
     * The file the symbol belongs to; it is fixed by the constructor and has no setter.
     */
    private ISymbolFile m_symbolFile;
    private String m_sSymbolName;
    private String m_sFullSignature;
    private BigInteger m_xAddress;
    private BigInteger m_xEndAddress;
    private boolean m_bInlined;
    private boolean m_bTrampoline;
    private boolean m_bLibrary;
    private boolean m_bGlobal;
    private boolean m_bFunction;
    private ISymbol.FunctionLineInfo[] m_aFunctionLineInfo;

    public AbstractSymbol(ISymbolFile symbolFile)
    {
        m_symbolFile = symbolFile;
    }

    public ISymbolFile getSymbolFile()
    {
        return m_symbolFile;
    }

    public String getSymbolName()
    {
        return m_sSymbolName;
    }

    protected void setSymbolName(String sSymbolName)
    {
        m_sSymbolName = sSymbolName;
    }

    public String getFullSignature()
    {
        return m_sFullSignature;
    }

    protected void setFullSignature(String sFullSignature)
    {
        m_sFullSignature = sFullSignature;
    }

    public BigInteger getAddress()
    {
        return m_xAddress;
    }

    protected void setAddress(BigInteger xAddress)
    {
        m_xAddress = xAddress;
    }

    /**
     * While no end address is set, the scopes are asked for it first, so a subclass that reads
     * them can set it.
     */
    public BigInteger getEndAddress()
    {
        // With the base getLexicalScopes this call sets nothing and null is returned. An override
        // must set the end without calling getEndAddress while the end is still null, or the two
        // methods call each other without end.
        if (m_xEndAddress == null)
        {
            // The arrays are thrown away; only the side effect on m_xEndAddress matters. One slot
            // is enough because the base method writes entry 0 only.
            getLexicalScopes(new BigInteger[1], new BigInteger[1]);
        }
        return m_xEndAddress;
    }

    protected void setEndAddress(BigInteger xEndAddress)
    {
        m_xEndAddress = xEndAddress;
    }

    public boolean isInlined()
    {
        return m_bInlined;
    }

    protected void setInlined(boolean bInlined)
    {
        m_bInlined = bInlined;
    }

    public boolean isTrampoline()
    {
        return m_bTrampoline;
    }

    protected void setTrampoline(boolean bTrampoline)
    {
        m_bTrampoline = bTrampoline;
    }

    public boolean isLibrary()
    {
        return m_bLibrary;
    }

    protected void setLibrary(boolean bLibrary)
    {
        m_bLibrary = bLibrary;
    }

    public boolean isGlobal()
    {
        return m_bGlobal;
    }

    protected void setGlobal(boolean bGlobal)
    {
        m_bGlobal = bGlobal;
    }

    public boolean isFunction()
    {
        return m_bFunction;
    }

    protected void setFunction(boolean bFunction)
    {
        m_bFunction = bFunction;
    }

    /**
     * -1 means not set yet.
     */
    public int getNumLocationRanges()
    {
        // The base always answers -1. A subclass that knows its ranges overrides this.
        return -1;
    }

    /**
     * Fills entry 0 with the address and the end address when the end address is known, and
     * leaves both arrays alone otherwise.
     */
    public void getLexicalScopes(BigInteger[] anStartAddress, BigInteger[] anEndAddress)
    {
        // When the end is known, both arrays need at least one entry or an
        // ArrayIndexOutOfBoundsException follows. The start copied may still be null if setAddress
        // was never called.
        if (m_xEndAddress != null)
        {
            anStartAddress[0] = m_xAddress;
            anEndAddress[0] = m_xEndAddress;
        }
    }

    public ISymbol.FunctionLineInfo[] getFunctionLineInfo()
    {
        // Null until cacheFunctionLineInfo runs. The stored array itself is returned, so callers
        // share it.
        return m_aFunctionLineInfo;
    }

    protected void cacheFunctionLineInfo(ISymbol.FunctionLineInfo[] aFunctionLineInfo)
    {
        m_aFunctionLineInfo = aFunctionLineInfo;
    }
}
