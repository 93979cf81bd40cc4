/*
 * Tests package behaviour through OFSSymbolPackage: which files load and which event each load
 * fires, reuse of a file already loaded, relocating a file by code and data offsets, refusing a
 * file whose byte order differs from a connected CPU, and reloading when a new CPU is set. The
 * last test starts a separate JVM to check that the native libraries are found beside a jar.
 */
package com.ti.dvt.symbolmanager;

import static com.ti.dvt.symbolmanager.Host.*;
import static org.junit.jupiter.api.Assertions.*;

import com.ti.dvt.ofssymbolmanager.OFSSymbolPackage;

import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Opening files as a package, loading one more, the CPU's byte order, the file's byte order and
 * finding the native libraries.
 */
class SymbolPackageTest
{
    @Test
    void opensEachFileAndLeavesOutAnUnreadableOne()
    {
        // Events are collected in order. The constructor runs inside stderrOf because an
        // unreadable file is reported on standard error, and the one-slot array lets the lambda
        // hand out the package.
        List<Integer> aEvents = new ArrayList<Integer>();
        OFSSymbolPackage[] symbolPackage = new OFSSymbolPackage[1];
        String sErr = stderrOf(() -> symbolPackage[0] = new OFSSymbolPackage((p, nEvent) -> aEvents.add(nEvent),
            new String[] { path("prog"), path("missing") }, null));

        // Only the readable file produced an event. The missing one produced none, only the
        // message.
        assertEquals(List.of(0), aEvents);
        assertTrue(sErr.contains("Unable to read File:" + path("missing")), sErr);
        ISymbolFile symbolFile = symbolPackage[0].loadSymbols(path("prog"), null, null);
        assertEquals(path("prog"), symbolFile.getSymbolFileName());
        // Asking for a file that is already loaded returns it without firing another event.
        assertEquals(List.of(0), aEvents, "the loaded file is reused");
    }

    @Test
    void loadsOneMoreFileRelocatedByCodeAndDataOffsets()
    {
        ISymbolFile plain = open("prog");
        // With an empty file list nothing is loaded yet, so the first loadSymbols call really
        // loads the file and applies the offsets.
        OFSSymbolPackage symbolPackage = new OFSSymbolPackage(null, new String[0], null);
        ISymbolFile moved = symbolPackage.loadSymbols(path("prog"), BigInteger.valueOf(0x10000), BigInteger.valueOf(0x100000));

        // A later request with null offsets gets the same object back rather than a fresh load.
        assertSame(moved, symbolPackage.loadSymbols(path("prog"), null, null));
        BigInteger xMain = address(moved, "main");
        // main is code and moves by the code offset 0x10000, while counter and greeting are data
        // and move by the data offset 0x100000.
        assertEquals(address(plain, "main").add(BigInteger.valueOf(0x10000)), xMain);
        assertEquals(address(plain, "counter").add(BigInteger.valueOf(0x100000)), address(moved, "counter"));
        assertEquals(address(plain, "greeting").add(BigInteger.valueOf(0x100000)), address(moved, "greeting"));
        assertEquals("main", moved.getFunctionSymbolByAddress(xMain.add(BigInteger.ONE), null, false).getSymbolName());
        // The scope lookup and main's first source line are expected to use the relocated address
        // too.
        assertEquals(xMain, moved.getSymbolByName("main").getFunctionLineInfo()[0].getAddress());
    }

    @Test
    void refusesAFileOfTheOtherByteOrderWhileTheIDEIsConnectedAndResyncsOnANewCPU()
    {
        List<Integer> aEvents = new ArrayList<Integer>();
        String[] asFiles = { path("arm-le"), path("arm-be") };
        OFSSymbolPackage[] symbolPackage = new OFSSymbolPackage[1];
        // The target is little-endian and connected, so arm-be is refused and only arm-le fires an
        // event.
        String sErr = stderrOf(() -> symbolPackage[0] = new OFSSymbolPackage((p, nEvent) -> aEvents.add(nEvent), asFiles, cpu(false, true)));
        assertEquals(1, aEvents.size());
        assertTrue(sErr.contains(path("arm-be") + " is big-endian, but the target is little-endian"), sErr);

        // Setting a big-endian CPU is expected to reload the files: now arm-le is refused and
        // arm-be adds the second event.
        sErr = stderrOf(() -> ((AbstractSymbolPackage)symbolPackage[0]).setIDECPU(cpu(true, true)));
        assertEquals(2, aEvents.size());
        assertTrue(sErr.contains(path("arm-le") + " is little-endian, but the target is big-endian"), sErr);

        // Without a connected IDE the byte order is not set, and both files load.
        sErr = stderrOf(() -> ((AbstractSymbolPackage)symbolPackage[0]).setIDECPU(cpu(true, false)));
        // Both files load, which adds two events to make 4, and nothing is printed.
        assertEquals(4, aEvents.size());
        assertEquals("", sErr);
    }

    @Test
    void tellsTheFilesByteOrder()
    {
        assertTrue(open("arm-be").isBigEndian());
        assertFalse(open("arm-le").isBigEndian());
    }

    @Test
    void loadsTheNativeLibrariesFromBesideAJar(@TempDir Path dir) throws Exception
    {
        // A space in the folder's name is escaped in the jar's URL.
        dir = Files.createDirectories(dir.resolve("plug in"));
        Path bin = Path.of("bin");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(dir.resolve("plugin.jar"))))
        {
            // skip(1) drops bin itself. Directory entries get a trailing "/", as jar entry names
            // require.
            for (Path entry : Files.walk(bin).skip(1).toList())
            {
                boolean bDirectory = Files.isDirectory(entry);
                out.putNextEntry(new JarEntry(bin.relativize(entry) + (bDirectory ? "/" : "")));
                if (!bDirectory)
                {
                    Files.copy(entry, out);
                }
                out.closeEntry();
            }
        }
        Files.createDirectories(dir.resolve("os/linux"));
        // The libraries are linked beside the jar under os/linux/x86_64, so the child JVM can
        // reach them only relative to the jar's folder.
        Files.createSymbolicLink(dir.resolve("os/linux/x86_64"), Path.of("os/linux/x86_64").toAbsolutePath());
        Files.writeString(dir.resolve("Check.java"),
            "public class Check { public static void main(String[] a) { System.out.print(com.ti.dvt.ofssymbolmanager.JOFS.createOFS() != 0); } }");

        // A separate JVM with only the jar on its classpath runs Check.java as a source file.
        // Merging stderr into stdout makes any failure text show up in the output compared below.
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", dir.resolve("plugin.jar").toString(),
            dir.resolve("Check.java").toString()).redirectErrorStream(true).start();
        String sOutput = new String(process.getInputStream().readAllBytes());
        assertEquals(0, process.waitFor());
        // The child printed "true", meaning createOFS returned a non-zero value once the libraries
        // were loaded.
        assertEquals("true", sOutput);
    }
}
