/*
 * Tests how functions are found by address on object files that Host opens: exact against scope
 * matches, matching the run address together with the load address, functions generated for
 * uncovered code when setGenFunction is on, functions from the host's userFunctions element, and a
 * function's scope and source lines. Tests that change package settings build their own
 * OFSSymbolPackage, because Host.open gives a package with default settings.
 */
package com.ti.dvt.symbolmanager;

import static com.ti.dvt.symbolmanager.Host.*;
import static org.junit.jupiter.api.Assertions.*;

import com.ti.dvt.ofssymbolmanager.OFSSymbolPackage;

import java.io.StringReader;
import java.math.BigInteger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;

/**
 * The function holding an address, and a function's scope and source lines.
 */
class FunctionTest
{
    /**
     * Makes a positive BigInteger address from a long literal such as 0x20000004.
     */
    private static BigInteger x(long nAddress)
    {
        return BigInteger.valueOf(nAddress);
    }

    @Test
    void findsTheFunctionExactlyOrWithinItsScope()
    {
        ISymbolFile prog = open("prog");
        BigInteger xMain = address(prog, "main");
        assertEquals("main", prog.getFunctionSymbolByAddress(xMain, null, true).getSymbolName());
        // main + 1 is inside main but is not its start, so the exact lookup finds nothing, while
        // the scope lookup on the next line finds main.
        assertNull(prog.getFunctionSymbolByAddress(xMain.add(BigInteger.ONE), null, true));
        assertEquals("main", prog.getFunctionSymbolByAddress(xMain.add(BigInteger.ONE), null, false).getSymbolName());
    }

    @Test
    void checksTheFunctionAgainstTheLoadAddress()
    {
        // ram_func runs at 0x20000000 from .ramfunc, which loads from ROM.
        ISymbolFile arm = open("arm-le");
        // The load address of .ramfunc, which SectionTest expects to be 0x8042.
        BigInteger xLoad = arm.getSectionLoadAddressX(2);
        assertEquals(".ramfunc", arm.getSectionName(2));
        // 0x20000004 is 4 bytes into .ramfunc, so its load address is 0x8042 + 4 = 0x8046. Only
        // this matching pair finds ram_func.
        assertEquals("ram_func", arm.getFunctionSymbolByAddress(x(0x20000004), xLoad.add(x(4)), false).getSymbolName());
        // Giving the run address as the load address matches no function, so the load address is
        // checked and not ignored.
        assertNull(arm.getFunctionSymbolByAddress(x(0x20000004), x(0x20000004), false));
        assertNull(arm.getFunctionSymbolByAddress(x(0x20000000), x(0x20000000), true));
    }

    @Test
    void generatesFunctionsForCodeThatNoFinishedFunctionCovers()
    {
        ISymbolFile arm = open("arm-le");
        // With generation off, 0x8011 lies in no function and gives null, while 0x801c is still
        // found in unfinished.
        assertNull(arm.getFunctionSymbolByAddress(x(0x8011), null, false));
        assertEquals("unfinished", arm.getFunctionSymbolByAddress(x(0x801c), null, false).getSymbolName());

        OFSSymbolPackage symbolPackage = new OFSSymbolPackage(null, new String[] { path("arm-le") }, null);
        // The flag is set after the constructor has already loaded the file, and the lookups below
        // still see it.
        symbolPackage.setGenFunction(true);
        arm = symbolPackage.loadSymbols(path("arm-le"), null, null);
        // Between arm_func's end and thumb_func.
        ISymbol function = arm.getFunctionSymbolByAddress(x(0x8011), null, false);
        // The expected name joins the gap's first address 0x800c and last address 0x8013 with an
        // empty symbol name. The generated function's address is the gap's start.
        assertEquals("unknown_0x800c_0x8013_", function.getSymbolName());
        assertEquals(x(0x800c), function.getAddress());
        // unfinished has no size, so it ends where the next symbol starts.
        assertEquals("unknown_0x801c_0x801f_unfinished", arm.getFunctionSymbolByAddress(x(0x801c), null, false).getSymbolName());
    }

    @Test
    void findsTheHostsUserFunctions() throws Exception
    {
        OFSSymbolPackage symbolPackage = new OFSSymbolPackage(null, new String[] { path("arm-le") }, null);
        // startAddress is written in hex and endAddress in decimal: 67108896 is 0x4000020, and
        // both forms are expected to be read.
        symbolPackage.setUserFunctionsNode(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(
            "<userFunctions>\n  <function name=\"boot\" startAddress=\"0x4000010\" endAddress=\"67108896\"/>\n</userFunctions>")))
            .getDocumentElement());
        ISymbolFile arm = symbolPackage.loadSymbols(path("arm-le"), null, null);

        // 0x400001f is the last address before the end 0x4000020. The lookup at 0x4000020 itself
        // gives null, so the user function's end is exclusive.
        ISymbol function = arm.getFunctionSymbolByAddress(x(0x400001f), null, false);
        assertEquals("boot", function.getSymbolName());
        assertEquals(x(0x4000010), function.getAddress());
        assertEquals(x(0x4000020), function.getEndAddress());
        assertNull(arm.getFunctionSymbolByAddress(x(0x4000020), null, false));
    }

    @Test
    void givesAFunctionsScopeAndSourceLines()
    {
        ISymbolFile prog = open("prog");
        ISymbol main = prog.getSymbolByName("main");
        BigInteger[] anStart = new BigInteger[1];
        BigInteger[] anEnd = new BigInteger[1];
        // main is expected to have one range, so one-slot arrays hold its whole scope.
        assertEquals(1, main.getNumLocationRanges());
        main.getLexicalScopes(anStart, anEnd);
        assertEquals(main.getAddress(), anStart[0]);
        assertEquals(main.getEndAddress(), anEnd[0]);
        assertTrue(anEnd[0].compareTo(anStart[0]) > 0);

        ISymbol.FunctionLineInfo[] aLineInfo = main.getFunctionLineInfo();
        assertEquals(main.getAddress(), aLineInfo[0].getAddress());
        // main's lines are expected to run from 13 to 16 in prog.c, with the first line at main's
        // own address.
        assertEquals(13, aLineInfo[0].getLineNumber());
        assertEquals(16, aLineInfo[aLineInfo.length - 1].getLineNumber());
        for (ISymbol.FunctionLineInfo lineInfo : aLineInfo)
        {
            assertTrue(lineInfo.getFileName().endsWith("prog.c"), lineInfo.getFileName());
            assertTrue(lineInfo.getAddress().compareTo(anEnd[0]) < 0);
        }
        // counter is expected to have no ranges and no line info, since it is not a function.
        assertEquals(0, prog.getSymbolByName("counter").getNumLocationRanges());
        assertNull(prog.getSymbolByName("counter").getFunctionLineInfo());
    }
}
