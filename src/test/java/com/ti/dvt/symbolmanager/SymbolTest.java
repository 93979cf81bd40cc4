/*
 * Checks symbol lookups on symbol files opened by name through the statically imported helpers.
 * One test checks that index order follows address and checks each symbol's flags and signatures.
 * The other two check lookup by address, exact or nearest earlier, and lookup by plain, prefixed
 * or mangled name.
 */
package com.ti.dvt.symbolmanager;

import static com.ti.dvt.symbolmanager.Host.*;
import static org.junit.jupiter.api.Assertions.*;

import com.ti.dvt.ofssymbolmanager.OFSSymbol;

import java.math.BigInteger;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * The symbols in address order, by address and by name.
 */
class SymbolTest
{
    @Test
    void listsSymbolsInAddressOrderWithTheirValues()
    {
        ISymbolFile prog = open("prog");
        // Starting at 1 compares each neighbouring pair of symbols, so a file with zero or one
        // symbol passes without any comparison.
        for (int i = 1; i < prog.getNumberSymbols(); i++)
        {
            assertTrue(prog.getSymbolByIndex(i - 1).getAddress().compareTo(prog.getSymbolByIndex(i).getAddress()) <= 0);
        }
        OFSSymbol main = (OFSSymbol)symbol(prog, "main");
        assertEquals("main()", main.getFullSignature());
        assertEquals(".text", main.getSectionName());
        // The symbol's section number counts from one, while getSectionName takes a zero-based
        // index, hence the minus one.
        assertEquals(".text", prog.getSectionName(main.getSectionNumber() - 1));
        assertTrue(main.isFunction() && !main.isGlobal() && !main.isLibrary() && !main.isInlined() && !main.isTrampoline());
        assertTrue(symbol(prog, "counter").isGlobal());
        assertFalse(symbol(prog, "counter").isFunction());
        assertTrue(symbol(prog, "scale").isLibrary(), "scale comes from mathLibrary.c");

        ISymbolFile cxx = open("cxx");
        assertEquals("ns::twice(int)", symbol(cxx, "ns::twice(int)").getFullSignature());
        assertTrue(symbol(cxx, "square(int)").isInlined());
        assertTrue(symbol(open("arm-le"), "__far_func_veneer").isTrampoline());
    }

    @Test
    void findsSymbolsAtAnAddressExactlyOrTheNearestEarlierOne()
    {
        ISymbolFile arm = open("arm-le");
        BigInteger x8000 = BigInteger.valueOf(0x8000);
        // With the flag true only symbols exactly at 0x8000 are returned, three here, in the
        // listed order.
        ISymbol[] aSymbol = arm.getSymbolByAddress(x8000, true);
        assertEquals(Arrays.asList("$entry", "arm_start", "arm_func"), Arrays.stream(aSymbol).map(ISymbol::getSymbolName).toList());
        // "$entry" is skipped and the label does not fit a code section, so the function wins.
        assertEquals("arm_func", arm.getBestSymbolByAddress(x8000, true, false).getSymbolName());
        // The third flag is true here, and the best pick at the data address 0x20000008 is
        // "table".
        assertEquals("table", arm.getBestSymbolByAddress(BigInteger.valueOf(0x20000008), true, true).getSymbolName());

        BigInteger x8010 = BigInteger.valueOf(0x8010);
        // No symbol sits exactly at 0x8010, so the exact lookup is empty. The inexact lookup below
        // instead falls back to "arm_func" at 0x8000, the nearest earlier address.
        assertEquals(0, arm.getSymbolByAddress(x8010, true).length);
        assertEquals("arm_func", arm.getSymbolByAddress(x8010, false)[0].getSymbolName());
        assertEquals("arm_func", arm.getBestSymbolByAddress(x8010, false, false).getSymbolName());
    }

    @Test
    void findsASymbolByNameThroughEachFallback()
    {
        ISymbolFile prog = open("prog");
        assertEquals(address(prog, "main"), symbol(prog, "main").getAddress());
        // A leading "::" or "_" on the requested name still resolves to the plain symbol
        // "counter".
        assertEquals("counter", prog.getSymbolByName("::counter").getSymbolName());
        assertEquals("counter", prog.getSymbolByName("_counter").getSymbolName());
        assertNull(prog.getSymbolByName("nothing"));
        assertEquals("add", prog.getFunctionSymbolByName("add(int, int)").getSymbolName());
        // "counter" exists but is not a function, so the function-only lookup yields null.
        assertNull(prog.getFunctionSymbolByName("counter"));

        ISymbolFile cxx = open("cxx");
        // A mangled name resolves to the symbol stored under its readable signature.
        assertEquals("ns::twice(int)", cxx.getSymbolByName("_ZN2ns5twiceEi").getSymbolName());
        assertEquals("ns::twice(double)", cxx.getSymbolByName("ns::twice(double)").getSymbolName());
        assertEquals("ns::twice(double)", cxx.getFunctionSymbolByName("_ZN2ns5twiceEd").getSymbolName());

        ISymbolFile arm = open("arm-le");
        assertEquals(BigInteger.valueOf(0x8018), address(arm, "pool"));
        assertEquals("label()", arm.getSymbolByName("_Z5labelv").getSymbolName());
    }
}
