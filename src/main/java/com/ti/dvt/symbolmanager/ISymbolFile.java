package com.ti.dvt.symbolmanager;

import java.math.BigInteger;

/**
 * The queries a host asks of one loaded symbol file. Addresses are in the target's addressable
 * locations; a null load address means none is given.
 */
public interface ISymbolFile
{
    public String getSymbolFileName();
    public boolean isBigEndian();

    /**
     * 16 or 32 for the disassembly state at the address, 0 where none is known.
     */
    public int getDisassemblyStateSize(BigInteger xAddress);

    public int getNumberSymbols();
    public ISymbol getSymbolByIndex(int index);
    public ISymbol[] getSymbolByAddress(BigInteger xAddress, boolean bExactMatch);
    public ISymbol getBestSymbolByAddress(BigInteger xAddress, boolean bExactMatch, boolean bGlobalPriority);
    public ISymbol getSymbolByName(String sName);
    public ISymbol getFunctionSymbolByAddress(BigInteger xAddress, BigInteger xLoadAddress, boolean bExactMatch);
    public ISymbol getFunctionSymbolByName(String name);

    public int getNumSections();
    public String getSectionName(int sectionIndex);
    public BigInteger getSectionAddressX(int sectionIndex);
    public BigInteger getSectionLoadAddressX(int sectionIndex);
    public BigInteger getSectionLengthX(int sectionIndex);
    public boolean isCodeSection(int sectionIndex);
    public boolean isDataSection(int sectionIndex);
    public String getSectionNameByAddress(BigInteger xAddress, BigInteger xLoadAddress, boolean bExactMatch);
    public long getSectionDataByAddress(long address, long loadAddress, byte[] anSectionData);
    public long getSectionDataByAddress(BigInteger xAddress, BigInteger xLoadAddress, byte[] anSectionData);
    public String getSectionStringDataByAddress(BigInteger xAddress, BigInteger xLoadAddress);
}
