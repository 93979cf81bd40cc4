/*
 * Wraps a native symbol file, reached through static JOFS calls on two long handles, as an
 * AbstractSymbolFile that answers symbol lookups by address and by name, function lookups by
 * address, and section queries and raw section reads. The constructor stores both handles,
 * relocates sections when an offset is given, and then checks for symbols. Later methods pass
 * m_ofsSymbolFile back into JOFS for symbol and section data, and pass m_ofs for byte/location
 * conversions. Address lookups ask the superclass first and store every answer, null included,
 * through cacheSymbol or cacheFunction. The nested Section class wraps one section handle so its
 * code or data kind can be tested.
 */
package com.ti.dvt.ofssymbolmanager;

import com.ti.dvt.symbolmanager.AbstractSymbolFile;
import com.ti.dvt.symbolmanager.AddrUtil;
import com.ti.dvt.symbolmanager.ISymbol;
import com.ti.dvt.symbolmanager.ISymbolPackage;

import java.math.BigInteger;
import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class OFSSymbolFile extends AbstractSymbolFile {

	/**
	 * Native handle that finalize passes to JOFS.deleteOFS; it is also the first argument of every
	 * byteToLoc/locToByte conversion below.
	 */
	private long m_ofs;
	/**
	 * Native handle of the symbol file itself, passed to the symbol, label and section queries.
	 */
	private long m_ofsSymbolFile;

	/**
	 * Each section is moved by at most one offset: code sections by the code offset, otherwise
	 * data sections by the data offset. For example, with code offset 0x100 and a null data
	 * offset, only code sections move by 0x100 and data sections stay where they are.
	 */
	public OFSSymbolFile(long ofs, long ofsSymbolFile, ISymbolPackage symbolPackage, String sFileName, BigInteger xCodeOffset, BigInteger xDataOffset) {
		super(symbolPackage, sFileName, xCodeOffset, xDataOffset);
		
		// The superclass fields hold the ordinals of the JOFS enum values, not the enum constants
		// themselves.
		m_nDisassembly_State_Size_e16Bit = JOFS.ofs_Disassembly_State_Size.e16Bit.ordinal();
		m_nDisassembly_State_Size_e32Bit = JOFS.ofs_Disassembly_State_Size.e32Bit.ordinal();
		
		m_ofs = ofs;
		m_ofsSymbolFile = ofsSymbolFile;

		// Relocation runs only when at least one offset is non-null and non-zero, so null or zero
		// offsets leave the native file untouched.
		if( (xCodeOffset != null && xCodeOffset.compareTo(BigInteger.ZERO) != 0)
			|| (xDataOffset != null && xDataOffset.compareTo(BigInteger.ZERO) != 0) ) {
			// relocate code sections by the code offset and data sections by the data offset
			int numSections = JOFS.getNumSections(ofsSymbolFile);
			Section[] section = new Section[numSections];
			for ( int i = 0; i < numSections; i++ ) {
				// The Section wrapper is used here only for the kind test. A zero section handle
				// counts as neither code nor data, so that section is never relocated.
				section[i] = new Section( JOFS.getSection(ofsSymbolFile, i) );
				if( xCodeOffset != null && xCodeOffset.compareTo(BigInteger.ZERO) != 0 && section[i].isCode() ) {
					// relocateSection takes a long, so the BigInteger offset is narrowed through
					// AddrUtil before the call.
					long nCodeOffset = AddrUtil.toLong(xCodeOffset);
					JOFS.relocateSection(ofsSymbolFile, nCodeOffset, i);
				}
				else if( xDataOffset != null && xDataOffset.compareTo(BigInteger.ZERO) != 0  && section[i].isData() ) {
					long nDataOffset = AddrUtil.toLong(xDataOffset);
					JOFS.relocateSection(ofsSymbolFile, nDataOffset, i);
				}
			}
		}
		// Runs last, once both handles are stored and any relocation is done, so the count it
		// reads reflects the final file.
		checkSymbolFile();
	}
	
	/**
	 * Frees the native object behind m_ofs through JOFS when the collector finalizes this object,
	 * then runs the superclass finalizer.
	 */
	@Override
	protected void finalize() throws Throwable
	{
		JOFS.deleteOFS(m_ofs);
		super.finalize();
	}
	/**
	 * Only reports a file with zero global symbols on standard output; it neither throws nor
	 * changes any state.
	 */
	protected void checkSymbolFile() {
		int numSymbols = getNumberSymbols();
		if( numSymbols == 0 ) {			
			System.out.println(new StringBuffer(getSymbolFileName())
			.append(" does not contain any symbols").toString());
			return;
		}
	}
	
	protected long getOFS() {
		return m_ofs;
	}
	protected long getOFSSymbolFile() {
		return m_ofsSymbolFile;
	}
	public boolean isBigEndian() {
		return JOFS.isBigEndian(m_ofsSymbolFile);
	}
	/**
	 * Fills the superclass state-range arrays once. An m_nStateRange of 0 or more marks the cache
	 * as filled, so later calls return at once. The BigInteger arrays are copied into long arrays
	 * for the native call, which writes the start and end addresses in place, and are then
	 * converted back. m_nStateRange is set only at the end, so an exception partway leaves the
	 * cache unmarked and a later call starts over.
	 */
	protected void cacheStateRange() {
		if( m_nStateRange >= 0 )
			return;
		
		int nStateRange = JOFS.get_num_state_ranges(m_ofsSymbolFile);
		m_anStateStart = new BigInteger[nStateRange];
		m_anStateEnd = new BigInteger[nStateRange];
		
		m_anState = new int[nStateRange];
		
		int length = m_anStateStart.length;
		long[] startAddresses = new long[length];
		long[] endAddresses = new long[length];
		for( int i = 0; i < length; i++ ) {
			startAddresses[i] = AddrUtil.toLong(m_anStateStart[i]);
			endAddresses[i] = AddrUtil.toLong(m_anStateEnd[i]);
		}

		// The native call fills the start, end and state arrays in place, and entry i of each
		// array describes the same range.
		JOFS.get_state_range(m_ofsSymbolFile, startAddresses, endAddresses, m_anState);
		
		for( int i = 0; i < length; i++ ) {
			m_anStateStart[i] = AddrUtil.toBigInt( startAddresses[i] );
			m_anStateEnd[i] = AddrUtil.toBigInt( endAddresses[i] );
		}
		
		m_nStateRange = nStateRange;
	}

	/**
	 * Counts global symbols only, since labels are counted separately by getNumLabelSymbols. The
	 * address-sorted index lookups below use this count as their upper bound.
	 */
	public int getNumberSymbols()
	{
		return JOFS.getNumGlobalSymbols(m_ofsSymbolFile);			
	}
	/**
	 * The index is a position in address-sorted order. An index outside 0..count-1, or a zero
	 * native handle, gives null. For example, with 10 symbols, index 10 returns null.
	 */
	public ISymbol getSymbolByIndex(int index)
	{
		int nTotalSymbols = getNumberSymbols();
		if ((0 <= index) && (index < nTotalSymbols))
		{
			long ofsSymbolInfo = JOFS.getSymbolSortedByAddress(m_ofsSymbolFile, index);
			if (ofsSymbolInfo == 0) return null;
			return new OFSSymbol(ofsSymbolInfo, this);
		}
		return null;
	}
	/**
	 * A superclass answer wins. Otherwise the candidates that sit exactly at the address, in the
	 * order getSymbolByAddress returns them, are scanned, and the result is cached for the address
	 * even when it is null.
	 */
	@Override
	public ISymbol getBestSymbolByAddress(BigInteger xAddress, boolean bExactMatch, boolean bGlobalPriority)
	{
		ISymbol symbol = super.getBestSymbolByAddress(xAddress, bExactMatch, bGlobalPriority);
		if (symbol != null)
		{
			return symbol;
		}
		
		// A null candidate array means there are no symbols or no match. The null result is still
		// cached before it is returned.
		ISymbol[] aSymbol = getSymbolByAddress(xAddress, bExactMatch);
		ISymbol bestSymbol = null;
		if (aSymbol == null)
		{
			cacheSymbol(xAddress, bestSymbol);
			return bestSymbol;
		}
		
		for (int i = 0; i < aSymbol.length; i++)
		{
			String sSymbolName = aSymbol[i].getSymbolName();
			// The substring length is clamped so short names never throw. For example, "$" is
			// compared whole and is filtered out, while "" gives an empty prefix that matches no
			// pattern, so an empty name counts as an ordinary candidate.
			if (((0 == sSymbolName.substring(0, (sSymbolName.length() >= 1 ? 1 : sSymbolName.length())).compareTo("$")) 
				|| (0 == sSymbolName.substring(0, (sSymbolName.length() >= 2 ? 2 : sSymbolName.length())).compareTo("0$")) 
				|| (0 == sSymbolName.compareTo("text")) 
				|| (0 == sSymbolName.compareTo("___text__")) 
				|| (0 == sSymbolName.compareTo(".text"))) == false)
			{
				bestSymbol = aSymbol[i];
				// The cast holds because getSymbolByAddress in this class only builds OFSSymbol
				// instances.
				int nSymbolType = JOFS.getSymbolType(m_ofsSymbolFile, ((OFSSymbol)bestSymbol).getOFSSymbolInfo());
				// Variables, function parameters and functions count as code symbols for the
				// section test below. Only variables count as global for bGlobalPriority.
				boolean bIsCodeSymbol = ((nSymbolType == JOFS.eSymbolType.ofs_variable.ordinal()) 
									|| (nSymbolType == JOFS.eSymbolType.ofs_func_param.ordinal()) 
									|| (nSymbolType == JOFS.eSymbolType.ofs_function.ordinal()));
				boolean bIsGlobalSymbol = (nSymbolType == JOFS.eSymbolType.ofs_variable.ordinal());
				
				// Section numbers from JOFS are one-based, while getSection takes a zero-based
				// index. For example, section number 3 is read with index 2.
				int nSectionIndex = JOFS.getSectionNumber(m_ofsSymbolFile, ((OFSSymbol)bestSymbol).getOFSSymbolInfo()) - 1;
				long ofsSectionInfo = JOFS.getSection(m_ofsSymbolFile, nSectionIndex);
				Section section = new Section(ofsSectionInfo);
				// The scan stops at the first ordinary candidate that meets a rule. Each ordinary
				// candidate that fails overwrites bestSymbol, so when none matches, the last
				// ordinary candidate is returned.
				if ((bGlobalPriority && bIsGlobalSymbol) 
					|| (section.isCode() && bIsCodeSymbol) 
					|| (section.isData() && (bIsCodeSymbol == false)))
				{
					break;
				}
			}
			else
			{
				// A filtered name is kept only while nothing else has been chosen, so any later
				// ordinary candidate replaces it.
				if (bestSymbol == null)
				{
					bestSymbol = aSymbol[i];
				}
			}
		}
		
		cacheSymbol(xAddress, bestSymbol);
		return bestSymbol;
	}
	
	/**
	 * Widens the long address to BigInteger and delegates to the BigInteger overload.
	 */
	@Deprecated
	public ISymbol[] getSymbolByAddress(long nAddress, boolean bExactMatch)
	{
		return getSymbolByAddress(AddrUtil.toBigInt(nAddress), bExactMatch);
	}
	/**
	 * Starts at the index from findClosestSymbol in address-sorted order and collects each
	 * following symbol whose absolute value equals the address. It skips symbols in invalid
	 * sections and names that begin with "$CODE" or "$SW" or equal "$ASM$". When that gives
	 * nothing usable, it may fall back to an earlier symbol.
	 */
	public ISymbol[] getSymbolByAddress(BigInteger xAddress, boolean bExactMatch)
	{
		int nTotalSymbols = getNumberSymbols();
		if (nTotalSymbols == 0)
		{
			return null;
		}
		
		ArrayList<ISymbol> aSymbol = new ArrayList<ISymbol>();		
		// JOFS compares addresses as longs, so the address is narrowed once here and reused by
		// every comparison in the loop.
		long nAddress = AddrUtil.toLong(xAddress);
		int nIndex = JOFS.findClosestSymbol(m_ofsSymbolFile, nAddress);
		while (nIndex < nTotalSymbols)
		{
			long ofsSymbolInfo = JOFS.getSymbolSortedByAddress(m_ofsSymbolFile, nIndex);
			// Because the symbols are sorted by address, the first mismatch ends the run of
			// symbols at this address.
			if (JOFS.getAbsoluteValue(m_ofsSymbolFile, ofsSymbolInfo) != nAddress)
			{
				break;
			}
			if (JOFS.isValidSection(JOFS.getSectionNumber(m_ofsSymbolFile, ofsSymbolInfo)))
			{
				String sSymbolName = JOFS.getSymbolName(m_ofsSymbolFile, ofsSymbolInfo);
				if ((sSymbolName.substring(0, (sSymbolName.length() >= 5 ? 5 : sSymbolName.length())).compareTo("$CODE") == 0) 
					|| (sSymbolName.substring(0, (sSymbolName.length() >= 3 ? 3 : sSymbolName.length())).compareTo("$SW") == 0) 
					|| (sSymbolName.compareTo("$ASM$") == 0))
				{
					nIndex++;
					continue;
				}
				aSymbol.add(new OFSSymbol(ofsSymbolInfo, this));
			}
			nIndex++;
		}
		// The run is returned as it stands when its first name is non-empty, when an exact match
		// is asked for, or when no earlier symbol exists. For example, bExactMatch with nothing at
		// the address gives an empty array, not null.
		if (((0 < aSymbol.size()) && (0 != aSymbol.get(0).getSymbolName().length())) || bExactMatch || (nIndex == 0))
		{
			return (aSymbol.toArray(new ISymbol[0]));
		}
		// Walks back from the symbol before nIndex to the nearest one with a positive section
		// number and an unfiltered name. That symbol is appended to whatever the run collected,
		// including empty-named entries, and the whole list is returned. null is returned when no
		// such symbol exists.
		for (nIndex--; 0 <= nIndex; nIndex--)
		{
			long ofsSymbolInfo = JOFS.getSymbolSortedByAddress(m_ofsSymbolFile, nIndex);
			if (0 < JOFS.getSectionNumber(m_ofsSymbolFile, ofsSymbolInfo))
			{
				String sSymbolName = JOFS.getSymbolName(m_ofsSymbolFile, ofsSymbolInfo);
				if ((sSymbolName.substring(0, (sSymbolName.length() >= 5 ? 5 : sSymbolName.length())).compareTo("$CODE") != 0) 
					&& (sSymbolName.substring(0, (sSymbolName.length() >= 3 ? 3 : sSymbolName.length())).compareTo("$SW") != 0) 
					&& (sSymbolName.compareTo("$ASM$") != 0))
				{
					aSymbol.add(new OFSSymbol(ofsSymbolInfo, this));
					if (aSymbol.size() == 0)
					{
						break;
					}
					return (aSymbol.toArray(new ISymbol[0]));
				}
			}
		}

		return null;
	}
	
	/**
	 * Long demangled form, with flag true, which getSymbolByName tries before the short form.
	 */
	protected String demangle_long(String sName) {
		return JOFS.demangle(m_ofsSymbolFile, sName, true);
	}
	/**
	 * Short demangled form, with flag false, which is also used to compare neighbouring labels in
	 * the overload scan.
	 */
	protected String demangle_short(String sName) {
		return JOFS.demangle(m_ofsSymbolFile, sName, false);
	}

	/**
	 * Binary-searches the labels by name, then steps back while the previous label has the same
	 * name, so the first of a run of equal names is returned and its position is written to
	 * index[0]. Returns 0 when there are no labels. For example, with labels [a,b,b,b,c],
	 * searching "b" first hits position 2 and then walks back to position 1.
	 */
	protected long lookup_label_internal(String sLabelName, int[] index) {
		long ofs_label = 0;
		int nIndex = index[0]; // internal value index can be used for position hint while looking up labels by name
		int nLabels = JOFS.getNumLabelSymbols(m_ofsSymbolFile);
		nIndex = -1;
		if( nLabels == 0 ) {
			return 0;
		}
		index[0] = nIndex; // and finally copied out to callers "index"
		// The incoming value of index[0] is replaced by -1 before the search, so any hint the
		// caller passed has no effect.
		ofs_label = lookup_label_helper(sLabelName, 0, nLabels-1, index);
		/*
		 * index[0] as returned from lookup_label_helper is undefined if ofs_label is NULL
		 */
		nIndex = index[0];
		String sFoundLabelName = JOFS.getSymbolName(m_ofsSymbolFile, ofs_label);
		for( ; nIndex > 0; --nIndex ) {
			long ofs_prev_label = JOFS.getLabelSymbol(m_ofsSymbolFile, nIndex-1);
			String sPrevLabel = JOFS.getSymbolName(m_ofsSymbolFile, ofs_prev_label);
			if( !sPrevLabel.equals(sFoundLabelName) ) {
				break;
			}
			ofs_label = ofs_prev_label;
		}
		index[0] = nIndex;
		return ofs_label;
	}

	/**
	 * Recursive binary search over the inclusive range nStartIndex..nEndIndex, ordered by
	 * String.compareTo, so it relies on the labels being sorted that way. The midpoint stays in
	 * both halves, so a range shrinks until it holds one or two entries, and those are checked
	 * directly. On a miss, index[0] keeps the value it had on entry.
	 */
	protected long lookup_label_helper(String sLabel, int nStartIndex, int nEndIndex, int[] index) {
		int nIndex = index[0];
		long ofs_label = 0;
		int nNewIndex = (nStartIndex+nEndIndex)/2;
		assert(nStartIndex >= 0);
		assert(nEndIndex < JOFS.getNumLabelSymbols(m_ofsSymbolFile));
	
		// A start index outside the label table ends the search with 0.
		if( nStartIndex < 0 || nStartIndex >= JOFS.getNumLabelSymbols(m_ofsSymbolFile) ) {
			index[0] = nIndex;
			return 0;
		}
		ofs_label = JOFS.getLabelSymbol(m_ofsSymbolFile, nNewIndex);
		String sCurLabel = JOFS.getSymbolName(m_ofsSymbolFile, ofs_label);
		if( sCurLabel.equals(sLabel) ) {
			nIndex = nNewIndex;
			index[0] = nIndex;
			return ofs_label;
		} else if( nStartIndex == nEndIndex ) {
			assert( nStartIndex == nNewIndex );
			index[0] = nIndex;
			return 0;
		} else if( nStartIndex == nNewIndex ) {
			assert( nNewIndex+1 == nEndIndex );
			//try second element
			nNewIndex++;
			ofs_label = JOFS.getLabelSymbol(m_ofsSymbolFile, nNewIndex);
			sCurLabel = JOFS.getSymbolName(m_ofsSymbolFile, ofs_label);

			if( sCurLabel.equals(sLabel) ) {
				nIndex = nNewIndex;
				index[0] = nIndex;
				return ofs_label;
			}
			index[0] = nIndex;
			return 0;
		}
		index[0] = nIndex;
		// Both halves include the midpoint, so a range like 0..4 narrows to 0..2 or 2..4, and the
		// one- and two-entry cases above end the recursion.
		if( sLabel.compareTo(sCurLabel) < 0 ) {
			return lookup_label_helper(sLabel, nStartIndex, nNewIndex, index);
		} else {
			return lookup_label_helper(sLabel, nNewIndex, nEndIndex, index);
		}
	}

	/**
	 * Tries, in order: global symbols, matched by the long and then the short demangled name and
	 * accepted only when their mangled name equals sName; then labels the same way, including a
	 * scan of neighbouring labels that demangle to the same name; then sName without a leading
	 * "::", tried first without a leading '_' or '$' and then as is, accepted without a
	 * mangled-name check; and finally the demangled forms of that stripped name. Returns null when
	 * every step fails.
	 */
	public ISymbol getSymbolByName(String sName) {
		String sSymbolName;
		int nIndex;
		long ofsSymbolInfo;
		//
		// MangledLong and MangledShort symbols
		//
		sSymbolName = demangle_long(sName);
		// findSymbol yields an index and getSymbol turns it into a handle. A handle of 0 means not
		// found and triggers the short-form retry.
		nIndex = JOFS.findSymbol(m_ofsSymbolFile, sSymbolName);
		ofsSymbolInfo = JOFS.getSymbol(m_ofsSymbolFile, nIndex);

		if( ofsSymbolInfo == 0 ) {
			sSymbolName = demangle_short(sName);
			nIndex = JOFS.findSymbol(m_ofsSymbolFile, sSymbolName);
			ofsSymbolInfo = JOFS.getSymbol(m_ofsSymbolFile, nIndex);
		}
		if( ofsSymbolInfo != 0 ) {
			String sTmpMangledName = JOFS.getMangledName(m_ofsSymbolFile, ofsSymbolInfo);			
			if ( (null != sTmpMangledName) && (sTmpMangledName.equals(sName)) )
			{
				return new OFSSymbol(ofsSymbolInfo, this);
			}
		}
		//
		// All labels
		//
		int[] index = new int[1];
		sSymbolName = demangle_long(sName);
		// Returns the first label of a run with that name and writes its position to index[0],
		// where the overload scan below starts.
		ofsSymbolInfo = lookup_label_internal(sSymbolName, index);
		nIndex = index[0];

		if( ofsSymbolInfo == 0 ) {
			sSymbolName = demangle_short(sName);
			ofsSymbolInfo = lookup_label_internal(sSymbolName, index);
			nIndex = index[0];
		}
		if( ofsSymbolInfo != 0 ) {
			String sTmpMangledName = JOFS.getMangledName(m_ofsSymbolFile, ofsSymbolInfo);
			if( (null != sTmpMangledName) && (sTmpMangledName.equals(sName)) ) { 
				return new OFSSymbol(ofsSymbolInfo, this);
			} else if( (null != sTmpMangledName) && !sName.equals(sTmpMangledName) ) {
				/*
				 * perhaps overloaded labels
				 */
				/* search backwards */
				 for( int j = nIndex-1; j >= 0; j-- ) {
					ofsSymbolInfo = JOFS.getLabelSymbol(m_ofsSymbolFile, j);
					sTmpMangledName = JOFS.getMangledName(m_ofsSymbolFile, ofsSymbolInfo);
					String sTmpDemangledName = demangle_short(sTmpMangledName);
					if( !sTmpDemangledName.equals(sSymbolName) ) {
						break;
					}
					if( sTmpMangledName.equals(sName) ) {
						return new OFSSymbol(ofsSymbolInfo, this);
					}
				}
				/* search forwards */
				for( int j = nIndex+1; j < JOFS.getNumLabelSymbols(m_ofsSymbolFile); j++ ) {
					ofsSymbolInfo = JOFS.getLabelSymbol(m_ofsSymbolFile, j);
					sTmpMangledName = JOFS.getMangledName(m_ofsSymbolFile, ofsSymbolInfo);
					String sTmpDemangledName = demangle_short(sTmpMangledName);
					if( !sTmpDemangledName.equals(sSymbolName) ) {
						break;
					}
					if( sTmpMangledName.equals(sName) ) {
						return new OFSSymbol(ofsSymbolInfo, this);
					}
				}
			}
		}
		// 
		// stripped-off versions
		// 
		String gName = sName;
		// For example, "::_main" becomes "_main". Names without the "::" prefix pass through
		// unchanged.
		if ( gName.length() >= 2 && gName.charAt(0) == ':' && gName.charAt(1) == ':' )
			gName = sName.substring(2);
	
		// try the name without a leading '_' or '$'
		if (gName.length() > 0 && (gName.charAt(0) == '_' || gName.charAt(0) == '$')) { 
			// For example, "_main" is looked up as "main" first. A hit here is returned without
			// comparing mangled names.
			nIndex = JOFS.findSymbol(m_ofsSymbolFile, gName.substring(1));
			ofsSymbolInfo = JOFS.getSymbol(m_ofsSymbolFile, nIndex); 
			if( ofsSymbolInfo != 0 ) {
				return new OFSSymbol(ofsSymbolInfo, this);
			}
		}
	
		nIndex = JOFS.findSymbol(m_ofsSymbolFile, gName);
		ofsSymbolInfo = JOFS.getSymbol(m_ofsSymbolFile, nIndex);
		if( ofsSymbolInfo != 0 ) {
			return new OFSSymbol(ofsSymbolInfo, this);
		}
		//
		// MangledLong and MangledShort symbols
		//
		sSymbolName = demangle_long(gName);
		nIndex = JOFS.findSymbol(m_ofsSymbolFile, sSymbolName);
		ofsSymbolInfo = JOFS.getSymbol(m_ofsSymbolFile, nIndex);
		if( ofsSymbolInfo == 0 ) {
			sSymbolName = demangle_short(gName);
			nIndex = JOFS.findSymbol(m_ofsSymbolFile, sSymbolName);
			ofsSymbolInfo = JOFS.getSymbol(m_ofsSymbolFile, nIndex);
		}
		if( ofsSymbolInfo != 0 ) {
			String sTmpMangledName = JOFS.getMangledName(m_ofsSymbolFile, ofsSymbolInfo);
			if( (null != sTmpMangledName) && (sTmpMangledName.equals(gName)) ) {
				return new OFSSymbol(ofsSymbolInfo, this);
			}
		}
		
		return null;
	}
	/**
	 * True exactly when the symbol package reports isGenFunction. getFunctionSymbolByAddress uses
	 * it to set aside functions whose scope is only partly known.
	 */
	boolean _supportFunctionWithPartialDebugInfo() {
		if( m_symbolPackage.isGenFunction() ) {
			return true;
		}
		return false;
	}
	
	
	
	
	/**
	 * Start and end addresses of a function's lexical scope. isPartial reports whether either end
	 * is undefined.
	 */
	class LexicalScope {
		private BigInteger start = null;
		private BigInteger end = null;
		
		public LexicalScope() {
		}
		public LexicalScope(BigInteger start, BigInteger end) {			
		}

		public BigInteger getStart() {
			return start;
		}

		public void setStart(BigInteger start) {
			this.start = start;
		}

		public BigInteger getEnd() {
			return end;
		}
		public void setEnd(BigInteger end) {
			this.end = end;
		}
		
		/**
		 * A scope counts as partial when isAddressUndefined holds for either its end or its start.
		 */
		public boolean isPartial() {
			if( isAddressUndefined(end) )
				return true;
			if( isAddressUndefined(start) )
				return true;
			return false;			
		}
		
	}
	
	
	/**
	 * Reads only the first scope range, through one-element arrays that JOFS fills in place, and
	 * converts both ends to BigInteger.
	 */
	LexicalScope _getLexicalScope(long ofsSymbolFile, long ofsSymbolInfo) 
	{
		long[] anStartAddress = new long[1];
		long[] anEndAddress = new long[1];
		JOFS.getLexicalScope(ofsSymbolFile, ofsSymbolInfo, anStartAddress, anEndAddress);
		LexicalScope result = new LexicalScope();
		result.setStart( AddrUtil.toBigInt(anStartAddress[0]) );
		result.setEnd( AddrUtil.toBigInt(anEndAddress[0]) );
		return result;
	}

	
	/**
	 * Builds the scope with _getLexicalScope and reports whether it is partial.
	 */
	boolean _isPartialFunction(long ofsSymbolFile, long ofsSymbolInfo) {
		LexicalScope scope = _getLexicalScope(ofsSymbolFile, ofsSymbolInfo);
		return scope.isPartial();
	}
	
	/**
	 * Resolves the function at an address in stages and caches every answer, null included. The
	 * stages are: the superclass; a forward scan of symbols at exactly that address; unless
	 * bExactMatch, a backward scan for the nearest finished function whose scope contains the
	 * address; user-defined ranges from the package's XML; and, when gen functions are on, a
	 * made-up "unknown_..." symbol that spans from a candidate symbol up to the next symbol's
	 * address.
	 */
	@Override
	public ISymbol getFunctionSymbolByAddress(BigInteger xAddress, BigInteger xLoadAddress, boolean bExactMatch)
	{
		if (null == xAddress)
		{
			return null;
		}
		
		ISymbol function = super.getFunctionSymbolByAddress(xAddress, xLoadAddress, bExactMatch);
		if (function != null)
		{
			return function;
		}
		
		// These three values track the candidate for the made-up function. They stay 0, null and
		// -1 when no candidate is found.
		long ofsGenSymbolInfo = 0;
		// gen function: start of the next symbol (address) is end of this function
		BigInteger xGenEndAddress = null;
		// gen function symbol index
		int genSymbolIndex = -1;
		// The -1 marker, converted by AddrUtil, stands for "no section" in both the address and
		// the length checks below.
		BigInteger xUndef = AddrUtil.toBigInt(-1L);
		int nTotalSymbols = getNumberSymbols();
		if (nTotalSymbols == 0)
        {
			cacheFunction(xAddress, xLoadAddress, function);
            return function;
        }
		
		int nIndex = JOFS.findClosestSymbol(m_ofsSymbolFile, AddrUtil.toLong(xAddress));
		int t_nIndex = nIndex;
		// An index past the symbol count caches and returns null without scanning.
		if (t_nIndex > nTotalSymbols)
        {
			cacheFunction(xAddress, xLoadAddress, function);
            return function;
        }
		// An index equal to the count means no symbol lies at or after the address, so the forward
		// scan is skipped.
		if (t_nIndex != nTotalSymbols)
        {
            while (true)
            {
                long ofsSymbolInfo = JOFS.getSymbolSortedByAddress(m_ofsSymbolFile, t_nIndex);
                BigInteger xAbsValue = AddrUtil.toBigInt(JOFS.getAbsoluteValue(m_ofsSymbolFile, ofsSymbolInfo));
                // The first symbol at another address ends the forward scan. With gen functions
                // on, it supplies the end address for a candidate that was already chosen, or
                // becomes the candidate itself when none was chosen. For example, with a candidate
                // at 0x100, a next symbol at 0x140 sets xGenEndAddress to 0x140.
                if ((xAbsValue.compareTo(xAddress)) != 0)
                {
                    if (m_symbolPackage.isGenFunction())
                    {
                        if (0 != ofsGenSymbolInfo)
                        {
                            xGenEndAddress = xAbsValue;
                            break;
                        }
                        
                        ofsGenSymbolInfo = ofsSymbolInfo;
                        genSymbolIndex = t_nIndex;
                    }
                    break;
                }
                
                // With a load address, a symbol whose section load range does not contain it is
                // skipped. For example, with a load address of 0x200 and a length of 0x40
                // locations, load addresses 0x200 through 0x23F pass.
                if (null != xLoadAddress)
                {
                    int nSectionNumber = JOFS.getSectionNumber(m_ofsSymbolFile, ofsSymbolInfo);
                    BigInteger xSectionAddress = xUndef;
                    BigInteger xSectionLength = xUndef;
                    if (JOFS.isValidSection(nSectionNumber))
                    {
                        long ofsSectionInfo = JOFS.getSection(m_ofsSymbolFile, nSectionNumber - 1);
                        xSectionAddress = AddrUtil.toBigInt(JOFS.getSectionLoadAddress(ofsSectionInfo));
                        xSectionLength = AddrUtil.toBigInt(JOFS.getSectionLength(ofsSectionInfo));
                        // The section length is given in bytes and is converted to locations with
                        // byteToLoc before the range test. intValue keeps only the low 32 bits.
                        xSectionLength = AddrUtil.toBigInt(JOFS.byteToLoc(m_ofs, xSectionLength.intValue()));
                    }
                    
                    if ((xSectionAddress.compareTo(xUndef) == 0) 
                        || (xSectionLength.compareTo(xUndef) == 0) 
                        || (xLoadAddress.compareTo(xSectionAddress) < 0) 
                        || (xLoadAddress.compareTo(xSectionAddress.add(xSectionLength)) >= 0))
                    {
                        t_nIndex++;
                        if (t_nIndex >= nTotalSymbols)
                        {
                            break;
                        }
                        
                        continue;
                    }
                }
                
                int nSymbolType = JOFS.getSymbolType(m_ofsSymbolFile, ofsSymbolInfo);
                if (nSymbolType == JOFS.eSymbolType.ofs_function.ordinal())
                {
    				// A function with a partial scope is not returned. The first one becomes the
    				// candidate for the made-up function, and the scan moves on.
    				if ( _supportFunctionWithPartialDebugInfo() && _isPartialFunction(m_ofsSymbolFile, ofsSymbolInfo) ) {
    					if( ofsGenSymbolInfo == 0 ) {
    						ofsGenSymbolInfo = ofsSymbolInfo;
    						genSymbolIndex = t_nIndex;
    					}
    		            t_nIndex++;
    		            if (t_nIndex >= nTotalSymbols)
    		            {
    		                break;
    		            }
    		            continue;
    				}
					function = new OFSSymbol(ofsSymbolInfo, this);
					cacheFunction(xAddress, xLoadAddress, function);
					return function;
                }
                else
                {
                    // A non-function symbol at the address becomes the candidate when gen
                    // functions are on and no candidate exists yet.
                    if (m_symbolPackage.isGenFunction() && (0 == ofsGenSymbolInfo))
                    {
                        ofsGenSymbolInfo = ofsSymbolInfo;
                        genSymbolIndex = t_nIndex;
                    }
                }
                
                t_nIndex++;
                if (t_nIndex >= nTotalSymbols)
                {
                    break;
                }
            }
        }
		

		// An exact match ends after the forward scan, so user functions and made-up functions are
		// never tried.
		if (bExactMatch)
        {
			cacheFunction(xAddress, xLoadAddress, function);
            return function;
        }
		
		// Walks backwards from the symbol just before the closest index.
		t_nIndex = nIndex - 1;
		while ( 0 <= t_nIndex ) {
			long ofsSymbolInfo = JOFS.getSymbolSortedByAddress(m_ofsSymbolFile, t_nIndex);
			int nSymbolType = JOFS.getSymbolType(m_ofsSymbolFile, ofsSymbolInfo);
			// The first finished function reached going backwards decides the result. If it does
			// not contain the address, the index is set to 0 so the decrement below ends the loop.
			// Only a containing function that lies outside the load section lets the scan go
			// further back.
			if( nSymbolType == JOFS.eSymbolType.ofs_function.ordinal() ) {
				int nNumLocationRanges = JOFS.getNumLocationRanges(m_ofsSymbolFile, ofsSymbolInfo);
				assert(nNumLocationRanges > 0);
				long[] anPhysicalStartAddress = new long[nNumLocationRanges];
				long[] anPhysicalEndAddress = new long[nNumLocationRanges];
				JOFS.getLexicalScope(m_ofsSymbolFile, ofsSymbolInfo, anPhysicalStartAddress, anPhysicalEndAddress);
				assert(anPhysicalStartAddress.length > 0 && anPhysicalEndAddress.length > 0);
				// An end of -1, either as a long or in its low 32 bits, marks an unfinished
				// function, which is skipped. For example, 0x00000000FFFFFFFF casts to int -1.
				if( anPhysicalEndAddress[0] == -1L || (int)anPhysicalEndAddress[0] == -1 ) {
					/* unfinished function */
					t_nIndex--;
					continue;
				}
				// The scope is half-open: the start is included and the end is excluded.
				if( xAddress.compareTo(AddrUtil.toBigInt(anPhysicalStartAddress[0])) >= 0
					&& xAddress.compareTo(AddrUtil.toBigInt(anPhysicalEndAddress[0])) <  0  ) {



					if (null != xLoadAddress)
                    {
                        int nSectionNumber = JOFS.getSectionNumber(m_ofsSymbolFile, ofsSymbolInfo);
                        BigInteger xSectionAddress = xUndef;
                        BigInteger xSectionLength = xUndef;
                        if (JOFS.isValidSection(nSectionNumber))
                        {
                            long ofsSectionInfo = JOFS.getSection(m_ofsSymbolFile, nSectionNumber - 1);
                            xSectionAddress = AddrUtil.toBigInt(JOFS.getSectionLoadAddress(ofsSectionInfo));
                            xSectionLength = AddrUtil.toBigInt(JOFS.getSectionLength(ofsSectionInfo));
                            xSectionLength = AddrUtil.toBigInt(JOFS.byteToLoc(m_ofs, xSectionLength.intValue()));
                        }
                        
                        if ((xSectionAddress.compareTo(xUndef) == 0) 
                            || (xSectionLength.compareTo(xUndef) == 0) 
                            || (xLoadAddress.compareTo(xSectionAddress) < 0) 
                            || (xLoadAddress.compareTo(xSectionAddress.add(xSectionLength)) >= 0))
                        {
                            t_nIndex--;
                            continue;
                        }
                    }



				    function = new OFSSymbol(ofsSymbolInfo, this);
                    cacheFunction(xAddress, xLoadAddress, function);
                    return function;
				}
				
				/* function not found */
				t_nIndex = 0;
			}
			// With a candidate that has no end yet, an earlier symbol at a lower address becomes
			// the new candidate, and the old candidate's address becomes the end. For example, a
			// candidate at 0x140 and a symbol at 0x120 give 0x120..0x140. Once the end is set,
			// this runs no more.
			if ( m_symbolPackage.isGenFunction() && 0 != ofsGenSymbolInfo && null == xGenEndAddress )
			{
				BigInteger xEndAddress = AddrUtil.toBigInt(JOFS.getAbsoluteValue(m_ofsSymbolFile, ofsGenSymbolInfo));
                BigInteger xStartAddress = AddrUtil.toBigInt(JOFS.getAbsoluteValue(m_ofsSymbolFile, ofsSymbolInfo));
                if ( xStartAddress.compareTo(xEndAddress) < 0 )
                {
                    // ensure valid region
                    xGenEndAddress = xEndAddress;
                    ofsGenSymbolInfo = ofsSymbolInfo;
                    genSymbolIndex = t_nIndex;
                }
			}
			t_nIndex--;
		}


        // Each child element of a "userFunctions" node gives a half-open range. Attributes
        // starting with "0x" are read as hex and others as decimal, so a missing or malformed
        // attribute makes new BigInteger throw NumberFormatException.
        if (null != m_symbolPackage.getUserFunctionsNode()
           && m_symbolPackage.getUserFunctionsNode().getTagName().equals("userFunctions"))
        {
            for (Node userFunctionNode = m_symbolPackage.getUserFunctionsNode().getFirstChild(); userFunctionNode != null; userFunctionNode = userFunctionNode.getNextSibling())
            {
                if (userFunctionNode instanceof Element)
                {
                    Element userFunction = (Element)userFunctionNode;
                    String symbolName = userFunction.getAttribute("name");
                    
                    String value = userFunction.getAttribute("startAddress");
                    BigInteger startAddress;
                    if (value.startsWith("0x"))
                    {
                        value = value.substring(2);
                        startAddress = new BigInteger(value, 16);
                    }
                    else
                    {
                        startAddress = new BigInteger(value);
                    }
                    
                    value = userFunction.getAttribute("endAddress");
                    BigInteger endAddress;
                    if (value.startsWith("0x"))
                    {
                        value = value.substring(2);
                        endAddress = new BigInteger(value, 16);
                    }
                    else
                    {
                        endAddress = new BigInteger(value);
                    }
                    
                    if ((xAddress.compareTo(startAddress) >= 0) && (xAddress.compareTo(endAddress) < 0))
                    {
                        // The symbol has native handle 0 and takes its name and range from the XML
                        // element.
                        function = new OFSSymbol(0, this, symbolName, startAddress, endAddress);
                        cacheFunction(xAddress, xLoadAddress, function);
                        return function;
                    }
                }
            }
        }
		

		// The made-up function's end is one less than the next symbol's address. For example, a
		// candidate at 0x100 with the next symbol at 0x140 gives end 0x13f and the name
		// "unknown_0x100_0x13f_" followed by the candidate's name.
		if ( m_symbolPackage.isGenFunction() && 0 != ofsGenSymbolInfo && null != xGenEndAddress )
		{
		    String functionName = JOFS.getSymbolName(m_ofsSymbolFile, ofsGenSymbolInfo);
		    BigInteger functionStart = AddrUtil.toBigInt(JOFS.getAbsoluteValue(m_ofsSymbolFile, ofsGenSymbolInfo));
		    BigInteger functionEnd = xGenEndAddress.subtract(BigInteger.ONE);
		    int nSymbolType = JOFS.getSymbolType(m_ofsSymbolFile, ofsGenSymbolInfo);
		    // For a non-function candidate, the scan finds the nearest earlier finished function.
		    // If that function spans the start, the start moves to that function's end and the
		    // name is cleared.
		    if ( nSymbolType != JOFS.eSymbolType.ofs_function.ordinal() ) // not a function
		    {
		        // scan for enclosing function
		        while ( 0 <= --genSymbolIndex )
		        {
		            // need to do this manually to access all of the associated data before creating a generic function
                    long ofsSymbolInfo = JOFS.getSymbolSortedByAddress(m_ofsSymbolFile, genSymbolIndex);
                    nSymbolType = JOFS.getSymbolType(m_ofsSymbolFile, ofsSymbolInfo);
                    if ( nSymbolType == JOFS.eSymbolType.ofs_function.ordinal() )
                    {
                        int nNumLocationRanges = JOFS.getNumLocationRanges(m_ofsSymbolFile, ofsSymbolInfo);
                        assert(nNumLocationRanges > 0);
                        long[] anPhysicalStartAddress = new long[nNumLocationRanges];
                        long[] anPhysicalEndAddress = new long[nNumLocationRanges];
                        JOFS.getLexicalScope(m_ofsSymbolFile, ofsSymbolInfo, anPhysicalStartAddress, anPhysicalEndAddress);
                        assert(anPhysicalStartAddress.length > 0 && anPhysicalEndAddress.length > 0);
                        if( anPhysicalEndAddress[0] == -1L || (int)anPhysicalEndAddress[0] == -1 )
                        {
                            // unfinished function
                            continue;
                        }
                        ISymbol preFunction = new OFSSymbol(ofsSymbolInfo, this);
                        if ( preFunction.getAddress().compareTo(functionStart) < 0 && functionStart.compareTo(preFunction.getEndAddress()) < 0)
                        {
                            functionStart = preFunction.getEndAddress();
                            functionName = "";
                        }
                        break;
                    }
		        }
		    }
		    else
		    {
		        int nNumLocationRanges = JOFS.getNumLocationRanges(m_ofsSymbolFile, ofsGenSymbolInfo);
                assert(nNumLocationRanges > 0);
                long[] anPhysicalStartAddress = new long[nNumLocationRanges];
                long[] anPhysicalEndAddress = new long[nNumLocationRanges];
                JOFS.getLexicalScope(m_ofsSymbolFile, ofsGenSymbolInfo, anPhysicalStartAddress, anPhysicalEndAddress);
                assert(anPhysicalStartAddress.length > 0 && anPhysicalEndAddress.length > 0);
                if( anPhysicalEndAddress[0] != -1L && (int)anPhysicalEndAddress[0] != -1 )
                {
                    // not an unfinished function
                    ISymbol preFunction = new OFSSymbol(ofsGenSymbolInfo, this);
                    // A finished function candidate that starts exactly at functionStart moves the
                    // start to its own end and clears the name, as the comment below notes.
                    if ( preFunction.getAddress().compareTo(functionStart) == 0 )
                    {
                        // duplicate
                        functionStart = preFunction.getEndAddress();
                        functionName = "";
                    }
                }
		    }
		    // BigInteger.toString(16) writes lowercase hex with no padding. An empty functionName
		    // leaves a trailing '_'.
		    String tmpName = "unknown_0x" + functionStart.toString(16) + "_" + "0x" + functionEnd.toString(16) + "_" + functionName;
		    // The start address is overwritten after construction with the value that may have
		    // been moved above.
		    function = new OFSSymbol(ofsGenSymbolInfo, this, tmpName, null);
		    ((OFSSymbol)function).setAddress(functionStart);
		}
		
		cacheFunction(xAddress, xLoadAddress, function);
		return function;
	}
	
	/**
	 * Cuts the name at the first '(' found after position 0, so "foo(int)" becomes "foo", while
	 * "(x)" stays whole. A match that is not a function gives null, and so does a null or empty
	 * name.
	 */
	public ISymbol getFunctionSymbolByName(String name)
	{
	    if (null != name && 0 != name.length())
	    {
    	    // remove arguments if necessary
    	    int index = name.indexOf('(');
    	    if (index > 0)
    	    {
    	        name = name.substring(0, index);
    	    }
    	    ISymbol function = getSymbolByName(name);
    	    if (function != null && function.isFunction())
    	    {
    	        return function;
    	    }
	    }
	    return null;
	}					
	
	/**
	 * Section.
	 */
	public static class Section
	{
		/**
		 * Native section handle. A value of 0 means no section, and then both isCode and isData
		 * return false.
		 */
		private long sectionInfo;		
		// package restriction
		Section(long sectionInfo)
		{
			this.sectionInfo = sectionInfo;
		}	
		public boolean isCode()
		{
			if (sectionInfo == 0)
				return false;
			return JOFS.isCode(sectionInfo);
		}	
		public boolean isData()
		{
			if (sectionInfo == 0)
				return false;
			return JOFS.isData(sectionInfo);
		}           
	}
	/**
	 * Scans the sections in order, considering only data sections and allocated sections with a
	 * non-zero data pointer. It tests the load range when a distinct load address is given and the
	 * run range otherwise, with the length converted to locations. It returns the native handle of
	 * the first matching section, not its index, or -1.
	 */
	protected long getSectionByAddress(BigInteger xAddress, BigInteger xLoadAddress)
	{
		int numSections = JOFS.getNumSections(m_ofsSymbolFile);
		long section = -1;
		for ( int i = 0; i < numSections; i++ ) {
			section = JOFS.getSection(m_ofsSymbolFile, i);
			if( JOFS.isData(section) || (JOFS.isAllocated(section) && JOFS.getDataPtr(section) != 0) ) {
				BigInteger address;
				BigInteger sectionAddress;
				if (null != xLoadAddress && (xAddress.compareTo(xLoadAddress) != 0))
				{
					address = xLoadAddress;
					sectionAddress = AddrUtil.toBigInt(JOFS.getSectionLoadAddress(section));
				}
				else
				{
					address = xAddress;
					sectionAddress = AddrUtil.toBigInt(JOFS.getSectionAddress(section));
				}
				long nSectionLength = JOFS.getSectionLength(section);
				nSectionLength = JOFS.byteToLoc(m_ofs, (int) nSectionLength);
				if ((address.compareTo(sectionAddress) >= 0) && (address.compareTo(sectionAddress.add(AddrUtil.toBigInt(nSectionLength))) < 0))
                {
                    break;
                }
			}
			// Reset after each section that does not match, so a loop that ends without a match
			// returns -1.
			section = -1;
		}
		return section;
	}	
	/**
	 * Widens both addresses and delegates to the BigInteger overload.
	 */
	@Deprecated
	public String getSectionNameByAddress(long nAddress, long nLoadAddress, boolean bExactMatch)
	{
		return getSectionNameByAddress(AddrUtil.toBigInt(nAddress), AddrUtil.toBigInt(nLoadAddress), bExactMatch);
	}
	/**
	 * Returns the name of the section holding the address, or null. With bExactMatch, the chosen
	 * address must also equal the section's run address.
	 */
	public String getSectionNameByAddress(BigInteger xAddress, BigInteger xLoadAddress, boolean bExactMatch)
	{
		long nSection = getSectionByAddress(xAddress, xLoadAddress);
		if (nSection < 0)
		{
			return null;
		}

        BigInteger address;
        if (null != xLoadAddress && (0 != xAddress.compareTo(xLoadAddress)))
        {
            address = xLoadAddress;
        }
        else
        {
            address = xAddress;
        }
        
		if (bExactMatch && (AddrUtil.toBigInt(JOFS.getSectionAddress(nSection))).compareTo(address) != 0)
		{
			return null;
		}
		
		return JOFS.getSectionName(nSection);
	}	
	/*
	 * @param address
	 * @param loadAddress -1 if no load address is given
	 * @param anSectionData
	 * @return number of bytes data read or 0 if no data valid.
	 */
	public long getSectionDataByAddress(long address, long loadAddress, byte[] anSectionData) {
		// A load address of -1 is passed on as null, which makes the lookup use the run address
		// only.
		BigInteger xAddress = AddrUtil.toBigInt(address);
		BigInteger xLoadAddress = null;
		if (loadAddress != -1L)
			xLoadAddress = AddrUtil.toBigInt(loadAddress);
		return getSectionDataByAddress(xAddress, xLoadAddress, anSectionData);
	}
	/*
	 * @param address
	 * @param anSectionData
	 * @return number of bytes data read or 0 if no data valid.
	 */
	public long getSectionDataByAddress(BigInteger xAddress, BigInteger xLoadAddress, byte[] anSectionData) {
		// find the absolute value of the address from the section
		long nSection = getSectionByAddress(xAddress, xLoadAddress);
		// No matching section means that no bytes are read.
		if( nSection < 0 )
			return 0;
        BigInteger address;
        if (null != xLoadAddress && (0 != xAddress.compareTo(xLoadAddress)))
        {
            // A load address lies at the same offset from the section's load address.
            address = xLoadAddress.subtract(AddrUtil.toBigInt(JOFS.getSectionLoadAddress(nSection))).add(AddrUtil.toBigInt(JOFS.getSectionAddress(nSection)));
        }
        else
        {
            address = xAddress;
        }
        // The offset within the section is counted in locations and is turned into bytes with
        // locToByte before it is added to the section start. For example, with two bytes per
        // location, run address 0x1010 in a section at 0x1000 reads from byte address 0x1020.
        BigInteger secAddr = AddrUtil.toBigInt(JOFS.getSectionAddress(nSection));
        BigInteger xLoc = address.subtract(secAddr);
        address = AddrUtil.toBigInt(JOFS.locToByte(m_ofs, xLoc.intValue())).add(secAddr);
		// getData fills the caller's array from that byte address and returns the count it
		// reports.
		return JOFS.getData(nSection, AddrUtil.toLong(address), anSectionData);
	}
	
	/**
	 * When locToByte maps 0x100 to 0x100, bytes and locations match and the superclass handles the
	 * read. Otherwise the bytes of 0x100 locations are read, the first byte of each location is
	 * packed to the front, and the text is cut at the first zero. For example, with two bytes per
	 * location, the bytes h,0,i,0,0,0 pack to h,i,0 and give "hi".
	 */
	@Override
	public String getSectionStringDataByAddress(BigInteger xAddress, BigInteger xLoadAddress)
	{
	    if (JOFS.locToByte(m_ofs, 0x100) == 0x100)
	    {
	        return super.getSectionStringDataByAddress(xAddress, xLoadAddress);
	    }
	    
	    byte[] anData = new byte[JOFS.locToByte(m_ofs, 0x100)];
	    getSectionDataByAddress(xAddress, xLoadAddress, anData);
	    //copy data and skip 0 bytes so we can interpret the array as a character array.
	    int i = 1;
	    for (int j = JOFS.locToByte(m_ofs, 1); j < anData.length; i ++, j += JOFS.locToByte(m_ofs, 1))
	    {
	        anData[i] = anData[j];
	    }
	    // new String(byte[]) decodes with the platform default charset.
	    String sData = new String(anData);
	    int idxTerminator = sData.indexOf(0);
	    if (idxTerminator >= 0)
	    {
	        sData = sData.substring(0, idxTerminator);
	    }
	    return sData;
	}
	
	/**
	 * Number of sections in the file. The index-based accessors below take indexes from 0 to this
	 * count minus 1.
	 */
	public int getNumSections()
	{
		return JOFS.getNumSections(m_ofsSymbolFile);
	}	
	/**
	 * Deprecated long form of getSectionAddressX, narrowed through AddrUtil.
	 */
	@Deprecated
	public long getSectionAddress(int sectionIndex)
	{
		return AddrUtil.toLong( getSectionAddressX(sectionIndex) );
	}
	/**
	 * Run address of the section at this index, or zero when the file handle is negative.
	 */
	public BigInteger getSectionAddressX(int sectionIndex)
	{		
		if( m_ofsSymbolFile >= 0 ) {
			long sectionInfo = JOFS.getSection(m_ofsSymbolFile, sectionIndex);
			return AddrUtil.toBigInt(JOFS.getSectionAddress(sectionInfo));
		}
		return BigInteger.ZERO;
	}
	/**
	 * Deprecated long form of getSectionLoadAddressX, narrowed through AddrUtil.
	 */
	@Deprecated
	public long getSectionLoadAddress(int sectionIndex)
	{
		return AddrUtil.toLong( getSectionLoadAddressX(sectionIndex) );
	}
	/**
	 * Load address of the section at this index, or zero when the file handle is negative.
	 */
	public BigInteger getSectionLoadAddressX(int sectionIndex)
	{		
		if( m_ofsSymbolFile >= 0 ) {
			long sectionInfo = JOFS.getSection(m_ofsSymbolFile, sectionIndex);
			return AddrUtil.toBigInt(JOFS.getSectionLoadAddress(sectionInfo));
		}
		return BigInteger.ZERO;
	}
	/**
	 * Deprecated long form of getSectionLengthX, narrowed through AddrUtil.
	 */
	@Deprecated
	public long getSectionLength(int sectionIndex)
	{
		return AddrUtil.toLong( getSectionLengthX(sectionIndex) );
	}	
	/**
	 * Length as JOFS reports it, in bytes and not converted to locations, or zero when the file
	 * handle is negative.
	 */
	public BigInteger getSectionLengthX(int sectionIndex)
	{		
		if( m_ofsSymbolFile >= 0 ) {
			long sectionInfo = JOFS.getSection(m_ofsSymbolFile, sectionIndex);
			return AddrUtil.toBigInt(JOFS.getSectionLength(sectionInfo));
		}
		return BigInteger.ZERO;
	}
	/**
	 * Name of the section at this index, or null when the file handle is negative.
	 */
	public String getSectionName(int sectionIndex)
	{		
		if( m_ofsSymbolFile >= 0 ) {
			long sectionInfo = JOFS.getSection(m_ofsSymbolFile, sectionIndex);
			return JOFS.getSectionName(sectionInfo);
		}
		return null;
	}

	/**
	 * Wraps the section handle in Section, so a zero handle gives false.
	 */
	public boolean isCodeSection(int sectionIndex)
	{		
		long sectionInfo = JOFS.getSection(m_ofsSymbolFile, sectionIndex);
		Section section = new Section(sectionInfo);
		return section.isCode();
	}
	
	/**
	 * Wraps the section handle in Section, so a zero handle gives false.
	 */
	public boolean isDataSection(int sectionIndex)
	{		
		long sectionInfo = JOFS.getSection(m_ofsSymbolFile, sectionIndex);
		Section section = new Section(sectionInfo);
		return section.isData();
	}	
}
