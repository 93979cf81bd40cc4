package com.ti.dvt.symbolmanager;

import com.ti.dvt.ideadapter.IDECPU;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Holds the files of a symbol package. The constructor only stores its arguments; a subclass
 * loads the files with synchronizeWithIDE().
 */
public abstract class AbstractSymbolPackage implements ISymbolPackage
{
    private ISymbolManager m_symbolManager;
    private String[] m_aFileNames;
    private boolean m_bGenFunction = false;
    private Element m_userFunctionsNode = null;

    protected IDECPU m_cpu;
    protected List<ISymbolFile> m_aSymbolFiles = new ArrayList<ISymbolFile>();

    public AbstractSymbolPackage(ISymbolManager symbolManager, String[] aFileNames, IDECPU cpu)
    {
        m_symbolManager = symbolManager;
        m_aFileNames = aFileNames;
        m_cpu = cpu;
    }

    protected void setIDECPU(IDECPU cpu)
    {
        m_cpu = cpu;
    }

    /**
     * Drops the loaded files and loads each of the package's file names again.
     */
    protected void synchronizeWithIDE()
    {
        m_aSymbolFiles.clear();
        if (m_aFileNames == null)
        {
            return;
        }
        for (String sFileName : m_aFileNames)
        {
            loadSymbols(sFileName, null, null);
        }
    }

    /**
     * Returns the loaded file of this name, else null.
     */
    public ISymbolFile loadSymbols(String sFileName, BigInteger xCodeOffset, BigInteger xDataOffset)
    {
        for (ISymbolFile symbolFile : m_aSymbolFiles)
        {
            if (symbolFile.getSymbolFileName().equals(sFileName))
            {
                return symbolFile;
            }
        }
        return null;
    }

    protected void fireEvent(int nEvent)
    {
        if (m_symbolManager != null)
        {
            m_symbolManager.symbolPackageEvent(this, nEvent);
        }
    }

    public void setGenFunction(boolean bGenFunction)
    {
        m_bGenFunction = bGenFunction;
    }

    public boolean isGenFunction()
    {
        return m_bGenFunction;
    }

    public void setUserFunctionsNode(Element userFunctionsNode)
    {
        m_userFunctionsNode = userFunctionsNode;
    }

    public Element getUserFunctionsNode()
    {
        return m_userFunctionsNode;
    }
}
