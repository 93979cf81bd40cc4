package com.ti.dvt.symbolmanager;

import java.math.BigInteger;

import org.w3c.dom.Element;

/**
 * A set of symbol files loaded for one CPU.
 */
public interface ISymbolPackage
{
    /**
     * True when functions are generated for addresses that no function covers.
     */
    public boolean isGenFunction();

    /**
     * The host's "userFunctions" element, or null.
     */
    public Element getUserFunctionsNode();

    /**
     * Loads a symbol file, relocating code and data sections by the offsets when they are
     * non-zero. Returns null when the file cannot be loaded.
     */
    public ISymbolFile loadSymbols(String sFileName, BigInteger xCodeOffset, BigInteger xDataOffset);
}
