/*
 * Static helpers for checks and conversions. They check URLs, domains, public IPv4 addresses and
 * SHA1 hashes using regexes and commons-validator, convert between dotted IPv4 and numbers, escape
 * control characters JSON-style, and make small string edits. Patterns and validators are built
 * once as static finals and shared by all callers. The nested classes back a UrlValidator for
 * http, https and ftp whose host check rejects site-local IPs and odd domain labels.
 */
package com.pelsavio.pixiebob.util;

import com.google.common.net.InetAddresses;
import com.google.common.primitives.Ints;
import com.google.common.primitives.UnsignedInts;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.validator.routines.InetAddressValidator;
import org.apache.commons.validator.routines.UrlValidator;
import org.apache.log4j.Logger;
import org.noggit.CharArr;
import org.noggit.JSONUtil;

/**
 * Utility used by various components
 */
public class UtilGeneric {

	private static final Logger logger = Logger.getLogger(UtilGeneric.class);

	private static final Pattern sha1Regex = Pattern.compile("^[0-9a-fA-F]{40}$");
	private static final Pattern invalidSha1Regex = Pattern.compile("^0{40}$");

	/**
	 * The host may hold CJK ideographs, ASCII letters, digits, dots and hyphens. It may be
	 * followed by a port, which the alternation limits to 0 through 65535 without leading zeros.
	 * Because the host part uses *, an empty string also matches.
	 */
	private static final Pattern domainRegx = Pattern
			.compile("^[\\p{InCJKUnifiedIdeographs}0-9a-zA-Z.-]*(:(^0)*(6553[0-5]|655[0-2][0-9]|65[0-4][0-9]{2}|6[0-4][0-9]{3}|[1-5][0-9]{4}|[1-9][0-9]{1,3}|[0-9]))?$");
	/**
	 * Any text before "://" counts as the scheme. The host and port follow the same rules as
	 * domainRegx, and only an optional path starting with '/' may follow them.
	 */
	private static final Pattern urlRegex = Pattern
			.compile(".*://[\\p{InCJKUnifiedIdeographs}0-9a-zA-Z.-]*(:(^0)*(6553[0-5]|655[0-2][0-9]|65[0-4][0-9]{2}|6[0-4][0-9]{3}|[1-5][0-9]{4}|[1-9][0-9]{1,3}|[0-9]))?(/.*)*");
	private static final Pattern localIpRegx = Pattern
			.compile("^10\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}$|^192\\.168\\.\\d{1,3}\\.\\d{1,3}$|^172\\.(1[6-9]|2[0-9]|3[0-1])\\.\\d{1,3}\\.\\d{1,3}$|^255\\.255\\.255\\.255$|^0\\.0\\.0\\.0$|^127\\.0\\.0\\.1$");

	private static final String[] schemes = { "http", "https", "ftp" };

	/**
	 * ALLOW_2_SLASHES lets a path contain double slashes, and the subclass constructor lower-cases
	 * the scheme list.
	 */
	private static final UrlValidator urlValidator = new CustomUrlValidator(schemes, UrlValidator.ALLOW_2_SLASHES);

	private static final InetAddressValidator ipValidator = new InetAddressValidator();

	private static final CustomDomainValidator domainValidator = new CustomDomainValidator();

	/**
	 * Get human readable string -- escape control characters
	 */
	public static String getUserReadableString(String str) {
		CharArr noEscapeSysmbols = new CharArr();
		getUserReadableString(str, noEscapeSysmbols);
		return noEscapeSysmbols.toString();
	}

	/**
	 * Escape control characters
	 */
	public static void getUserReadableString(String str, CharArr symbols) {
		// writeStringPart writes str with JSON string escapes, without surrounding quotes. A null
		// str throws NullPointerException here.
		char[] chars = str.toCharArray();
		JSONUtil.writeStringPart(chars, 0, chars.length, symbols);
	}

	// Converts a long IP to regular IPV4 dotted format
	public static String IP_longToStr(long ip_dec) throws UnknownHostException {

		// convert to bytes and get converted address
		byte[] ip_bytes = Ints.toByteArray(UnsignedInts.checkedCast(ip_dec));
		InetAddress ia = InetAddress.getByAddress(ip_bytes);
		return ia.getHostAddress();
	}

	// Converts IP string in IPV4 dotted notation to a decimal number
	public static BigInteger ip2Decimal(String target) throws UnknownHostException {
		// getByName also accepts host names and IPv6 text, and an IPv6 address yields 16 bytes.
		InetAddress inetAddress = InetAddress.getByName(target);
		byte[] address = inetAddress.getAddress();
		byte[] signedAddress = new byte[address.length + 1];
		signedAddress[0] = 0; // signum
		System.arraycopy(address, 0, signedAddress, 1, address.length);
		return new BigInteger(signedAddress);

	}

	public static boolean isValidUrl(String url) {
		return urlRegex.matcher(url).matches();
	}

	public static boolean isValidDomain(String domain) {
		return domainRegx.matcher(domain).matches();
	}

	public static boolean isValidIPv4(String ip) {
		// commons-validator checks the dotted format, then localIpRegx excludes the private and
		// special addresses.
		return ipValidator.isValidInet4Address(ip) && !localIpRegx.matcher(ip).matches();
	}

	public static boolean isValidSha1(String sha1) {
		// Exactly 40 hex digits of either case are required, and the all-zero hash is then
		// rejected.
		return sha1Regex.matcher(sha1).matches() && !invalidSha1Regex.matcher(sha1).matches();
	}

	public static String getUrlExcludingQueryString(String url) {
		int queryPos = url.indexOf('?');
		if (queryPos == -1)
			return url;

		return url.substring(0, queryPos);
	}

	public static String escapeCEFfield(String field) {
		// Only the two-character sequence backslash-equals becomes "=". Null and empty input are
		// returned as they are.
		if (field != null && !field.equals("")) {
			return field.replace("\\=", "=");
		}
		return field;
	}

	private static class CustomUrlValidator extends UrlValidator {

		private static final String AUTHORITY_CHARS_REGEX = "\\p{Alnum}\\-\\.";
		/**
		 * The authority splits into host characters, an optional ":digits" port and whatever
		 * remains. The three group constants below index these parts.
		 */
		private static final String AUTHORITY_REGEX = "^([" + AUTHORITY_CHARS_REGEX + "]*)(:\\d*)?(.*)?";
		private static final Pattern AUTHORITY_PATTERN = Pattern.compile(AUTHORITY_REGEX);
		private static final int PARSE_AUTHORITY_HOST_IP = 1;
		private static final int PARSE_AUTHORITY_PORT = 2;
		private static final int PARSE_AUTHORITY_EXTRA = 3;
		/**
		 * The port needs 1 to 5 digits, so ":" alone or ":123456" fails.
		 */
		private static final String PORT_REGEX = "^:(\\d{1,5})$";
		private static final Pattern PORT_PATTERN = Pattern.compile(PORT_REGEX);
		private static final CustomDomainValidator domainValidator = new CustomDomainValidator();

		public CustomUrlValidator(String[] schemes, long options) {
			super(toLowerCase(schemes), options);
		}

		/**
		 * The scheme is lower-cased before comparison, so "HTTP" matches the configured "http".
		 */
		@Override
		protected boolean isValidScheme(String scheme) {
			if (scheme == null) {
				return false;
			} else {
				return super.isValidScheme(scheme.toLowerCase());
			}
		}

		@Override
		protected boolean isValidAuthority(String authority) {
			if (authority == null) {
				return false;
			} else {
				// Check the authority for a valid ip or domain
				Matcher authorityMatcher = AUTHORITY_PATTERN.matcher(authority);

				if (!authorityMatcher.matches()) {
					return false;
				} else {
					String hostIP = authorityMatcher.group(PARSE_AUTHORITY_HOST_IP);
					// check if authority is IP address or a host
					InetAddressValidator ipAddressValidator = InetAddressValidator.getInstance();
					boolean ipV4Address = ipAddressValidator.isValid(hostIP);

					if (ipV4Address) {
						// isSiteLocalAddress is true for the 10, 172.16 to 172.31 and 192.168
						// ranges, so such hosts fail.
						if (InetAddresses.forString(hostIP).isSiteLocalAddress())
							return false;

					} else {
						// Domain name
						if (!domainValidator.isValid(hostIP)) {
							return false;
						}
					}

					// Validate the port number
					String port = authorityMatcher.group(PARSE_AUTHORITY_PORT);
					if (port != null) {
						Matcher portMatcher = PORT_PATTERN.matcher(port);
						if (!portMatcher.matches()) {
							return false;
						}
					}

					// Anything after the port is invalid.
					String extra = authorityMatcher
							.group(PARSE_AUTHORITY_EXTRA);
					// Leftover text that is not blank fails the authority. For "user@host", the
					// host group is "user" and the extra part "@host" causes rejection.
					if (extra != null && extra.trim().length() > 0) {
						return false;
					}
				}
			}

			return true;
		}

		private static String[] toLowerCase(String[] array) {
			String[] lowercaseArray = new String[array.length];
			for (int index = 0; index < array.length; index++) {
				lowercaseArray[index] = array[index].toLowerCase();
			}
			return lowercaseArray;
		}

	}

	private static class CustomDomainValidator {

		private static final String DOMAIN_LABEL_REGEX = "\\p{Alnum}(?>[\\p{Alnum}-_]*\\p{Alnum})*";
		private static final String TOP_LABEL_REGEX = "\\p{Alpha}{2,}";
		/**
		 * A name needs at least one label followed by a dot, then a top label of two or more
		 * letters. So "localhost" and "a.b1" fail.
		 */
		private static final String DOMAIN_NAME_REGEX = "^(?:" + DOMAIN_LABEL_REGEX + "\\.)+(" + TOP_LABEL_REGEX
				+ ")$";
		private static final Pattern domainRegex = Pattern.compile(DOMAIN_NAME_REGEX);

		public CustomDomainValidator() {
		}

		public boolean isValid(String domain) {
			Matcher groupsMatcher = domainRegex.matcher(domain);

			if (!groupsMatcher.matches()) {
				return false;
			} else {
				// The pattern has one capturing group, so group(groupCount) is the top label.
				int groupCount = groupsMatcher.groupCount();

				if (groupCount == 0) {
					return false;
				}

				String topLabel = groupsMatcher.group(groupCount);
				return isValidTld(topLabel);
			}
		}

		private boolean isValidTld(String tld) {
			// Top labels of 2 to 7 letters pass. For example, "network" passes and "solutions"
			// fails.
			return (tld.length() < 8);
		}
	}

}
