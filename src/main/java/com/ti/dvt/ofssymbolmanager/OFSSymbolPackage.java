/*
 * Loads object files into the symbol package through a native JOFS reader, with one reader handle
 * per file. IDE state is synchronized after construction and again whenever the CPU is replaced.
 */
package com.ti.dvt.ofssymbolmanager;

import com.ti.dvt.ideadapter.IDECPU;
import com.ti.dvt.symbolmanager.AbstractSymbolPackage;
import com.ti.dvt.symbolmanager.ISymbolFile;
import com.ti.dvt.symbolmanager.ISymbolManager;

import java.math.BigInteger;

public class OFSSymbolPackage extends AbstractSymbolPackage 
{

    public OFSSymbolPackage(ISymbolManager symbolManager, String[] aFileNames, IDECPU cpu) 
    {
	    super(symbolManager, aFileNames, cpu);
	    synchronizeWithIDE();
	}

	@Override
	protected void setIDECPU(IDECPU cpu) 
	{
		super.setIDECPU(cpu);
		synchronizeWithIDE();
	}

	@Override
	public ISymbolFile loadSymbols(String sFileName, BigInteger xCodeOffset, BigInteger xDataOffset) 
	{
	    // When the base class returns a file, that file is reused and no reader is created.
	    ISymbolFile symbolFile = super.loadSymbols(sFileName, xCodeOffset, xDataOffset);
	    if (symbolFile != null) 
	    {
	        return symbolFile;
	    }
	
	    long ofs = JOFS.createOFS();

	    if (ofs == 0) 
	    {
	        return null;
	    }
	    JOFS.doOptionalCodeComposerEnhancements(ofs);
	    // Endianness is set only when there is a CPU whose IDE is connected.
	    if (m_cpu != null) 
	    {
	        if (m_cpu.getIDE() != null) 
	        { 
	            if (m_cpu.getIDE().isConnected()) 
	            {
	                JOFS.setTargetEndian(ofs, m_cpu.isBigEndian());
	            }
	        }
	    }

	    long ofsSymbolFile = JOFS.readObjectFile(ofs, sFileName);
	    String error;
	    if (ofsSymbolFile == 0) 
	    {
	        error = new StringBuffer("Unable to read File:").append(sFileName).toString(); //$NON-NLS-1$
	    }
	    else 
	    {
	        error = JOFS.getOFSErrorMessage(ofs);
	    }
	
	    // Success needs a non-zero file handle and the message "0". On failure the reader is
	    // deleted and null is returned. On success the reader handle passes to the new
	    // OFSSymbolFile, which is added before listeners get event 0.
	    if (!error.equals("0")) //$NON-NLS-1$
	    {
	        System.err.println(error);
	        JOFS.deleteOFS(ofs);
	
	        return null;
	    }
	
	    symbolFile = new OFSSymbolFile(ofs, ofsSymbolFile, this, sFileName, xCodeOffset, xDataOffset);
	    m_aSymbolFiles.add(symbolFile);
	
	    fireEvent(0);
	
	    return symbolFile;
	}
}
