/*
 * Turns llvm-dwarfdump DIE trees into an address-keyed table of function, inlined-function and
 * variable symbols. The static factory first indexes every DIE of every compile unit by its
 * decoded offset, then walks the trees depth-first. parseDie dispatches on the tag, and the parse
 * methods follow abstract_origin and specification references through that index: name, file and
 * line come from the described DIE, while address and size come from the concrete one. All
 * attribute reads go through getAttribute, which strips the DW_FORM prefix and normalizes the
 * value into the parenthesized text the other patterns expect. A DIE that fails to parse is
 * counted and skipped, its children are still visited, and the query methods only read the filled
 * map.
 */
package com.melnevo.build.cli.binarysize.dwarf;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkState;

import com.google.common.annotations.VisibleForTesting;
import com.melnevo.build.cli.logging.UserLogUtils;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

/**
 * Parses DWARF debugging information in the form returned by llvm-dwarfdump and tries to extract function and variable
 * information from those. Also, it maps addresses to the function or variable information by creating a map between the
 * addresses and the die information.
 */
public class DwarfSymbolResolver {

	public static final String ANONYMOUS_NAME = "anonymous";
	private static final String DECL_FILE_ATTRIBUTE_NAME = "DW_AT_decl_file";
	private static final String DECL_LINE_ATTRIBUTE_NAME = "DW_AT_decl_line";
	private static final String ABSTRACT_ORIGIN_ATTRIBUTE_NAME = "DW_AT_abstract_origin";
	private static final String LOCATION_ATTRIBUTE_NAME = "DW_AT_location";
	private static final String LOW_PC_ATTRIBUTE_NAME = "DW_AT_low_pc";
	private static final String HIGH_PC_ATTRIBUTE_NAME = "DW_AT_high_pc";
	private static final String NAME_ATTRIBUTE_NAME = "DW_AT_name";
	private static final String TYPE_ATTRIBUTE_NAME = "DW_AT_type";
	private static final String ARTIFICIAL_ATTRIBUTE_NAME = "DW_AT_artificial";
	private static final String SPECIFICATION_ATTRIBUTE_NAME = "DW_AT_specification";
	private static final String CALLING_CONVENTION_ATTRIBUTE_NAME = "DW_AT_calling_convention";

	private static final String ADDRESS_GROUP = "address";
	private static final String OFFSET_GROUP = "offset";
	private static final String STRING_GROUP = "string";
	private static final String LINE_GROUP = "line";
	private static final String TYPE_GROUP = "type";
	private static final String VALUE_GROUP = "value";
	private static final String NAME_GROUP = "name";
	/**
	 * Matches an attribute that carries its form, such as "[DW_FORM_ref4] (...)": the form suffix
	 * selects the EDwarfValueType and the parenthesized rest is handed to getAttributeValue.
	 */
	private static final Pattern DWARF_ATTRIBUTE_WITH_TYPE_PATTERN = Pattern
			.compile("\\[DW_FORM_(?<" + TYPE_GROUP + ">\\w+)]\\s+(?<" + VALUE_GROUP + ">\\(.+\\))");
	/**
	 * Extracts the target offset and name from a dumped reference of the shape "(... =>
	 * {0x0000002a} "foo")"; DOTALL lets the name span line breaks.
	 */
	private static final Pattern DWARF_FORM_REF_PATTERN = Pattern.compile(
			"\\(.+=>\\s\\{(?<" + ADDRESS_GROUP + ">0x[0-9a-f]+)}\\s\"(?<" + NAME_GROUP + ">.+)\"\\)",
			Pattern.DOTALL);
	/**
	 * The form prefix is optional because variableHasNoLocationInformation applies this to the raw
	 * attribute text, while getVariableAddress applies it to the already normalized value without
	 * a prefix.
	 */
	private static final Pattern LOCATION_ADDRESS_PATTERN = Pattern
			.compile("(\\[DW_FORM_(?<" + TYPE_GROUP + ">\\w+)]\\s+)?\\(DW_OP_addr\\s(?<" + ADDRESS_GROUP
					+ ">0x[0-9a-f]+)(,.+)?\\)");
	/**
	 * Anything after a comma following the address, i.e. further location operations, is matched
	 * but dropped during normalization.
	 */
	private static final Pattern DWARF_EXPR_LOC_PATTERN = Pattern
			.compile("\\(DW_OP_addr\\s(?<" + ADDRESS_GROUP + ">0x[0-9a-f]+)(,.+)?\\)");
	/**
	 * Parses the normalized reference text produced for REFERENCE values, e.g. "(0x0000002a
	 * "foo")" gives offset 42.
	 */
	private static final Pattern INDIRECT_OFFSET_PATTERN = Pattern.compile("\\((?<" + OFFSET_GROUP + ">0x[0-9a-f]+)\\s"
			+ "\"(?<" + NAME_GROUP + ">.+)\"\\)", Pattern.DOTALL);
	private static final Pattern LOCATION_LINE_PATTERN = Pattern.compile("\\((?<" + LINE_GROUP + ">\\d+)\\)");
	private static final Pattern STRING_IN_PARENTHESES_PATTERN = Pattern
			.compile("\\(.*\"(?<" + STRING_GROUP + ">.+)\"\\)", Pattern.DOTALL);
	private static final Pattern HEX_IN_PARENTHESES_PATTERN = Pattern
			.compile("\\((?<" + ADDRESS_GROUP + ">0x[0-9a-f]+)\\)");

	/**
	 * Keyed by start address; a list is needed because a function and the inlined functions placed
	 * at its entry can share one address.
	 */
	private final Map<Long, List<DwarfSymbolInformation>> addressToSymbolsMap = new HashMap<>();
	/**
	 * Built over all compile units before any symbol is extracted, so references into later DIEs
	 * or other units can be resolved.
	 */
	private final DwarfDebuggingInformationIndex offsetToDieIndex;
	private int compileUnitCount = 0;
	/**
	 * Incremented only when a referenced offset is missing from the index; artificial targets and
	 * address-form specifications are dropped without counting.
	 */
	private int unresolvedReferenceCount = 0;
	private int skippedDieCount = 0;
	/**
	 * Limits the user-facing error to the first skipped DIE; later failures only raise
	 * skippedDieCount.
	 */
	private boolean loggedSkippedDie = false;

	/**
	 * Private so that every instance is filled by createAndExtractSymbols before it is queried.
	 */
	private DwarfSymbolResolver(DwarfDebuggingInformationIndex offsetToDieIndex) {
		this.offsetToDieIndex = offsetToDieIndex;
	}

	/** Returns the number of top-level compile units (CUs) that were analyzed. */
	public int getCompileUnitCount() {
		return compileUnitCount;
	}

	/**
	 * Returns the number of DWARF cross-references (abstract_origin / specification) that could not be
	 * resolved in the debugging information.
	 */
	public int getUnresolvedReferenceCount() {
		return unresolvedReferenceCount;
	}

	/**
	 * Returns the number of DWARF debugging information entries that were skipped because they were
	 * malformed or used an unsupported feature.
	 */
	public int getSkippedDieCount() {
		return skippedDieCount;
	}

	/** Extracts all symbol information in the given top-level DIEs and stores the relevant information. */
	public static DwarfSymbolResolver createAndExtractSymbols(List<DwarfDebuggingInformationEntry> topLevelDies) {
		// Indexing every DIE first means the extraction pass never depends on the order in which
		// referencing and referenced DIEs appear.
		DwarfDebuggingInformationIndex offsetToDieIndex = extractOffsetToDieIndex(topLevelDies);
		return createAndExtractSymbols(topLevelDies, offsetToDieIndex);
	}

	/** Extracts all symbol information in the given top-level DIEs and stores the relevant information. */
	@VisibleForTesting
	protected static DwarfSymbolResolver createAndExtractSymbols(
			List<DwarfDebuggingInformationEntry> topLevelDies, DwarfDebuggingInformationIndex offsetToDieIndex) {
		DwarfSymbolResolver symbolResolver = new DwarfSymbolResolver(offsetToDieIndex);
		// Counts the given top-level DIEs, one per compile unit, regardless of how many of them
		// yield symbols.
		symbolResolver.compileUnitCount = topLevelDies.size();
		symbolResolver.extractSymbols(topLevelDies);
		return symbolResolver;
	}

	private static DwarfDebuggingInformationIndex extractOffsetToDieIndex(List<DwarfDebuggingInformationEntry> dies) {
		DwarfDebuggingInformationIndex offsetToDieIndex = new DwarfDebuggingInformationIndex();
		// Merges the per-DIE indexes of all siblings into one, so the result covers the complete
		// forest.
		dies.forEach(die -> offsetToDieIndex.merge(extractOffsetToDieIndex(die)));
		return offsetToDieIndex;
	}

	private static DwarfDebuggingInformationIndex extractOffsetToDieIndex(DwarfDebuggingInformationEntry die) {
		DwarfDebuggingInformationIndex offsetToDieIndex = new DwarfDebuggingInformationIndex();
		// Offsets are hex strings such as "0x0000002a", decoded to 42; one that does not fit an
		// int throws NumberFormatException, which nothing in this indexing pass catches.
		offsetToDieIndex.put(Integer.decode(die.offset()), die);
		// Recurses through the children so nested DIEs at any depth are reachable by offset.
		offsetToDieIndex.merge(extractOffsetToDieIndex(die.children()));
		return offsetToDieIndex;
	}

	private void extractSymbols(List<DwarfDebuggingInformationEntry> topLevelDies) {
		topLevelDies.forEach(this::extractSymbols);
	}

	/**
	 * Only exact start addresses hit; an address inside a symbol's range returns empty.
	 */
	public Optional<DwarfSymbolInformation> resolveLongestSymbolAt(long address) {
		List<DwarfSymbolInformation> symbolsAtAddress = addressToSymbolsMap.get(address);
		if (symbolsAtAddress == null) {
			return Optional.empty();
		}

		// The list is never empty, because every list in the map is created together with its
		// first entry.
		DwarfSymbolInformation longest = symbolsAtAddress.getFirst();
		for (DwarfSymbolInformation symbol : symbolsAtAddress) {
			// Strict comparison keeps the earliest of equally sized symbols, e.g. sizes 16, 64, 64
			// return the first 64-byte entry.
			if (symbol.size() > longest.size()) {
				longest = symbol;
			}
		}

		return Optional.of(longest);
	}

	/**
	 * Returns a list of all inlined functions that were found for the given address range.
	 *
	 * @param addressRangeStart the beginning of the range (inclusive).
	 * @param addressRangeSize  the size of the range in bytes.
	 */
	public List<DwarfSymbolInformation> getInlinedFunctions(long addressRangeStart, long addressRangeSize) {
		List<DwarfSymbolInformation> list = new ArrayList<>();
		// Half-open range: start 0x100 and size 0x10 cover keys 0x100 through 0x10f, and a size of
		// zero matches nothing.
		long addressRangeEnd = addressRangeStart + addressRangeSize;

		// Scans every map entry, so the cost grows with the symbol count, and the result order
		// follows HashMap iteration rather than address order.
		for (Map.Entry<Long, List<DwarfSymbolInformation>> entry : addressToSymbolsMap.entrySet()) {
			if (entry.getKey() >= addressRangeStart && entry.getKey() < addressRangeEnd) {
				for (DwarfSymbolInformation innerSymbol : entry.getValue()) {
					if (innerSymbol.type() == EDwarfTagType.INLINED_SUBROUTINE) {
						list.add(innerSymbol);
					}
				}
			}
		}

		return list;
	}

	/** Extracts the symbol information in the given DIE if it denotes a variable or function and then recurses. */
	private void extractSymbols(DwarfDebuggingInformationEntry die) {
		// Parse failures surface as the two exception types thrown by the Guava preconditions; a
		// NumberFormatException from Integer.decode or Long.decode is an IllegalArgumentException
		// as well and is therefore also counted as a skipped DIE.
		try {
			parseDie(die);
		} catch (IllegalArgumentException | IllegalStateException e) {
			skippedDieCount++;
			if (!loggedSkippedDie) {
				UserLogUtils.notifyErrorWithoutStackTrace(
						"Skipping a DWARF entry that uses an unsupported feature (" + e.getMessage() + "). "
								+ "Further such entries will be skipped silently; the affected symbols will be missing "
								+ "from the output.");
				loggedSkippedDie = true;
			}
		}
		// Children are visited even after the parent was skipped or ignored, so nested symbols of
		// a failed DIE are still collected.
		die.children().forEach(this::extractSymbols);
	}

	/**
	 * Parses the die and extracts symbol information, if available. Throws {@link IllegalArgumentException} or
	 * {@link IllegalStateException} if the DIE cannot be parsed.
	 */
	private void parseDie(DwarfDebuggingInformationEntry die) {
		// Tags without an EDwarfTagType mapping are ignored silently rather than counted as
		// skipped.
		EDwarfTagType tagType = EDwarfTagType.getDwarfTagType(die.tagName()).orElse(null);
		if (tagType == null) {
			return;
		}

		// Artificial DIEs are left out here, and their children are still traversed by
		// extractSymbols.
		if (isArtificial(die)) {
			return;
		}

		switch (tagType) {
		case VARIABLE -> parseVariable(die);
		case SUBPROGRAM -> parseFunction(die);
		case INLINED_SUBROUTINE -> parseInlinedFunction(die);
		default -> {
			// ignored
		}
		}
	}

	private void parseVariable(DwarfDebuggingInformationEntry variableDie) {
		checkArgument(EDwarfTagType.VARIABLE.hasTagName(variableDie.tagName()));

		// empty because a declaration of the external variable is only included here and
		// not a definition
		if (variableHasNoLocationInformation(variableDie)) {
			return;
		}

		// For variables the specification is checked before the abstract origin, whereas
		// parseFunction checks the abstract origin first.
		if (variableDie.getAttribute(SPECIFICATION_ATTRIBUTE_NAME) != null) {
			parseVariableSpecification(variableDie);
			return;
		}

		if (variableDie.getAttribute(ABSTRACT_ORIGIN_ATTRIBUTE_NAME) != null) {
			parseVariableAbstractOrigin(variableDie);
			return;
		}

		long address = getVariableAddress(variableDie);
		// Size stays 0 unless the variable itself has DW_AT_low_pc, in which case DW_AT_high_pc is
		// required too.
		long size = 0;
		if (variableDie.getAttribute(LOW_PC_ATTRIBUTE_NAME) != null) {
			size = getSize(variableDie);
		}
		createDieDto(variableDie, EDwarfTagType.VARIABLE, address, null, size).ifPresent(dto -> {
			addressToSymbolsMap.put(address, new ArrayList<>(List.of(dto)));
		});
	}

	private void parseVariableAbstractOrigin(DwarfDebuggingInformationEntry variableDie) {
		// Name, file and line come from the origin DIE, while the address is read from this
		// concrete DIE's own DW_AT_location.
		DwarfDebuggingInformationEntry originVariableDie = resolveAbstractOrigin(variableDie);
		if (originVariableDie == null) {
			return;
		}

		long address = getVariableAddress(variableDie);
		long size = 0;
		if (variableDie.getAttribute(LOW_PC_ATTRIBUTE_NAME) != null) {
			size = getSize(variableDie);
		}
		createDieDto(originVariableDie, EDwarfTagType.VARIABLE, address, null, size).ifPresent(dto -> {
			addressToSymbolsMap.put(address, new ArrayList<>(List.of(dto)));
		});
	}

	/**
	 * Subprograms get their parameter types appended, e.g. "foo" with int and char * parameters
	 * becomes "foo(int,char *)".
	 */
	private static String getName(DwarfDebuggingInformationEntry die) {
		if (die.getAttribute(NAME_ATTRIBUTE_NAME) == null) {
			return ANONYMOUS_NAME;
		}
		return extractStringFromAttribute(die, NAME_ATTRIBUTE_NAME) + getPotentialFormalParameterTypes(die);
	}

	private static String getTypeName(DwarfDebuggingInformationEntry die) {
		// Each formal parameter needs a DW_AT_type reference, otherwise getAttribute throws and
		// the whole function DIE is skipped.
		String typeValue = getAttribute(die, TYPE_ATTRIBUTE_NAME, EnumSet.of(EDwarfValueType.REFERENCE)).value();

		Matcher token = STRING_IN_PARENTHESES_PATTERN.matcher(typeValue);
		checkState(token.matches());
		return token.group(STRING_GROUP);

	}

	private static String getPotentialFormalParameterTypes(DwarfDebuggingInformationEntry die) {
		EDwarfTagType tagType = EDwarfTagType.getDwarfTagType(die.tagName()).orElse(null);
		if (!Objects.equals(tagType, EDwarfTagType.SUBPROGRAM)) {
			return "";
		}

		// A subprogram without formal parameters still gets "()", so "main" becomes "main()".
		return "(" + die.children().stream()
				.filter(childDie -> EDwarfTagType.FORMAL_PARAMETR.hasTagName(childDie.tagName()))
				.map(DwarfSymbolResolver::getTypeName).collect(Collectors.joining(",")) + ")";
	}

	private static String getFile(DwarfDebuggingInformationEntry die) {
		return extractStringFromAttribute(die, DECL_FILE_ATTRIBUTE_NAME);
	}

	private static String extractStringFromAttribute(DwarfDebuggingInformationEntry die, String attributeName) {
		// A DATA-form file attribute must also contain a quoted string in parentheses, or the
		// checkState below fails.
		DwarfAttribute dwarfAttribute = getAttribute(die, attributeName,
				EnumSet.of(EDwarfValueType.DATA, EDwarfValueType.STRING));

		Matcher token = STRING_IN_PARENTHESES_PATTERN.matcher(dwarfAttribute.value());
		checkState(token.matches());
		return token.group(STRING_GROUP);
	}

	private static long getFunctionAddress(DwarfDebuggingInformationEntry subProgramDie) {
		checkFunctionTag(subProgramDie);

		DwarfAttribute dwarfAttribute = getAttribute(subProgramDie, LOW_PC_ATTRIBUTE_NAME,
				EnumSet.of(EDwarfValueType.ADDRESS));
		// The low_pc must be in ADDRESS form, or untyped, and contain only a hex number such as
		// "(0x401000)", which decodes to 4198400.
		Matcher token = HEX_IN_PARENTHESES_PATTERN.matcher(dwarfAttribute.value());
		checkState(token.matches());
		return Long.decode(token.group(ADDRESS_GROUP));
	}

	private static Optional<String> getFunctionCallingConvention(DwarfDebuggingInformationEntry subProgramDie) {
		checkFunctionTag(subProgramDie);

		// Returns the raw attribute text, including any form prefix, without normalization through
		// getAttribute.
		return Optional.ofNullable(subProgramDie.getAttribute(CALLING_CONVENTION_ATTRIBUTE_NAME));
	}

	private static void checkFunctionTag(DwarfDebuggingInformationEntry subProgramDie) {
		EDwarfTagType tagType = EDwarfTagType.getDwarfTagType(subProgramDie.tagName()).orElse(null);
		// Accepts both tags because concrete out-of-line functions and inlined instances share the
		// address helpers.
		checkArgument(tagType == EDwarfTagType.SUBPROGRAM || tagType == EDwarfTagType.INLINED_SUBROUTINE);
	}

	private static long getVariableAddress(DwarfDebuggingInformationEntry variableDie) {
		checkArgument(EDwarfTagType.VARIABLE.hasTagName(variableDie.tagName()));

		// After normalization an EXPRLOC value reads "(DW_OP_addr 0x4010)", which gives address
		// 16400; DATA values are passed on unchanged and must already have that shape.
		DwarfAttribute dwarfAttribute = getAttribute(variableDie, LOCATION_ATTRIBUTE_NAME,
				EnumSet.of(EDwarfValueType.DATA, EDwarfValueType.EXPRLOC));
		Matcher token = LOCATION_ADDRESS_PATTERN.matcher(dwarfAttribute.value());
		checkState(token.matches());
		return Long.decode(token.group(ADDRESS_GROUP));
	}

	private static int getLine(DwarfDebuggingInformationEntry die) {
		DwarfAttribute dwarfAttribute = getAttribute(die, DECL_LINE_ATTRIBUTE_NAME, EnumSet.of(EDwarfValueType.DATA));
		Matcher token = LOCATION_LINE_PATTERN.matcher(dwarfAttribute.value());
		checkState(token.matches());
		return Integer.parseInt(token.group(LINE_GROUP));
	}

	private static long getSize(DwarfDebuggingInformationEntry die) {
		// Both bounds must be ADDRESS or untyped; a high_pc stored as a DATA offset fails the type
		// check and the DIE is skipped.
		DwarfAttribute dwarfAttribute = getAttribute(die, LOW_PC_ATTRIBUTE_NAME, EnumSet.of(EDwarfValueType.ADDRESS));
		Matcher token = HEX_IN_PARENTHESES_PATTERN.matcher(dwarfAttribute.value());
		checkState(token.matches());
		String lowPcHexString = token.group(ADDRESS_GROUP);

		dwarfAttribute = getAttribute(die, HIGH_PC_ATTRIBUTE_NAME, EnumSet.of(EDwarfValueType.ADDRESS));
		token = HEX_IN_PARENTHESES_PATTERN.matcher(dwarfAttribute.value());
		checkState(token.matches());
		String highPcHexString = token.group(ADDRESS_GROUP);

		// Example: low_pc (0x1000) and high_pc (0x1040) give a size of 0x40, i.e. 64 bytes.
		return Long.decode(highPcHexString) - Long.decode(lowPcHexString);
	}

	private static int getOffsetFromIndirectOrigin(String indirectOffsetString) {
		Matcher token = INDIRECT_OFFSET_PATTERN.matcher(indirectOffsetString);
		checkState(token.matches());
		return Integer.decode(token.group(OFFSET_GROUP));
	}

	private void parseFunction(DwarfDebuggingInformationEntry subProgramDie) {
		checkFunctionTag(subProgramDie);

		// empty because a declaration of the external function is only included here
		// and not a definition
		if (subProgramDie.getAttribute(LOW_PC_ATTRIBUTE_NAME) == null) {
			return;
		}

		if (subProgramDie.getAttribute(ABSTRACT_ORIGIN_ATTRIBUTE_NAME) != null) {
			parseOriginFunction(subProgramDie);
			return;
		}

		if (subProgramDie.getAttribute(SPECIFICATION_ATTRIBUTE_NAME) != null) {
			parseFunctionSpecification(subProgramDie);
			return;
		}

		// The declaration attributes are checked before the address so that declarations without
		// file or line add nothing and raise no error.
		if (hasNoLocationData(subProgramDie)) {
			return;
		}

		long address = getFunctionAddress(subProgramDie);
		// The calling convention is kept only for plain definitions; entries built via origin or
		// specification get null.
		String callingConvention = getFunctionCallingConvention(subProgramDie).orElse(null);
		createDieDto(subProgramDie, EDwarfTagType.SUBPROGRAM, address, callingConvention).ifPresent(dto -> {
			addressToSymbolsMap.computeIfAbsent(address, key -> new ArrayList<>()).add(dto);
		});
	}

	private void parseOriginFunction(DwarfDebuggingInformationEntry abstractFunctionDie) {
		checkFunctionTag(abstractFunctionDie);

		DwarfDebuggingInformationEntry originFunctionDie = resolveAbstractOrigin(abstractFunctionDie);
		if (originFunctionDie == null) {
			return;
		}

		// Address and size always come from the concrete DIE, since the origin only describes the
		// function abstractly.
		long address = getFunctionAddress(abstractFunctionDie);
		long size = getSize(abstractFunctionDie);
		// An origin that is itself a member-style declaration is resolved one step further through
		// its specification.
		if (originFunctionDie.getAttribute(SPECIFICATION_ATTRIBUTE_NAME) != null) {
			parseFunctionSpecification(originFunctionDie, address, size);
			return;
		}
		if (hasNoLocationData(originFunctionDie)) {
			return;
		}
		createDieDto(originFunctionDie, EDwarfTagType.SUBPROGRAM, address, null, size).ifPresent(dto -> {
			addressToSymbolsMap.computeIfAbsent(address, key -> new ArrayList<>()).add(dto);
		});
	}

	private void parseInlinedFunction(DwarfDebuggingInformationEntry inlinedFunctionDie) {
		checkFunctionTag(inlinedFunctionDie);

		// Inlined instances without low_pc are not recorded, and their abstract origin is not
		// resolved.
		if (inlinedFunctionDie.getAttribute(LOW_PC_ATTRIBUTE_NAME) == null) {
			return;
		}

		DwarfDebuggingInformationEntry containedFunctionDie = resolveAbstractOrigin(inlinedFunctionDie);
		if (containedFunctionDie == null) {
			return;
		}
		long address = getFunctionAddress(inlinedFunctionDie);
		long size = getSize(inlinedFunctionDie);
		// In this case the entry is recorded with the SUBPROGRAM type via
		// parseFunctionSpecification and not as an inlined subroutine, so getInlinedFunctions will
		// not return it.
		if (containedFunctionDie.getAttribute(SPECIFICATION_ATTRIBUTE_NAME) != null) {
			parseFunctionSpecification(containedFunctionDie, address, size);
			return;
		}
		createDieDto(containedFunctionDie, EDwarfTagType.INLINED_SUBROUTINE, address, null, size).ifPresent(dto -> {
			addressToSymbolsMap.computeIfAbsent(address, key -> new ArrayList<>()).add(dto);
		});
	}

	private @Nullable DwarfDebuggingInformationEntry resolveAbstractOrigin(DwarfDebuggingInformationEntry die) {
		DwarfAttribute abstractOriginAttribute = getAttribute(die, ABSTRACT_ORIGIN_ATTRIBUTE_NAME,
				EnumSet.of(EDwarfValueType.REFERENCE, EDwarfValueType.ADDRESS));
		// getAttribute has already rejected forms other than REFERENCE, ADDRESS and untyped, so
		// the default branch only keeps the switch exhaustive.
		DwarfDebuggingInformationEntry originDie = switch (abstractOriginAttribute.type()) {
		case EMPTY, REFERENCE, ADDRESS -> {
			// Untyped values and ref_addr values, which give the .debug_info offset of the origin as well, are parsed
			// like normalized references, e.g. "(0x0000002a "foo")".
			int offset = getOffsetFromIndirectOrigin(abstractOriginAttribute.value());
			yield offsetToDieIndex.get(offset).orElse(null);
		}
		default -> null;
		};

		if (originDie == null) {
			unresolvedReferenceCount++;
			return null; // ignored
		}

		// Ignore artificial internal functions
		if (isArtificial(originDie)) {
			return null;
		}

		return originDie;
	}

	private @Nullable DwarfDebuggingInformationEntry getSpecifiedDie(
			DwarfDebuggingInformationEntry dieWithSpecification) {
		// An ADDRESS-form specification yields empty here and returns null without counting an
		// unresolved reference.
		Optional<Integer> offset = getOffset(dieWithSpecification);
		if (offset.isEmpty()) {
			return null; // ignored
		}

		DwarfDebuggingInformationEntry specificationDie = offsetToDieIndex.get(offset.get()).orElse(null);

		if (specificationDie == null) {
			unresolvedReferenceCount++;
			return null; // ignored
		}

		// Ignore artificial internal functions
		if (isArtificial(specificationDie)) {
			return null;
		}
		return specificationDie;
	}

	private void parseFunctionSpecification(DwarfDebuggingInformationEntry subProgramDie) {
		checkArgument(EDwarfTagType.SUBPROGRAM.hasTagName(subProgramDie.tagName()));

		// A null result is passed on to createDieDto, which then records nothing; address and size
		// are still read first, so a missing high_pc fails even in that case.
		DwarfDebuggingInformationEntry specificationFunctionDie = getSpecifiedDie(subProgramDie);
		long address = getFunctionAddress(subProgramDie);
		long size = getSize(subProgramDie);
		createDieDto(specificationFunctionDie, EDwarfTagType.SUBPROGRAM, address, null, size).ifPresent(dto -> {
			addressToSymbolsMap.computeIfAbsent(address, key -> new ArrayList<>()).add(dto);
		});
	}

	/**
	 * Used when the function is reached through an abstract origin, so the address and size of the
	 * concrete DIE are supplied by the caller.
	 */
	private void parseFunctionSpecification(DwarfDebuggingInformationEntry subProgramDie, long address, long size) {
		checkArgument(EDwarfTagType.SUBPROGRAM.hasTagName(subProgramDie.tagName()));

		DwarfDebuggingInformationEntry specificationFunctionDie = getSpecifiedDie(subProgramDie);
		createDieDto(specificationFunctionDie, EDwarfTagType.SUBPROGRAM, address, null, size).ifPresent(dto -> {
			addressToSymbolsMap.computeIfAbsent(address, key -> new ArrayList<>()).add(dto);
		});
	}

	private void parseVariableSpecification(DwarfDebuggingInformationEntry variableDie) {
		checkArgument(EDwarfTagType.VARIABLE.hasTagName(variableDie.tagName()));

		DwarfDebuggingInformationEntry specificationVariableDie = getSpecifiedDie(variableDie);
		if (specificationVariableDie == null) {
			return; // ignored
		}

		// Size is taken from the variable's own range if present, otherwise from the
		// specification's, and stays 0 if neither has low_pc.
		long size = 0;
		if (variableDie.getAttribute(LOW_PC_ATTRIBUTE_NAME) != null) {
			size = getSize(variableDie);
		} else if (specificationVariableDie.getAttribute(LOW_PC_ATTRIBUTE_NAME) != null) {
			size = getSize(specificationVariableDie);
		}

		long address = getVariableAddress(variableDie);
		createDieDto(specificationVariableDie, EDwarfTagType.VARIABLE, address, null, size).ifPresent(dto -> {
			addressToSymbolsMap.computeIfAbsent(address, key -> new ArrayList<>()).add(dto);
		});
	}

	private static Optional<DwarfSymbolInformation> createDieDto(DwarfDebuggingInformationEntry die, EDwarfTagType type,
			long address, String callingConvention) {
		if (die == null) {
			return Optional.empty();
		}
		long size = getSize(die);
		return createDieDto(die, type, address, callingConvention, size);
	}

	private static Optional<DwarfSymbolInformation> createDieDto(DwarfDebuggingInformationEntry die, EDwarfTagType type,
			long address, String callingConvention, long size) {
		// DIEs lacking DW_AT_decl_file or DW_AT_decl_line yield no symbol, because file and line
		// are mandatory parts of every entry.
		if (die == null || hasNoLocationData(die)) {
			return Optional.empty();
		}
		String name = getName(die);
		String file = getFile(die);
		int line = getLine(die);
		// The stored offset is the one of the DIE that supplied the name, i.e. the origin or
		// specification, not the concrete DIE.
		return Optional.of(new DwarfSymbolInformation(Integer.decode(die.offset()), address, name, type, file, line,
				callingConvention, size));
	}

	private static boolean isArtificial(DwarfDebuggingInformationEntry die) {
		return die.getAttribute(ARTIFICIAL_ATTRIBUTE_NAME) != null;
	}

	private static boolean hasNoLocationData(DwarfDebuggingInformationEntry die) {
		return die.getAttribute(DECL_LINE_ATTRIBUTE_NAME) == null || die.getAttribute(DECL_FILE_ATTRIBUTE_NAME) == null;
	}

	private static boolean variableHasNoLocationInformation(DwarfDebuggingInformationEntry die) {
		// Reads the raw attribute so the check can run before getAttribute, which would throw on a
		// missing location.
		String locationString = die.getAttribute(LOCATION_ATTRIBUTE_NAME);

		boolean hasValidLocationPattern =
				locationString != null && LOCATION_ADDRESS_PATTERN.matcher(locationString).matches();

		boolean hasValidCodeLocation =
				die.getAttribute(DECL_FILE_ATTRIBUTE_NAME) != null && die.getAttribute(DECL_LINE_ATTRIBUTE_NAME) == null;

		return !hasValidLocationPattern && !hasValidCodeLocation;
	}

	private static Optional<Integer> getOffset(DwarfDebuggingInformationEntry die) {
		DwarfAttribute dwarfAttribute = getAttribute(die, SPECIFICATION_ATTRIBUTE_NAME,
				EnumSet.of(EDwarfValueType.REFERENCE, EDwarfValueType.ADDRESS));
		// is a specification of an external function, which has no offset
		if (EDwarfValueType.ADDRESS.equals(dwarfAttribute.type)) {
			return Optional.empty();
		}

		Matcher token = INDIRECT_OFFSET_PATTERN.matcher(dwarfAttribute.value());
		checkState(token.matches());
		return Optional.of(Integer.decode(token.group(OFFSET_GROUP)));
	}

	private static DwarfAttribute getAttribute(DwarfDebuggingInformationEntry die, String attributeName,
			EnumSet<EDwarfValueType> expectedTypes) {
		// A missing attribute throws IllegalStateException, which extractSymbols turns into a
		// skipped DIE.
		String attribute = die.getAttribute(attributeName);
		checkState(attribute != null, "%s not found in %s", attributeName, die);

		EDwarfValueType type;
		String value;

		Matcher token = DWARF_ATTRIBUTE_WITH_TYPE_PATTERN.matcher(attribute);
		// Without a DW_FORM prefix the attribute is treated as untyped and its text is used
		// unchanged as the value.
		if (token.matches()) {
			String typeString = token.group(TYPE_GROUP);
			type = EDwarfValueType.getDwarfValueType(typeString).orElse(null);
			checkState(type != null, "Unknown DWARF form type '%s' in %s", typeString, die);

			String valueString = token.group(VALUE_GROUP);
			value = getAttributeValue(typeString, valueString).orElse(null);
			checkState(value != null, "Could not extract value from %s in %s", attributeName, die);
		} else {
			type = EDwarfValueType.EMPTY;
			value = attribute;
		}

		// Untyped values are always accepted; this adds to the caller's set, so each caller passes
		// a freshly created EnumSet.
		expectedTypes.add(EDwarfValueType.EMPTY);
		checkState(expectedTypes.contains(type), "%s has not the expected format in %s", attributeName, die);

		return new DwarfAttribute(type, value);
	}

	/**
	 * Normalizes each supported form to a parenthesized value: ADDRESS and DATA stay as dumped,
	 * STRING becomes ("text"), REFERENCE becomes (0xoffset "name") and EXPRLOC becomes (DW_OP_addr
	 * 0xaddress).
	 */
	private static Optional<String> getAttributeValue(String type, String valueString) {
		EDwarfValueType valueType = EDwarfValueType.getDwarfValueType(type).orElse(null);
		if (valueType == null) {
			return Optional.empty();
		}

		return switch (valueType) {
		case ADDRESS, DATA -> Optional.of(valueString);
		case STRING -> {
			Matcher token = STRING_IN_PARENTHESES_PATTERN.matcher(valueString);
			checkState(token.matches());
			String stringValue = token.group(STRING_GROUP);
			yield Optional.of("(\"" + stringValue + "\")");
		}
		case REFERENCE -> {
			Matcher token = DWARF_FORM_REF_PATTERN.matcher(valueString);
			checkState(token.matches());
			String address = token.group(ADDRESS_GROUP);
			String name = token.group(NAME_GROUP);
			yield Optional.of("(" + address + " \"" + name + "\")");
		}
		case EXPRLOC -> {
			Matcher token = DWARF_EXPR_LOC_PATTERN.matcher(valueString);
			checkState(token.matches());
			String address = token.group(ADDRESS_GROUP);
			yield Optional.of("(DW_OP_addr " + address + ")");
		}
		// Other value types yield empty, which getAttribute reports through its checkState as an
		// unextractable value.
		default -> Optional.empty();
		};
	}

	/**
	 * Pairs the detected form with its normalized value text; untyped attributes carry EMPTY and
	 * the raw attribute string.
	 */
	private record DwarfAttribute(EDwarfValueType type, String value) {
	}

}
