/*
 * Finds and loads the native libraries behind the static native methods declared here, which are
 * the only Java route into the object file reader. The static initializer works out a directory
 * from where the class was loaded: a jar, a folder path containing bin, or the Eclipse bundle. It
 * adds os/<os>/<arch>/ to that directory and loads each library from it, or loads them by name
 * when no directory is found. Callers get a reader handle from createOFS and read an object file
 * with it. They then walk symbols, sections and line data through further long handles until
 * deleteOFS, and all native calls share the lock on JOFS.class.
 */
package com.ti.dvt.ofssymbolmanager;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Platform;

public class JOFS
{
    /**
     * Runs once, before any native method can be called. The directory search ends in one of three
     * ways: a jar path, a path cut before the last "bin", or null, which hands the search to the
     * Eclipse Platform below.
     */
    static
    {
        // Locate the library binaries when running as a stand alone application
        String sDLLPath = JOFS.class.getResource("").getPath(); //$NON-NLS-1$
        // A resource inside a jar has a path like file:/dir/x.jar!/com/ti/dvt/ofssymbolmanager/.
        // The part before "!" is parsed as a URL and its path kept, which gives the jar file's own
        // path. A malformed URL is only printed, and the path is left as it was.
        if (sDLLPath.indexOf("!") != -1)//$NON-NLS-1$
        {
            try
            {
                sDLLPath = new URL(sDLLPath.substring(0, sDLLPath.indexOf("!"))).getPath(); //$NON-NLS-1$
            }
            catch (MalformedURLException e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            // Outside a jar the path is cut at the last "bin", so /work/plugin/bin/com/ti/...
            // becomes /work/plugin/. Without "bin" the path becomes null.
            if (sDLLPath.lastIndexOf("bin") != -1) //$NON-NLS-1$
            {
                sDLLPath = sDLLPath.substring(0, sDLLPath.lastIndexOf("bin")); //$NON-NLS-1$
            }
            else 
            {
                sDLLPath = null;
            }
        }

        String sOSbase = "os"; //$NON-NLS-1$
        String sOSname = "win32"; //$NON-NLS-1$
        String sOSarch = "x86"; //$NON-NLS-1$

        // With no path from the class location, the bundle's install location is the base and
        // Platform supplies the OS and architecture names, giving e.g. <bundle>/os/linux/x86_64/.
        // If the bundle file can't be resolved, the path stays null and libraries are loaded by
        // name.
        if (sDLLPath == null)
        {
            try
            {
                sOSname = Platform.getOS();
                sOSarch = Platform.getOSArch();
                String fpath = FileLocator.getBundleFile(Platform.getBundle("com.ti.dvt.ofssymbolmanager")).//$NON-NLS-1$
                                               getAbsolutePath();
                fpath = fpath.concat(java.io.File.separator + sOSbase);//$NON-NLS-1$
                fpath = fpath.concat(java.io.File.separator + sOSname);//$NON-NLS-1$
                fpath = fpath.concat(java.io.File.separator + sOSarch);//$NON-NLS-1$
                fpath = fpath.concat(java.io.File.separator);
                sDLLPath = fpath;
            }
            catch (IOException e)
            {
                sDLLPath = null;
            }
        }
        else 
        {
            // Let's get the OS and the Bit width of the system from the "system" property.
            String propOS = System.getProperty("os.name").toLowerCase();
            // Substring tests on the lowercased os.name: a name containing linux maps to linux,
            // one containing mac maps to macosx, and any other name keeps win32.
            if(propOS.contains("linux"))//$NON-NLS-1$
            {
                sOSname = "linux"; //$NON-NLS-1$
            }
            else if (propOS.contains("mac")) //$NON-NLS-1$
            {
                sOSname = "macosx"; //$NON-NLS-1$
            }
            //else already set to win32
            
            //Determine the bits "32" or "64"; otherwise the default x86 stays
            String propModel = System.getProperty("sun.arch.data.model");//$NON-NLS-1$
            // Only a data model of exactly "64" switches to x86_64; "32" and all other values keep
            // x86.
            if(propModel.equals("64"))//$NON-NLS-1$
            {
                sOSarch = "x86_64"; //$NON-NLS-1$
            }
            
            //Add OS and Bit Value to the DLL path, whose URL escapes such as "%20" are decoded
            sDLLPath = URI.create(sDLLPath.substring(0, sDLLPath.lastIndexOf("/") + 1)).getPath(); //$NON-NLS-1$ 
            // The path was first cut after its last "/", which for a jar gives the folder holding
            // it and leaves a folder path that ends in "/" unchanged. URI then decodes escapes, so
            // a jar at /opt/my%20tools/x.jar on 64-bit Linux yields a folder under /opt/my tools/
            // ending os/linux/x86_64/.
            sDLLPath = sDLLPath + "/" + sOSbase + "/" + sOSname + "/" + sOSarch + "/";
        }

        // The array order is the load order, and JOFS is loaded last.
        String[] libFiles = {"dvt_logger", "dvt_fsutil", "dvt_MiniDump",
                "dvt_tiofr11", "dvt_tiofr_gnu", "dvt_tiofr_tial", "JOFS" };//$NON-NLS-1$

        for (String lib:libFiles)
        {
            // On win32 all seven libraries are loaded. On any other OS name, dvt_fsutil and
            // dvt_MiniDump are skipped, leaving five; the name test ignores case.
            if ((sOSname.compareTo("win32") == 0) || ((lib.compareToIgnoreCase("dvt_fsutil") != 0)// $NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$
                                    && (lib.compareToIgnoreCase("dvt_MiniDump") != 0)))// $NON-NLS-1$
            {
                // A failure in loadLibrary is not caught here, so a missing library aborts class
                // initialization. When loading from a directory, each failure is printed and the
                // loop moves on, and a native method whose library is absent throws
                // UnsatisfiedLinkError when it is called.
                if(sDLLPath == null)
                {
                    loadLibrary(lib);
                }
                else 
                {
                    try 
                    {
                        load(sDLLPath, lib);
                    }
                    catch (Throwable e)
                    {
                       e.printStackTrace();
                    }

                }
            }
        }
    }

    private static void loadLibrary(String baseName)
    {
        System.loadLibrary(baseName);
    }

    /**
     * mapLibraryName builds the platform file name, e.g. dvt_logger becomes dvt_logger.dll on
     * Windows and libdvt_logger.so on Linux. The directory must end with a separator. A .jnilib
     * name is switched to .dylib.
     */
    private static void load(String sDLLPath, String baseName)
    {
        String libName = System.mapLibraryName(baseName);
        if(libName.endsWith(".jnilib"))//$NON-NLS-1$
        {
            libName = libName.replace(".jnilib", ".dylib");//$NON-NLS-1$ $NON-NLS-2$
        }
        System.load(sDLLPath + libName);
    }

    public enum ofs_Disassembly_State_Size
    {
        eUnknownState,
        e16Bit,
        e32Bit,
        eByteMode,
        eWordMode
    }

    /**
     * createOFS returns a reader handle, and 0 means no reader was made. The other calls take that
     * handle, and deleteOFS releases it. Because every method is static synchronized, calls run
     * one at a time, even for different handles.
     */
    public static final synchronized native long createOFS();
    public static final synchronized native void deleteOFS(long ofs);
    public static final synchronized native void setTargetEndian(long ofs, boolean bigEndian);
    public static final synchronized native void doOptionalCodeComposerEnhancements(long ofs);
    public static final synchronized native void do_pass_1_enhancements(long ofs);
    public static final synchronized native boolean specifyOFSEnhancementsVersion(long ofs, int version);

    /**
     * readObjectFile returns 0 when the file can't be read. OFSSymbolPackage treats a
     * getOFSErrorMessage result of "0" as success.
     */
    public static final synchronized native long readObjectFile(long ofs, String fileName);
    public static final synchronized native String getOFSErrorMessage(long ofs);
    public static final synchronized native int byteToLoc(long ofs, int byteAddress);
    public static final synchronized native int locToByte(long ofs, int locAddress);
    public static final synchronized native boolean isBigEndian(long ofs);
    public static final synchronized native String demangle(long ofs, String mangledName, boolean params);
    public static final synchronized native int get_num_state_ranges(long ofs);
    /**
     * get_state_range, getLexicalScope and getFunctionLineInfo fill arrays that the caller
     * allocates instead of returning new ones.
     */
    public static final synchronized native void get_state_range(long ofs, long[] startAddresses, long[] endAddresses, int[] states);

    public static final synchronized native int getNumGlobalSymbols(long ofs);
    public static final synchronized native long getSymbol(long ofs, int index);
    public static final synchronized native long getSymbolSortedByAddress(long ofs, int index);

    public static final synchronized native int getNumFunctionSymbols(long ofs);
    public static final synchronized native long getFunctionSymbol(long ofs, int index);
    public static final synchronized native int getNumNonVoidVariableSymbols(long ofs);
    public static final synchronized native long getNonVoidVariableSymbol(long ofs, int index);
    public static final synchronized native int getNumLabelSymbols(long ofs);
    public static final synchronized native long getLabelSymbol(long ofs, int index);
    
    public static final synchronized native int findSymbol(long ofs, long address);
    public static final synchronized native int findSymbol(long ofs, String name);
    public static final synchronized native int findClosestSymbol(long ofs, long address);
    
    public static final synchronized native String getSymbolName(long ofs, long symbol);
    public static final synchronized native String getMangledName(long ofs, long symbol);
    public static final synchronized native long getAbsoluteValue(long ofs, long symbol);
    public static final synchronized native int getType(long ofs, long symbol, long typeInfo);
    public static final synchronized native int getSymbolType(long ofs, long symbol);
    public static final synchronized native int getSectionNumber(long ofs, long symbol);
    public static final synchronized native int getNumLocationRanges(long ofs, long symbol);
    public static final synchronized native void getLexicalScope(long ofs, long symbol, long[] startAddresses, long[] endAddresses);
    public static final synchronized native String getLibrary(long ofs, long symbol);
    public static final synchronized native boolean getInlined(long ofs, long symbol);
    public static final synchronized native boolean getTrampoline(long ofs, long symbol);
    
    public static final synchronized native int getNumFunctionLineInfo(long ofs, long symbol);
    public static final synchronized native void getFunctionLineInfo(long ofs, long symbol, String[] fileNames, long[] lineNumbers, long[] columnNumbers, long[] addresses);

    public static final synchronized native boolean relocateSection(long ofs, long offset, int sectionIndex);

    public static final synchronized native int getNumSections(long ofs);
    public static final synchronized native long getSection(long ofs, int index);
    public static final synchronized native String getSectionName(long section);
    public static final synchronized native long getSectionAddress(long section);
    public static final synchronized native long getSectionLoadAddress(long section);
    public static final synchronized native long getSectionLength(long section);
    public static final synchronized native boolean isCode(long section);
    public static final synchronized native boolean isAllocated(long section);
    public static final synchronized native boolean isData(long section);

    public static final synchronized native long getDataPtr(long section);
    public static final synchronized native long getData(long section, long byteAddress, byte[] data);
    
    /**
     * Accepts 1 through 0xFFFE; 0 and 0xFFFF (65535) give false. Callers subtract 1 before calling
     * getSection, so section number 3 reads index 2.
     */
    public static boolean isValidSection(int sectionNumber)
    {
        // Valid section numbers are 1 to 65534.
        // JOFS.getSectionNumber() returns a 1 based section number, whereas the internal section number is 0 based
        if( (sectionNumber >= 1) && (sectionNumber < 0xFFFF) )
        {
            return true;
        }
        return false;
    }

    enum eType
    {
        tpk_error,
        tpk_void,
        tpk_integral,
        tpk_fltpt,
        tpk_pointer,
        tpk_reference,
        tpk_qualifier,
        tpk_typedef,
        tpk_array,
        tpk_ptm,
        tpk_func,
        tpk_enum,
        tpk_class,
        tpk_struct,
        tpk_union,
        tpk_fwdref
    }

    /**
     * OFSSymbol compares getSymbolType results with these ordinals (ofs_variable is 1,
     * ofs_function is 4). Inserting or reordering constants changes which native codes count as
     * variables or functions.
     */
    enum eSymbolType
    {
        ofs_sym_error,
        ofs_variable,
        ofs_user_label,
        ofs_func_param,
        ofs_function,
        ofs_abs_symbol,
        ofs_other
    }
}
