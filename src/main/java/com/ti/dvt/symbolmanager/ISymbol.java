package com.ti.dvt.symbolmanager;

import java.math.BigInteger;

/**
 * What a host reads of a symbol.
 */
public interface ISymbol
{
    public String getSymbolName();
    public String getFullSignature();
    public BigInteger getAddress();
    public BigInteger getEndAddress();

    public boolean isFunction();
    public boolean isGlobal();
    public boolean isLibrary();
    public boolean isInlined();
    public boolean isTrampoline();

    /**
     * The number of address ranges of a function, or -1 when not known.
     */
    public int getNumLocationRanges();

    /**
     * Fills the start and end addresses of the symbol's scopes, entry i holding range i.
     */
    public void getLexicalScopes(BigInteger[] anStartAddress, BigInteger[] anEndAddress);

    /**
     * The source lines of a function in address order, or null when there are none.
     */
    public FunctionLineInfo[] getFunctionLineInfo();

    /**
     * One source line of a function: the file, the address its code starts at, the line and the
     * column.
     */
    public static class FunctionLineInfo
    {
        private String m_sFileName;
        private BigInteger m_xAddress;
        private long m_nLineNumber;
        private long m_nColumnNumber;

        public FunctionLineInfo(String sFileName, BigInteger xAddress, long nLineNumber, long nColumnNumber)
        {
            m_sFileName = sFileName;
            m_xAddress = xAddress;
            m_nLineNumber = nLineNumber;
            m_nColumnNumber = nColumnNumber;
        }

        public String getFileName()
        {
            return m_sFileName;
        }

        public BigInteger getAddress()
        {
            return m_xAddress;
        }

        public long getLineNumber()
        {
            return m_nLineNumber;
        }

        public long getColumnNumber()
        {
            return m_nColumnNumber;
        }
    }
}
