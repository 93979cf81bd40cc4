/*
 * Wraps a native JOFS symbol handle as an AbstractSymbol. The constructor fills the name,
 * signature, address and flags, and section, range, scope and line data are fetched from the
 * native reader on demand. Each native call passes the reader handle of the owning symbol file,
 * which must be an OFSSymbolFile. A handle of 0 means the symbol keeps only the name and address
 * given to its constructor. Scope and line queries ask the base class first and call native code
 * only when nothing is stored there.
 */
package com.ti.dvt.ofssymbolmanager;

import com.ti.dvt.symbolmanager.AbstractSymbol;
import com.ti.dvt.symbolmanager.AddrUtil;
import com.ti.dvt.symbolmanager.ISymbol;
import com.ti.dvt.symbolmanager.ISymbolFile;

import java.math.BigInteger;

public class OFSSymbol extends AbstractSymbol 
{
    /**
     * Native symbol handle; 0 means there is none, and create then skips every native lookup.
     */
    private long m_ofsSymbolInfo;   // hSymbol

    public OFSSymbol(long ofsSymbolInfo, ISymbolFile symbolFile) 
    {
        super(symbolFile);
        create(ofsSymbolInfo, symbolFile, null, null);
    }

    public OFSSymbol(long ofsSymbolInfo, ISymbolFile symbolFile, String symbolName, 
					BigInteger absoluteValue, BigInteger endAddress) 
	{
	    super(symbolFile);
	    setEndAddress(endAddress);
	    create(ofsSymbolInfo, symbolFile, symbolName, absoluteValue);
	}

    public OFSSymbol(long ofsSymbolInfo, ISymbolFile symbolFile, String symbolName, BigInteger absoluteValue) 
	{
	    super(symbolFile);
	    create(ofsSymbolInfo, symbolFile, symbolName, absoluteValue);
	}

    /**
     * Names come from the reader only when the given name is null and the handle is non-zero. An
     * empty or missing signature falls back to the name plus "()", e.g. main(). With a non-zero
     * handle the native absolute value replaces the given absoluteValue. Global is set only for
     * ofs_variable, and function only for ofs_function.
     */
    protected void create(long ofsSymbolInfo, ISymbolFile symbolFile, String symbolName, BigInteger absoluteValue) 
    {
        m_ofsSymbolInfo = ofsSymbolInfo;

        if ((symbolName == null) && (m_ofsSymbolInfo != 0)) 
        {
            symbolName = JOFS.getSymbolName(((OFSSymbolFile)getSymbolFile()).getOFSSymbolFile(), m_ofsSymbolInfo);
            String mangledName = JOFS.getMangledName(((OFSSymbolFile)getSymbolFile()).getOFSSymbolFile(), m_ofsSymbolInfo);
            setFullSignature(((OFSSymbolFile)getSymbolFile()).demangle_long(mangledName));
        }
        
        setSymbolName(symbolName);
        setAddress(absoluteValue);
        
        if (( getFullSignature() == null ) || ( getFullSignature().equals("") )) //$NON-NLS-1$
        {
            setFullSignature(getSymbolName() + "()");   //$NON-NLS-1$
        }
        
        if (m_ofsSymbolInfo != 0) 
        {
            setInlined(JOFS.getInlined(((OFSSymbolFile)getSymbolFile()).getOFSSymbolFile(), m_ofsSymbolInfo));
            setTrampoline(JOFS.getTrampoline(((OFSSymbolFile)getSymbolFile()).getOFSSymbolFile(), m_ofsSymbolInfo));
            
            // The library flag is true when the native library string contains "Library", matched
            // case-sensitively.
            setLibrary(JOFS.getLibrary(((OFSSymbolFile)getSymbolFile()).getOFSSymbolFile(), m_ofsSymbolInfo).contains("Library")); //$NON-NLS-1$
            
            setAddress(AddrUtil.toBigInt(
                JOFS.getAbsoluteValue(((OFSSymbolFile)getSymbolFile()).getOFSSymbolFile(), m_ofsSymbolInfo)));
            
            int nSymbolType = JOFS.getSymbolType(((OFSSymbolFile)getSymbolFile()).getOFSSymbolFile(), m_ofsSymbolInfo);
            
            if (nSymbolType == JOFS.eSymbolType.ofs_variable.ordinal()) 
            {
                setGlobal(true);
            }
            if (nSymbolType == JOFS.eSymbolType.ofs_function.ordinal()) 
            {
                setFunction(true);
            }
        }
    }

    protected long getOFSSymbolInfo() 
    {
        return m_ofsSymbolInfo;
    }

    @Override
    public String toString() 
    {
        // The address is printed in decimal, so main at 0x1000 gives main@4096.
        return new StringBuffer(getSymbolName()).append('@').append(getAddress()).toString();
    }
    @Override
    protected void setAddress(BigInteger address) 
    {
        super.setAddress(address);
    }
    
    public int getSectionNumber()
    {
        return JOFS.getSectionNumber(((OFSSymbolFile)getSymbolFile()).getOFSSymbolFile(), m_ofsSymbolInfo);
    }

    
    /**
     * Returns null when the section number falls outside 1 to 65534. Otherwise the 1-based number
     * becomes getSection's 0-based index.
     */
    public String getSectionName()
    {
        String sSectionName = null;
        int nSectionNumber = JOFS.getSectionNumber(((OFSSymbolFile)getSymbolFile()).getOFSSymbolFile(),m_ofsSymbolInfo);
        
        if( true == JOFS.isValidSection(nSectionNumber) )
        {
            long nSectionInfo = JOFS.getSection(((OFSSymbolFile)getSymbolFile()).getOFSSymbolFile(),nSectionNumber - 1);
            sSectionName = JOFS.getSectionName(nSectionInfo);
        }

        return sSectionName;
    }
    
    @Override
    public int getNumLocationRanges() 
    {
        // The native count is not stored, so each call while the base value is unset asks the
        // reader again.
        int result = super.getNumLocationRanges();
        
        // -1 means not set yet
        if (result == -1)
        {
            return JOFS.getNumLocationRanges(((OFSSymbolFile)getSymbolFile()).getOFSSymbolFile(), m_ofsSymbolInfo);
        }
        
        return result;
    }

    @Override
    public void getLexicalScopes(BigInteger[] anStartAddress, BigInteger[] anEndAddress) 
    {
        // The reader is asked only when the base class left both first slots null. Both arrays
        // need at least one element, and the end array must be at least as long as the start
        // array. Null slots go to the reader as 0, every slot is overwritten with its result, and
        // the first end becomes the symbol's end address.
        super.getLexicalScopes(anStartAddress, anEndAddress);
        
        if (anStartAddress[0] == null && anEndAddress[0] == null) 
        {
            int _len = anStartAddress.length;
            long[] _anStartAddress = new long[_len];
            long[] _anEndAddress = new long[_len];

            for (int i = 0; i < _len; i++) 
            {
                if (anStartAddress[i] != null) 
                {
                    _anStartAddress[i] = AddrUtil.toLong(anStartAddress[i]);
                }
                if (anEndAddress[i] != null) 
                {
                    _anEndAddress[i] = AddrUtil.toLong(anEndAddress[i]);
                }
            }
            JOFS.getLexicalScope(((OFSSymbolFile)getSymbolFile()).getOFSSymbolFile(), m_ofsSymbolInfo, _anStartAddress, _anEndAddress);

            for (int i = 0; i < _len; i++) 
            {
                anStartAddress[i] = AddrUtil.toBigInt(_anStartAddress[i]);
                anEndAddress[i] = AddrUtil.toBigInt(_anEndAddress[i]);
            }
            setEndAddress(anEndAddress[0]);
        }        
    }

    @Override
    public void setEndAddress(BigInteger endAddress) 
    {
        super.setEndAddress(endAddress);
    }

    /**
     * Non-functions give 0 without asking the reader.
     */
    protected int getNumFunctionLineInfo() 
    {
        int nSymbolType = JOFS.getSymbolType(((OFSSymbolFile)getSymbolFile()).getOFSSymbolFile(), m_ofsSymbolInfo);
        if (nSymbolType == JOFS.eSymbolType.ofs_function.ordinal()) 
        {
            return JOFS.getNumFunctionLineInfo(((OFSSymbolFile)getSymbolFile()).getOFSSymbolFile(), m_ofsSymbolInfo);
        }
        
        return 0;
    }

    @Override
    public ISymbol.FunctionLineInfo[] getFunctionLineInfo() 
    {
        // Returns a stored result as is. Otherwise only a function with at least one entry gets an
        // array, and every other case returns null.
        ISymbol.FunctionLineInfo[] aFunctionLineInfo = super.getFunctionLineInfo();
        
        if (aFunctionLineInfo != null) 
        {
            return aFunctionLineInfo;
        }
        
        int nSymbolType = JOFS.getSymbolType(((OFSSymbolFile)getSymbolFile()).getOFSSymbolFile(), m_ofsSymbolInfo);
        
        if (nSymbolType == JOFS.eSymbolType.ofs_function.ordinal()) 
        {
            int nFunctionLineInfo = getNumFunctionLineInfo();

            if (nFunctionLineInfo > 0) 
            {
                aFunctionLineInfo = new ISymbol.FunctionLineInfo[nFunctionLineInfo];
                String[] asFileName = null;
                BigInteger[] anAddress = null;
                long[] anLineNumber = null;
                long[] anColumnNumber = null;

                // Four parallel arrays of equal length receive the file, line, column and address
                // values from the native call. Addresses pass as longs and come back as
                // BigInteger.
                if (asFileName == null) 
                {
                    asFileName = new String[nFunctionLineInfo];
                    anAddress = new BigInteger[nFunctionLineInfo];
                    anLineNumber = new long[nFunctionLineInfo];
                    anColumnNumber = new long[nFunctionLineInfo];

                    long[] _anAddress = new long[anAddress.length];

                    for (int i = 0; i < anAddress.length; i++) 
                    {
                        if (anAddress[i] != null) 
                        {
                            _anAddress[i] = AddrUtil.toLong(anAddress[i]);
                        }
                    }
                    JOFS.getFunctionLineInfo(((OFSSymbolFile)getSymbolFile()).getOFSSymbolFile(), m_ofsSymbolInfo,
                                             asFileName, anLineNumber, anColumnNumber, _anAddress);
                    for (int i = 0; i < anAddress.length; i++) 
                    {
                        anAddress[i] = AddrUtil.toBigInt(_anAddress[i]);
                    }
                }

                for (int i = 0; i < nFunctionLineInfo; i++) 
                {
                    aFunctionLineInfo[i] = new ISymbol.FunctionLineInfo(asFileName[i], anAddress[i], anLineNumber[i], anColumnNumber[i]);
                }
                // Once cached, later calls return the result from the base class.
                cacheFunctionLineInfo(aFunctionLineInfo);
                return aFunctionLineInfo;
            }
        }
        return null;
    }
}
