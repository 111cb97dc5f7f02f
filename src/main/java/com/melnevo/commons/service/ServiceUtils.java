package com.melnevo.commons.service;

import java.io.File;
import java.net.URISyntaxException;
import java.util.Optional;
import java.util.function.Function;

import org.conqat.lib.commons.net.UrlUtils;
import org.conqat.lib.commons.string.StringUtils;
import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Utils class for Melnevo service calls.
 */
public final class ServiceUtils {

	/**
	 * Checks whether the given file exists or the given address string is a valid URL. Used for validation of the
	 * Melnevo server address.
	 */
	public static boolean isValidServerAddress(String address) {
		// An existing local path counts as valid before any URL check, so a relative file name
		// that exists also passes.
		if (new File(address).exists()) {
			return true;
		}
		// Without "://" the string is rejected before parsing, so an input such as
		// "localhost:8080" never counts as valid.
		if (!address.contains("://")) {
			return false;
		}
		try {
			UrlUtils.parseUri(address);
			return true;
		} catch (URISyntaxException e) {
			return false;
		}
	}

	/**
	 * Checks if the textual description of an identifier or label contains only valid characters.
	 *
	 * @param identifierText        the name or label to check
	 * @param identifierDescription description of the label type for the warning message
	 *
	 * @return if the name or label contains invalid characters, a human-readable message describing the problem
	 */
	public static Optional<String> getErrorMessageForInvalidIdentifiers(String identifierText,
																		String identifierDescription) {
		// remove newline characters in the truncated text, so we don't create multi-line messages
		Function<String, String> truncate = text -> "\"" + StringUtils.removeAll(StringUtils.truncateWithThreeDots(text, 9), "\n") + "\"";

		// Order matters: "\n" also matches \p{C}, so the linebreak check must come first to get
		// its specific message.
		if (identifierText.contains("\n")) {
			return Optional.of(identifierDescription + " " + truncate.apply(identifierText) + " contains linebreaks");
		} else if (identifierText.matches(".*\\p{C}.*")) {
			return Optional
					.of(identifierDescription + " " + truncate.apply(identifierText) + " contains invisible Unicode " +
							"control characters");
		} else if (identifierText.equals("")) {
			// This is reached only when the earlier checks found nothing; an empty text matches
			// neither of them.
			return Optional.of(identifierDescription + " is empty");
		}
		return Optional.empty();
	}

	/**
	 * Throws so that instantiation through reflection also fails.
	 */
	private ServiceUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
