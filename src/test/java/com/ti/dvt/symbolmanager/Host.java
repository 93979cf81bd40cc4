/*
 * Holds the static helpers the tests import. path puts a file name under the folder given by the
 * testNative system property, and open loads that file through a package with no listener and no
 * CPU, then takes the loaded file back by name. cpu builds a fake target, and stderrOf captures
 * what an action prints as errors.
 */
package com.ti.dvt.symbolmanager;

import com.ti.dvt.ideadapter.IDE;
import com.ti.dvt.ideadapter.IDECPU;
import com.ti.dvt.ofssymbolmanager.OFSSymbolPackage;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigInteger;

/**
 * What the tests' host does: opens the object files that src/test/native builds, and hands in a CPU.
 */
class Host
{
    static String path(String sName)
    {
        // If testNative is not set, getProperty gives null and the path starts with "null/".
        return System.getProperty("testNative") + "/" + sName;
    }

    static ISymbolFile open(String sName)
    {
        // The constructor loads the file, so loadSymbols returns that same file. If the file could
        // not be read, the result is null.
        return new OFSSymbolPackage(null, new String[] { path(sName) }, null).loadSymbols(path(sName), null, null);
    }

    static BigInteger address(ISymbolFile symbolFile, String sName)
    {
        return symbolFile.getSymbolByName(sName).getAddress();
    }

    static ISymbol symbol(ISymbolFile symbolFile, String sName)
    {
        // Scans the symbols by index and returns the first one with exactly this name. A symbol
        // with a null name throws NullPointerException here.
        for (int i = 0; i < symbolFile.getNumberSymbols(); i++)
        {
            ISymbol symbol = symbolFile.getSymbolByIndex(i);
            if (symbol.getSymbolName().equals(sName))
            {
                return symbol;
            }
        }
        return null;
    }

    static IDECPU cpu(boolean bBigEndian, boolean bConnected)
    {
        // IDE has one method, so a lambda can implement it; isConnected always answers the fixed
        // flag.
        IDE ide = () -> bConnected;
        return new IDECPU()
        {
            public IDE getIDE()
            {
                return ide;
            }

            public boolean isBigEndian()
            {
                return bBigEndian;
            }
        };
    }

    /**
     * Runs the action and gives what it printed on standard error.
     */
    static String stderrOf(Runnable action)
    {
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Autoflush sends each println straight into the buffer. The finally block restores the
        // real stream even when the action throws.
        System.setErr(new PrintStream(captured, true));
        try
        {
            action.run();
        }
        finally
        {
            System.setErr(err);
        }
        // The bytes are decoded with the platform's default charset.
        return captured.toString();
    }
}
