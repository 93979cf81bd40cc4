/*
 * Checks the arm-le file's section table, including .ramfunc whose run and load addresses differ,
 * section lookups and byte reads by address with and without a load address, strings read up to a
 * NUL, and the 16- or 32-bit disassembly state of ARM and Thumb code. The word file shows string
 * reads on a target that addresses words.
 */
package com.ti.dvt.symbolmanager;

import static com.ti.dvt.symbolmanager.Host.*;
import static org.junit.jupiter.api.Assertions.*;

import com.ti.dvt.ofssymbolmanager.OFSSymbolFile;

import java.math.BigInteger;

import org.junit.jupiter.api.Test;

/**
 * The section table, sections by address and the disassembly state, on the ARM file whose
 * layout arm.ld fixes.
 */
class SectionTest
{
    private static BigInteger x(long nAddress)
    {
        return BigInteger.valueOf(nAddress);
    }

    @Test
    void listsTheSectionTable()
    {
        // The cast gives access to getSectionAddress, getSectionLoadAddress and getSectionLength,
        // which are long versions not on ISymbolFile.
        OFSSymbolFile arm = (OFSSymbolFile)open("arm-le");
        assertEquals(9, arm.getNumSections());
        assertEquals(".text", arm.getSectionName(0));
        assertEquals(x(0x8000), arm.getSectionAddressX(0));
        assertEquals(x(0x30), arm.getSectionLengthX(0));
        assertTrue(arm.isCodeSection(0) && !arm.isDataSection(0));
        assertTrue(arm.isDataSection(3) && !arm.isCodeSection(3));
        // Section 5 is expected to be neither code nor data.
        assertFalse(arm.isDataSection(5) || arm.isCodeSection(5), ".ARM.attributes is not allocated");
        // .ramfunc runs from RAM and loads from ROM after .text and .rodata.
        assertEquals(x(0x20000000), arm.getSectionAddressX(2));
        assertEquals(x(0x8042), arm.getSectionLoadAddressX(2));
        assertEquals(0x20000000L, arm.getSectionAddress(2));
        assertEquals(0x8042L, arm.getSectionLoadAddress(2));
        assertEquals(8L, arm.getSectionLength(2));
    }

    @Test
    void findsSectionsTheirBytesAndStringsByAddress()
    {
        ISymbolFile arm = open("arm-le");
        assertEquals(".text", arm.getSectionNameByAddress(x(0x8004), null, false));
        // An exact lookup matches only a section's first address, so 0x8004 inside .text fails
        // while 0x8000 passes.
        assertNull(arm.getSectionNameByAddress(x(0x8004), null, true));
        assertEquals(".text", arm.getSectionNameByAddress(x(0x8000), null, true));
        assertNull(arm.getSectionNameByAddress(x(0x10000), null, false));
        assertEquals(".data", arm.getSectionNameByAddress(x(0x20000008), x(0x804a), false));

        byte[] anData = new byte[8];
        // The buffer is filled to its 8 bytes with two little-endian words, 2 and 3.
        assertEquals(8, arm.getSectionDataByAddress(x(0x2000000c), null, anData));
        assertArrayEquals(new byte[] { 2, 0, 0, 0, 3, 0, 0, 0 }, anData);
        // 0x20000010 is the second word, so the first byte read is 3. Only 4 bytes are expected to
        // remain before the section ends.
        assertEquals(4, arm.getSectionDataByAddress(x(0x20000010), x(0x8052), anData));
        assertEquals(3, anData[0]);
        // An address in no section reads 0 bytes.
        assertEquals(0, arm.getSectionDataByAddress(x(0x10000), null, anData));

        assertEquals("ARM says hi", arm.getSectionStringDataByAddress(x(0x8030), null));
        // On a word-addressed target "wide" is the 6th location of .rodata, one character a location.
        assertEquals("OK", open("word").getSectionStringDataByAddress(x(0x8036), null));
    }

    @Test
    void givesTheDisassemblyStateOfARMAndThumbRuns()
    {
        ISymbolFile arm = open("arm-le");
        // 0x8000 is ARM code (32), 0x8014 is Thumb code (16), and 0x8018 is a literal pool with no
        // state (0). The prog file has no state ranges, so main gives 0.
        assertEquals(32, arm.getDisassemblyStateSize(x(0x8000)));
        assertEquals(16, arm.getDisassemblyStateSize(x(0x8014)));
        assertEquals(0, arm.getDisassemblyStateSize(x(0x8018)), "pool holds data");
        assertEquals(0, open("prog").getDisassemblyStateSize(address(open("prog"), "main")));
    }
}
