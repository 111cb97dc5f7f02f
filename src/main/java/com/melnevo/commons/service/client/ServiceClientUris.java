package com.melnevo.commons.service.client;

import java.util.List;

import org.conqat.engine.index.shared.CommitDescriptor;
import org.conqat.engine.index.shared.PublicProjectId;
import org.conqat.lib.commons.collections.ListMap;
import org.conqat.lib.commons.collections.Pair;
import org.conqat.lib.commons.net.UrlUtils;
import org.conqat.lib.commons.string.StringUtils;
import org.conqat.lib.commons.uniformpath.UniformPath;
import org.conqat.lib.commons.version.Version;

/**
 * Utilities for creating Melnevo service URIs.
 */
public class ServiceClientUris {

	/**
	 * Query parameter names. createOptionString appends names without encoding, so they must be
	 * URL-safe as written.
	 */
	public static final String RECURSIVE_PARAMETER = "recursive";

	public static final String BASELINE_PARAMETER = "baseline";

	public static final String INCLUDE_CHANGED_CODE_FINDINGS_PARAMETER = "include-changed-code-findings";

	public static final String ONLY_CHANGED_CODE_FINDINGS_PARAMETER = "only-changed-code-findings";

	public static final String PRINCIPAL_METRIC_INDEX_PARAMETER = "principal-metric-index";

	public static final String METRIC_INDEXES_PARAMETER = "metric-indexes";

	public static final String BOUNDARY_PARAMETER = "boundaries";

	/* Timestamp parameter */
	public static final String TIMESTAMP_PARAMETER_NAME = "t";

	/**
	 * Query parameter name for a merge request id.
	 */
	public static final String MERGE_REQUEST_ID_PARAMETER_NAME = "merge-request";

	/** Constructor to disallow instantiation. */
	private ServiceClientUris() {
	}

	/**
	 * Builds a global service URI with the given parameters.
	 */
	public static String getGlobal(String serviceName, ServerDetails serverDetails,
								   Pair<?, ?>... parametersAndValues) {
		// Unversioned variant; the ListMap overload builds "<server>/api/<service><query>".
		return getGlobal(serviceName, serverDetails, ListMap.fromNonEmptyPairs(parametersAndValues));
	}

	/**
	 * Versioned variant; the result has the form "<server>/api/v<version>/<service><query>".
	 */
	public static String getGlobal(String serviceName, ServerDetails serverDetails, Version melnevoVersion,
								   Pair<?, ?>... parametersAndValues) {
		return getGlobal(serviceName, serverDetails, melnevoVersion,
				ListMap.fromNonEmptyPairs(parametersAndValues));
	}

	/**
	 * Builds a global service URI with the given parameters.
	 */
	public static String getGlobal(String serviceName, ServerDetails serverDetails, Version melnevoVersion,
								   ListMap<String, String> parametersAndValues) {
		// The version goes in through its toString. The service name is not encoded, so it may
		// carry its own slashes and must already be URL-safe.
		return StringUtils.ensureEndsWith(serverDetails.getUrl(), "/") + "api/v" + melnevoVersion + "/"
				+ serviceName + createOptionString(parametersAndValues);
	}

	/**
	 * Builds a URI that does not do any modification serverside, the resource will be returned as is. Use with
	 * caution as the resources behind the URIs do not receive any hardening or stability promises. Do not use this
	 * unless absolutely necessary!
	 */
	public static String getGlobalResource(String resourcePath, ServerDetails serverDetails) {
		// The resource path is appended as is: no encoding, no "api/" prefix and no query.
		return StringUtils.ensureEndsWith(serverDetails.getUrl(), "/") + resourcePath;
	}

	/**
	 * Builds a global service URI with the given parameters.
	 */
	public static String getGlobal(String serviceName, ServerDetails serverDetails,
								   ListMap<String, String> parametersAndValues) {
		// ensureEndsWith gives the same result whether or not the server URL already ends with
		// "/".
		return StringUtils.ensureEndsWith(serverDetails.getUrl(), "/") + "api/" + serviceName
				+ createOptionString(parametersAndValues);
	}

	/**
	 * Builds a project-specific service URI with the given parameters.
	 */
	public static String getProject(String serviceName, ServerDetails serverDetails,
									PublicProjectId projectId, Pair<?, ?>... parametersAndValues) {
		// Converts the pairs to a ListMap and keeps an empty path.
		return getProject(serviceName, serverDetails, projectId, ListMap.fromNonEmptyPairs(parametersAndValues));
	}

	/**
	 * Builds a project-specific service URI with the given parameters.
	 */
	public static String getProject(String serviceName, ServerDetails serverDetails, Version melnevoVersion,
									PublicProjectId projectId, Pair<?, ?>... parametersAndValues) {
		return getProject(serviceName, serverDetails, melnevoVersion, projectId,
				ListMap.fromNonEmptyPairs(parametersAndValues));
	}

	/**
	 * Builds a project-specific service URI with the given parameters.
	 */
	public static String getProject(String serviceName, ServerDetails serverDetails,
									PublicProjectId projectId, ListMap<String, String> parametersAndValues) {
		// Even with an empty path, the "/" after the service name is still appended.
		return getProject(serviceName, serverDetails, projectId, "", parametersAndValues);
	}

	/**
	 * Builds a project-specific service URI with the given parameters.
	 */
	public static String getProject(String serviceName, ServerDetails serverDetails, Version melnevoVersion,
									PublicProjectId projectId, ListMap<String, String> parametersAndValues) {
		return getProject(serviceName, serverDetails, melnevoVersion, projectId, "", parametersAndValues);
	}

	/**
	 * Builds a project-specific service URI with the given parameters.
	 */
	public static String getProject(String serviceName, ServerDetails serverDetails,
									PublicProjectId projectId, UniformPath resourcePath, Pair<?, ?>... parametersAndValues) {
		// The UniformPath is turned into a string here and encoded as a single segment further
		// down.
		return getProject(serviceName, serverDetails, projectId, resourcePath.toString(), parametersAndValues);
	}

	/**
	 * Builds a project-specific service URI with the given parameters.
	 */
	public static String getProject(String serviceName, ServerDetails serverDetails, Version melnevoVersion,
									PublicProjectId projectId, UniformPath resourcePath, Pair<?, ?>... parametersAndValues) {
		return getProject(serviceName, serverDetails, melnevoVersion, projectId, resourcePath.toString(),
				parametersAndValues);
	}

	/**
	 * Builds a project-specific service URI with the given parameters.
	 */
	public static String getProject(String serviceName, ServerDetails serverDetails,
									PublicProjectId projectId, String path, Pair<?, ?>... parametersAndValues) {
		return getProject(serviceName, serverDetails, projectId, path, ListMap.fromNonEmptyPairs(parametersAndValues));
	}

	/**
	 * Builds a project-specific service URI with the given parameters.
	 */
	public static String getProject(String serviceName, ServerDetails serverDetails, Version melnevoVersion,
									PublicProjectId projectId, String path, Pair<?, ?>... parametersAndValues) {
		return getProject(serviceName, serverDetails, melnevoVersion, projectId, path,
				ListMap.fromNonEmptyPairs(parametersAndValues));
	}

	/**
	 * Builds a project-specific service URI with the given parameters.
	 */
	public static String getProject(String serviceName, ServerDetails serverDetails,
									PublicProjectId projectId, UniformPath resourcePath, ListMap<String, String> parametersAndValues) {
		return getProject(serviceName, serverDetails, projectId, resourcePath.toString(), parametersAndValues);
	}

	/**
	 * Builds a project-specific service URI with the given parameters.
	 */
	public static String getProject(String serviceName, ServerDetails serverDetails, Version melnevoVersion,
									PublicProjectId projectId, UniformPath resourcePath, ListMap<String, String> parametersAndValues) {
		return getProject(serviceName, serverDetails, melnevoVersion, projectId, resourcePath.toString(),
				parametersAndValues);
	}

	/**
	 * Builds a project-specific service URI with the given parameters.
	 */
	public static String getProject(String serviceName, ServerDetails serverDetails,
									PublicProjectId projectId, String path, ListMap<String, String> parametersAndValues) {
		// The PublicProjectId goes in through toString without encoding, unlike the String project
		// id overloads. The whole path passes through encodePathSegment as one segment.
		return StringUtils.ensureEndsWith(serverDetails.getUrl(), "/") + "api/projects/" + projectId + "/"
				+ serviceName + "/" + UrlUtils.encodePathSegment(path) + createOptionString(parametersAndValues);
	}

	/**
	 * Builds a project-specific service URI with the given parameters.
	 */
	public static String getProject(String serviceName, ServerDetails serverDetails, Version melnevoVersion,
									PublicProjectId projectId, String path, ListMap<String, String> parametersAndValues) {
		// Same layout as the unversioned variant, with "v<version>/" inserted after "api/".
		return StringUtils.ensureEndsWith(serverDetails.getUrl(), "/") + "api/v" + melnevoVersion
				+ "/projects/" + projectId + "/" + serviceName + "/" + UrlUtils.encodePathSegment(path)
				+ createOptionString(parametersAndValues);
	}

	/**
	 * Builds a project-specific service URI with the given parameters. The project name is added as encoded path
	 * component.
	 *
	 * @see #getProject(String, ServerDetails, PublicProjectId, Pair...)
	 */
	public static String getProject(String serviceName, ServerDetails serverDetails,
									String projectId, Pair<?, ?>... parametersAndValues) {
		// The String project id overloads mirror the PublicProjectId ones, but the id itself is
		// encoded.
		return getProject(serviceName, serverDetails, projectId, ListMap.fromNonEmptyPairs(parametersAndValues));
	}

	/**
	 * Builds a project-specific service URI with the given parameters. The project name is added as encoded path
	 * component.
	 *
	 * @see #getProject(String, ServerDetails, Version, PublicProjectId, Pair...)
	 */
	public static String getProject(String serviceName, ServerDetails serverDetails, Version melnevoVersion,
									String projectId, Pair<?, ?>... parametersAndValues) {
		return getProject(serviceName, serverDetails, melnevoVersion, projectId,
				ListMap.fromNonEmptyPairs(parametersAndValues));
	}

	/**
	 * Builds a project-specific service URI with the given parameters. The project name is added as encoded path
	 * component.
	 *
	 * @see #getProject(String, ServerDetails, PublicProjectId, ListMap)
	 */
	public static String getProject(String serviceName, ServerDetails serverDetails,
									String projectId, ListMap<String, String> parametersAndValues) {
		return getProject(serviceName, serverDetails, projectId, "", parametersAndValues);
	}

	/**
	 * Builds a project-specific service URI with the given parameters. The project name is added as encoded path
	 * component.
	 *
	 * @see #getProject(String, ServerDetails, Version, PublicProjectId, ListMap)
	 */
	public static String getProject(String serviceName, ServerDetails serverDetails, Version melnevoVersion,
									String projectId, ListMap<String, String> parametersAndValues) {
		return getProject(serviceName, serverDetails, melnevoVersion, projectId, "", parametersAndValues);
	}

	/**
	 * Builds a project-specific service URI with the given parameters. The project name is added as encoded path
	 * component.
	 *
	 * @see #getProject(String, ServerDetails, PublicProjectId, UniformPath, Pair...)
	 */
	public static String getProject(String serviceName, ServerDetails serverDetails,
									String projectId, UniformPath resourcePath, Pair<?, ?>... parametersAndValues) {
		return getProject(serviceName, serverDetails, projectId, resourcePath.toString(), parametersAndValues);
	}

	/**
	 * Builds a project-specific service URI with the given parameters. The project name is added as encoded path
	 * component.
	 *
	 * @see #getProject(String, ServerDetails, Version, PublicProjectId, UniformPath, Pair...)
	 */
	public static String getProject(String serviceName, ServerDetails serverDetails, Version melnevoVersion,
									String projectId, UniformPath resourcePath, Pair<?, ?>... parametersAndValues) {
		return getProject(serviceName, serverDetails, melnevoVersion, projectId, resourcePath.toString(),
				parametersAndValues);
	}

	/**
	 * Builds a project-specific service URI with the given parameters. The project name is added as encoded path
	 * component.
	 *
	 * @see #getProject(String, ServerDetails, PublicProjectId, String, Pair...)
	 */
	public static String getProject(String serviceName, ServerDetails serverDetails,
									String projectId, String path, Pair<?, ?>... parametersAndValues) {
		return getProject(serviceName, serverDetails, projectId, path, ListMap.fromNonEmptyPairs(parametersAndValues));
	}

	/**
	 * Builds a project-specific service URI with the given parameters. The project name is added as encoded path
	 * component.
	 *
	 * @see #getProject(String, ServerDetails, Version, PublicProjectId, String, Pair...)
	 */
	public static String getProject(String serviceName, ServerDetails serverDetails, Version melnevoVersion,
									String projectId, String path, Pair<?, ?>... parametersAndValues) {
		return getProject(serviceName, serverDetails, melnevoVersion, projectId, path,
				ListMap.fromNonEmptyPairs(parametersAndValues));
	}

	/**
	 * Builds a project-specific service URI with the given parameters. The project name is added as encoded path
	 * component.
	 *
	 * @see #getProject(String, ServerDetails, PublicProjectId, UniformPath, ListMap)
	 */
	public static String getProject(String serviceName, ServerDetails serverDetails,
									String projectId, UniformPath resourcePath, ListMap<String, String> parametersAndValues) {
		return getProject(serviceName, serverDetails, projectId, resourcePath.toString(), parametersAndValues);
	}

	/**
	 * Builds a project-specific service URI with the given parameters. The project name is added as encoded path
	 * component.
	 *
	 * @see #getProject(String, ServerDetails, Version, PublicProjectId, UniformPath, ListMap)
	 */
	public static String getProject(String serviceName, ServerDetails serverDetails, Version melnevoVersion,
									String projectId, UniformPath resourcePath, ListMap<String, String> parametersAndValues) {
		return getProject(serviceName, serverDetails, melnevoVersion, projectId, resourcePath.toString(),
				parametersAndValues);
	}

	/**
	 * Builds a project-specific service URI with the given parameters. The project name is added as encoded path
	 * component.
	 *
	 * @see #getProject(String, ServerDetails, PublicProjectId, String, ListMap)
	 */
	public static String getProject(String serviceName, ServerDetails serverDetails,
									String projectId, String path, ListMap<String, String> parametersAndValues) {
		// The project id is encoded as a path segment, unlike the PublicProjectId variant.
		return StringUtils.ensureEndsWith(serverDetails.getUrl(), "/") + "api/projects/"
				+ UrlUtils.encodePathSegment(projectId) + "/" + serviceName
				+ "/" + UrlUtils.encodePathSegment(path) + createOptionString(parametersAndValues);
	}

	/**
	 * Builds a project-specific service URI with the given parameters. The project name is added as encoded path
	 * component.
	 *
	 * @see #getProject(String, ServerDetails, Version, PublicProjectId, String, ListMap)
	 */
	public static String getProject(String serviceName, ServerDetails serverDetails, Version melnevoVersion,
									String projectId, String path, ListMap<String, String> parametersAndValues) {
		// Versioned form: "<server>/api/v<version>/projects/<encoded id>/<service>/<encoded
		// path><query>".
		return StringUtils.ensureEndsWith(serverDetails.getUrl(), "/") + "api/v" + melnevoVersion
				+ "/projects/" + UrlUtils.encodePathSegment(projectId) + "/" + serviceName + "/"
				+ UrlUtils.encodePathSegment(path) + createOptionString(parametersAndValues);
	}

	/**
	 * Creates an option string from the given flattened options list. The values are encoded as query parameters.
	 */
	public static String createOptionString(String... parametersAndValues) {
		// Arguments alternate name and value; for example ("a", "1", "b", "2") yields "?a=1&b=2".
		return createOptionString(ListMap.of(parametersAndValues));
	}

	/**
	 * Creates an option string from the given options list. The values are encoded as query parameters, the
	 * parameter names are used as they are.
	 */
	@SuppressWarnings("deprecation")
	private static String createOptionString(ListMap<String, String> parametersAndValues) {
		// A null map, or one without values, yields an empty string, so callers can append the
		// result unconditionally.
		StringBuilder sb = new StringBuilder();
		if (parametersAndValues != null) {
			String separator = "?";

			// A key with several values is repeated, e.g. values 1 and 2 for "k" give "k=1&k=2". A
			// key with no values adds nothing.
			for (String parameter : parametersAndValues.getKeys()) {
				List<String> value = parametersAndValues.getCollection(parameter);

				for (String v : value) {
					// Only values are encoded; parameter names are appended raw.
					v = UrlUtils.encodeQueryParameter(v);

					sb.append(separator).append(parameter).append("=").append(v);

					// After the first pair the separator switches to "&", so "?" appears exactly
					// once.
					separator = "&";
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Create the pair suitable for adding to a {@link #getProject} call from the given {@link CommitDescriptor}.
	 */
	public static Pair<String, String> createCommitDescriptorOption(CommitDescriptor commitDescriptor) {
		// A null descriptor yields null rather than a pair, so the result can only go where a null
		// pair is accepted.
		if (commitDescriptor == null) {
			return null;
		}
		// The commit goes under the "t" parameter in the descriptor's service-call format.
		return Pair.createPair(TIMESTAMP_PARAMETER_NAME, commitDescriptor.toServiceCallFormat());
	}
}
