package com.melnevo.reportparser.parser;

import com.melnevo.reportparser.CoverageReportParserBase;

import java.io.IOException;

import org.conqat.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.conqat.engine.sourcecode.coverage.ELineCoverage;
import org.conqat.engine.sourcecode.coverage.dotnet.LookupBasedCoverageCreator;
import org.conqat.lib.commons.enums.EnumValueMap;
import org.conqat.lib.commons.xml.XMLUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parser for the VsCoverage XML format
 * <p>
 * Known limitation:
 * <ul>
 * <li>Information about the number of method hits is lost. Only the states covered, not covered and partly covered
 * are correct.</li>
 * </ul>
 */
public class VsCoverageReportParser extends CoverageReportParserBase {

	@Override
	public void parseCoverageReport(String report, CoverageInfoRetriever retriever) throws ReportParserException {

		LookupBasedCoverageCreator coverageCreator = new LookupBasedCoverageCreator(retriever);

		VsCoverageHandler lineCoverageHandler = new VsCoverageHandler(coverageCreator);
		try {
			XMLUtils.parseSAX(report, lineCoverageHandler);
		} catch (SAXException | IOException e) {
			throw new ReportParserException(e);
		}

		// Module start only commits the module before it, so the final module's entries are
		// committed here, after the whole document has been read.
		coverageCreator.storeCoverageInfo();
	}

	/** A {@link DefaultHandler} to parse VsCoverage XML */
	public static class VsCoverageHandler extends DefaultHandler {

		/**
		 * Creates the line coverage for the specified file. The member is to be filled while processing the XML and
		 * ought to be committed when no more entries are expected for a file, that is when a new module is started.
		 */
		private LookupBasedCoverageCreator coverageCreator;

		public VsCoverageHandler(LookupBasedCoverageCreator coverageCreator) {
			this.coverageCreator = coverageCreator;
		}

		/** {@inheritDoc} */
		@Override
		public void startElement(@SuppressWarnings("hiding") String uri, String localName, String qName,
				Attributes attributes) {
			// Elements whose local name matches no EElement constant yield null and are skipped.
			EElement element = EElement.VALUES.valueOf(localName);
			if (element == null) {
				return;
			}

			switch (element) {
			case source_file:
				handleSourceFile(attributes);
				break;
			case range:
				handleRange(attributes);
				break;
			case module:
				// A new module commits everything gathered for the previous one, so file ids from
				// source_file elements are only resolved within the module that declared them.
				coverageCreator.storeCoverageInfo();
				break;
			default:
				// not interested in other tags
				break;
			}
		}

		private void handleSourceFile(Attributes attributes) {
			Integer id = getIntValue(attributes, EAttribute.id);
			String path = attributes.getValue(EAttribute.path.name());

			coverageCreator.storeFileMapping(id, path);
		}

		private void handleRange(Attributes attributes) {
			Integer sourceFileID = getIntValue(attributes, EAttribute.source_id);
			int lineStart = getIntValue(attributes, EAttribute.start_line);
			int lineEnd = getIntValue(attributes, EAttribute.end_line);
			String covered = attributes.getValue(EAttribute.covered.name());

			// The covered attribute must be exactly yes, no or partial; any other value makes
			// ECoverage.valueOf throw IllegalArgumentException, which is not wrapped in
			// ReportParserException.
			coverageCreator.addLineCoverage(sourceFileID, lineStart, lineEnd, ECoverage.valueOf(covered).coverage);
		}

		/** Extracts an integer attribute value */
		private static int getIntValue(Attributes attributes, EAttribute name) {
			// A missing or non-numeric attribute makes Integer.parseInt throw
			// NumberFormatException.
			return Integer.parseInt(attributes.getValue(name.name()));
		}

	}

	/**
	 * An enum model for an element in the VsReport. Mainly used for automatic mapping of an element's name from a
	 * {@link String} to an enum
	 */
	private enum EElement {
		/**
		 * Constant names must equal the XML element names exactly, since lookup is by name.
		 */
		source_file,

		range,

		module;

		/** An enum value map */
		public static final EnumValueMap<EElement> VALUES = new EnumValueMap<>(EElement.class);
	}

	/** Enum describing possible attributes. Used for automatic mapping of attributes to values from a string */
	private enum EAttribute {
		/**
		 * Constant names are used verbatim as XML attribute names via name().
		 */
		id,
		source_id,
		covered,
		start_line,
		end_line,

		path
	}

	/** Takes an attribute value from VsCoverage and links it to a {@link ELineCoverage} */
	private enum ECoverage {

		/**
		 * Constant names are the literal values of the covered attribute.
		 */
		yes(ELineCoverage.FULLY_COVERED),

		no(ELineCoverage.NOT_COVERED),

		partial(ELineCoverage.PARTIALLY_COVERED);

		/** The line coverage */
		private ELineCoverage coverage;

		/** Constructor */
		private ECoverage(ELineCoverage coverage) {
			this.coverage = coverage;
		}
	}
}
