/*
 * Plays the host of the symbol-file plug-in: it opens one object file as a symbol package and
 * prints what the package answers. Start it after the build, from the project's root:
 *
 *     java -cp bin example/SymbolHost.java FILE [NAME | 0xADDRESS]...
 */
import com.ti.dvt.ofssymbolmanager.OFSSymbol;
import com.ti.dvt.ofssymbolmanager.OFSSymbolPackage;
import com.ti.dvt.symbolmanager.ISymbol;
import com.ti.dvt.symbolmanager.ISymbolFile;

import java.math.BigInteger;

/**
 * Builds the package for the single file in args[0], prints the file's byte order, section table
 * and full symbol list, then answers each further argument: a name is looked up as a symbol and as
 * a function, and a 0x-prefixed hex value is looked up as an address. Running it with no arguments
 * throws ArrayIndexOutOfBoundsException at args[0].
 */
public class SymbolHost
{
    public static void main(String[] args)
    {
        // A one-element array, because the listener lambda cannot assign a local variable. The
        // flag is read as soon as the constructor returns, so it is true only if the listener ran
        // during construction.
        boolean[] bLoaded = new boolean[1];
        OFSSymbolPackage symbolPackage = new OFSSymbolPackage((p, nEvent) ->
        {
            System.out.println("event " + nEvent);
            bLoaded[0] = true;
        }, new String[] { args[0] }, null);
        // Any event sets the flag. ISymbolManager gives event 0 as the load of a symbol file, and
        // with one file name that is the only event this check waits for.
        if (!bLoaded[0])
        {
            // The package has printed why the file could not be read.
            System.exit(1);
        }
        // The file is loaded already, so the package gives it back.
        ISymbolFile symbolFile = symbolPackage.loadSymbols(args[0], null, null);

        System.out.println(symbolFile.isBigEndian() ? "big-endian" : "little-endian");
        System.out.println("sections: name, address, load address, length");
        for (int i = 0; i < symbolFile.getNumSections(); i++)
        {
            System.out.println("  " + symbolFile.getSectionName(i) + " " + hex(symbolFile.getSectionAddressX(i))
                + " " + hex(symbolFile.getSectionLoadAddressX(i)) + " " + hex(symbolFile.getSectionLengthX(i))
                + (symbolFile.isCodeSection(i) ? " code" : "") + (symbolFile.isDataSection(i) ? " data" : ""));
        }
        System.out.println("symbols: address, name, signature, section");
        for (int i = 0; i < symbolFile.getNumberSymbols(); i++)
        {
            // The cast is needed because getSectionName is on OFSSymbol and not on ISymbol. It
            // fails if the file hands back another ISymbol type.
            OFSSymbol symbol = (OFSSymbol)symbolFile.getSymbolByIndex(i);
            System.out.println("  " + hex(symbol.getAddress()) + " " + symbol.getSymbolName() + " "
                + symbol.getFullSignature() + " " + symbol.getSectionName());
        }

        for (int i = 1; i < args.length; i++)
        {
            // Only the lowercase prefix is tested, so an argument such as "0X8000" is looked up as
            // a name.
            if (!args[i].startsWith("0x"))
            {
                ISymbol symbol = symbolFile.getSymbolByName(args[i]);
                ISymbol function = symbolFile.getFunctionSymbolByName(args[i]);
                System.out.println(args[i] + ": " + describe(symbol));
                // Descriptions are compared rather than references, and describe gives "none" for
                // null. So when both lookups miss, or both find the same name at the same address,
                // only one line is printed.
                if (!describe(function).equals(describe(symbol)))
                {
                    System.out.println(args[i] + " as a function: " + describe(function));
                }
                continue;
            }
            // Parses the text after "0x" in base 16, so "0x8000" gives 32768. Text that is not
            // valid hex throws NumberFormatException and ends the run.
            BigInteger xAddress = new BigInteger(args[i].substring(2), 16);
            // With no load address and no exact match, the lookup finds the function whose scope
            // covers the address. FunctionTest expects main at main's address plus one.
            ISymbol function = symbolFile.getFunctionSymbolByAddress(xAddress, null, false);
            System.out.println(args[i] + ": in function " + describe(function));
            if (function != null)
            {
                // getNumLocationRanges can be -1 when unknown or 0, but entry 0 is read below, so
                // the arrays get at least one slot. If the symbol leaves the arrays untouched,
                // both entries stay null and hex prints "?".
                int nRanges = Math.max(1, function.getNumLocationRanges());
                BigInteger[] anStart = new BigInteger[nRanges];
                BigInteger[] anEnd = new BigInteger[nRanges];
                function.getLexicalScopes(anStart, anEnd);
                System.out.println("  scope " + hex(anStart[0]) + " to " + hex(anEnd[0]));
                ISymbol.FunctionLineInfo[] aLineInfo = function.getFunctionLineInfo();
                for (int j = 0; aLineInfo != null && j < aLineInfo.length; j++)
                {
                    System.out.println("  line " + hex(aLineInfo[j].getAddress()) + " " + aLineInfo[j].getFileName()
                        + ":" + aLineInfo[j].getLineNumber() + ":" + aLineInfo[j].getColumnNumber());
                }
            }
            System.out.println("  best symbol " + describe(symbolFile.getBestSymbolByAddress(xAddress, false, false)));
            System.out.println("  section " + symbolFile.getSectionNameByAddress(xAddress, null, false));
            System.out.println("  string \"" + symbolFile.getSectionStringDataByAddress(xAddress, null) + "\"");
        }
    }

    private static String describe(ISymbol symbol)
    {
        // A null symbol gives "none". Otherwise the result is the name and its hex address, such
        // as "main at 0x8000".
        return symbol == null ? "none" : symbol.getSymbolName() + " at " + hex(symbol.getAddress());
    }

    private static String hex(BigInteger xValue)
    {
        // Gives "?" for null. Otherwise the value is written in lowercase hex without padding, so
        // 32768 becomes "0x8000".
        return xValue == null ? "?" : "0x" + xValue.toString(16);
    }
}
