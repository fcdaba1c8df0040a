/*
 * Enriches a record map with geographic fields for the IP address held under its "ip" key, using a
 * GeoIP2 city database loaded from the classpath when the service is constructed.
 * queryGeographyInformation first classifies the address through isPrivateIP, which throws
 * InvalidIPException for text that is neither an IPv4 nor an IPv6 literal. Private addresses get
 * only a fixed country value, while public ones go through an LRU cache to getCity and
 * parseResult. Lookup results, failures included, are cached per address, and the keys found are
 * merged into the caller's map, which is also returned.
 */
package com.pelsavio.pixiebob.dataimport.logProcessor.util;

import com.maxmind.geoip2.DatabaseReader;
import com.maxmind.geoip2.exception.AddressNotFoundException;
import com.maxmind.geoip2.exception.GeoIp2Exception;
import com.maxmind.geoip2.model.CityResponse;
import com.maxmind.geoip2.record.AbstractNamedRecord;
import com.maxmind.geoip2.record.Location;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;

import org.apache.commons.collections.map.LRUMap;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import sun.net.util.IPAddressUtil;

public class GeoTaggingService {
	private static final String CONFIG_PATH = "GeoLite2-City.mmdb";
	public static final String SUCCESS = "SUCCESS";
	public static final String TIMEOUT = "TIMEOUT";
	public static final String ERROR = "ERROR";
	public static final String UNKNOWN = "Unknown";
	private Map cache = Collections.synchronizedMap(new LRUMap(4096));
	private Logger logger = LogManager.getLogger(GeoTaggingService.class);


	/**
	 * Set by init, which the constructor calls, so every constructed service has a reader.
	 */
	private DatabaseReader reader = null;

	public GeoTaggingService() throws IOException{
		init();
	}

	public void init() throws IOException {
		ClassLoader cl = GeoTaggingService.class.getClassLoader();
		// The database must be on the classpath and readable as a plain file, because its URL is
		// opened as a File.
		URL url = cl.getResource(CONFIG_PATH);
		File dataBase = new File(URI.create(url.toString()));
		// Opening the database reads the file, and an IOException here propagates out of the
		// constructor.
		reader = new  DatabaseReader.Builder(dataBase).build();
	}

	/*
	 * Query the geography information based on the input ip.
	 *
	 * @return The input parameter, and also the function will invoke put method of the input parameter with the geography information.
	 */
	public Map<String, Object> queryGeographyInformation(Map<String, Object> map) {
		// The "ip" value must be a String; a missing key leaves the map untouched.
		String ipVal = (String)map.get("ip");
		if (ipVal != null){
			try {
				Map<String, String> geographyInfo = null;
				try {
					if (!isPrivateIP(ipVal)) {
						Object value = cache.get(ipVal);
						if (value == null){
							geographyInfo = getCity(ipVal.trim());
							// Failed lookups are stored as the NULL marker because a stored null
							// could not be told apart from a missing entry. An address that failed
							// once is therefore not queried again until it is evicted.
							cache.put(ipVal, geographyInfo == null ? ObjectUtils.NULL : geographyInfo);
						} else if (!ObjectUtils.Null.class.isInstance(value)) {
							geographyInfo = (Map<String, String>) value;
						}
					}else {
						// Private addresses bypass both the database and the cache.
						geographyInfo = new HashMap<String, String>();
						geographyInfo.put("country", "private network");
					}
				} catch (InvalidIPException e) {
					logger.error("The given value is not a valid IP. IP: {}", ipVal);
				}
				if (geographyInfo != null){
					map.putAll(geographyInfo);
				}
			} catch (UnsupportedEncodingException ex) {
				logger.error("Failed to parse GEO result: {}", ex);
			}
		}
		return map;
	}

	/**
	 * Detects whether the address is V4 or V6, then calls the matching check.
	 * @throws InvalidIPException
	 */
	private boolean isPrivateIP(String ip) throws InvalidIPException {

		boolean result = false;
		ip = ip.trim();
		// IPv4 parsing is tried first; text such as "::1" fails it and falls through to the IPv6
		// parser.
		byte[] ipv4Bytes = IPAddressUtil.textToNumericFormatV4(ip);

		if (ipv4Bytes != null){
			// Possibly IP V4
			result = isV4PrivateIP(ipv4Bytes);

		} else {

			byte[] ipv6Bytes = IPAddressUtil.textToNumericFormatV6(ip);
			if (ipv6Bytes != null){
				result = isV6PrivateIP(ipv6Bytes);
			}  else {
				throw new InvalidIPException(ip);
			}
		}
		return result;
	}

	/**
	 * Site-local addresses are considered private.
	 * @param ip
	 * @throws InvalidIPException
	 */
	private boolean isV4PrivateIP(byte[] ip) throws InvalidIPException {
		try{
			InetAddress v4InetAddress = InetAddress.getByAddress(ip);
			return v4InetAddress.isSiteLocalAddress();
		} catch (Exception ex) {
			String ipValue = null;
			if (ip!= null){
				StringBuilder sb = new StringBuilder();
				for (byte current : ip){
					if (sb.length() > 0){
						sb.append(".");
					}
					// Java bytes are signed, so 256 is added to negative values to print each
					// octet as 0 to 255; byte -64 prints as 192.
					sb.append(String.valueOf(current < 0 ? (current + 256) : current));
				}
				ipValue = sb.toString();
			}
			throw new InvalidIPException(ipValue);
		}
	}

	/**
	 * We only consider "Unique local address" as internal address.
	 * Unique local address has a prefix of fc00::/7: fc00:: - fdff::
	 *
	 * @param ip
	 */
	private boolean isV6PrivateIP(byte[] ip){

		boolean result = false;
		if (ip.length > 1){
			// Only the first byte is checked, so fd12::1 is private while link-local fe80::1 is
			// not and goes to the database.
			if (ip[0] == (byte)0xfc || ip[0] == (byte)0xfd){
				result = true;
			}
		}
		return result;
	}

	private String buildLocation(String country, String region, String city){
		// Joins in city, region, country order, and StringUtils.join writes nulls as empty text,
		// so a country of France alone gives ",,France".
		return StringUtils.join(Arrays.asList(city, region, country), ",");
	}
	/**
	 * Status stays UNKNOWN unless the lookup succeeds or fails.
	 * @param ip
	 * @throws UnsupportedEncodingException
	 */
	private Map<String, String> getCity(String ip) throws UnsupportedEncodingException {
		String status = UNKNOWN;
		CityResponse response = null;
		try {
			// The ip is an already validated literal, so getByName parses it without a name
			// lookup.
			response = this.reader.city(InetAddress.getByName(ip));
			logger.debug("Response from GEO reader: {}", response);
			if (response != null){
				status = SUCCESS;
			}
		} catch (UnknownHostException e) {
			logger.error("Unknown host: {}", ip);
			status = ERROR;
		} catch (IOException e) {
			logger.error("IOException: {}", e);
			status = ERROR;
		} catch (AddressNotFoundException e){
			status = ERROR;
		} catch (GeoIp2Exception e) {
			logger.error("Geo IP exception: {}, with value: {}", e, ip);
			status = ERROR;
		}

		// Any status other than SUCCESS makes parseResult return null, which the caller caches as
		// a failed lookup.
		return parseResult(response, status);
	}

	private String getName(AbstractNamedRecord record){
		return record == null ? null : record.getName();
	}
	
	private Map<String, String> parseResult(CityResponse response, String status)
			throws UnsupportedEncodingException {
		Map<String, String> result = null;
		if (status.equals(SUCCESS)) {
			result = new HashMap<String, String>();

			logger.debug("Parse result: {}", response);

			//国家
			String countryName = getName(response.getCountry());
			if (StringUtils.isNotBlank(countryName)) {
				// The two-letter code becomes a lowercase three-letter code through Locale, so US
				// gives usa. XK has no three-letter code in Locale and is special-cased to xkx;
				// other codes Locale cannot map are stored as a null country.
				String countryCode = response.getCountry().getIsoCode();
				Locale loc = new Locale("en", countryCode);
				String code = null;
				try{
					code = loc.getISO3Country();
				}catch(MissingResourceException ex){
					if("XK".equalsIgnoreCase(countryCode)){
						code = "XKX";
					}
				}
				result.put("country", code != null ? code.toLowerCase() : code);
			}
			
			//省份
			String subdivisionName = getName(response.getMostSpecificSubdivision());
			// When the record lists more than one subdivision, only the most specific one is kept
			// as the region.
			if(StringUtils.isNotBlank(subdivisionName)){
				result.put("region", subdivisionName);
			}
			
			//城市
			String cityName = getName(response.getCity());
			if(StringUtils.isNotBlank(cityName)){
				result.put("city", cityName);
			}
			
			String location = buildLocation(countryName, subdivisionName, cityName);
			if(!location.isEmpty()){
				result.put("location", location);
			}

			Location locationRecord = response.getLocation();
			Double latitude = locationRecord.getLatitude();
			Double longitude = locationRecord.getLongitude();
			// Coordinates are stored as text such as "[48.85,2.35]"; unless both are present,
			// latlng is left out.
			if(latitude != null && longitude != null){
				result.put("latlng", String.format("[%s,%s]", latitude, longitude));
			}
			logger.debug("GEO final result: {}", result);
		}
		return result;
	}

	class InvalidIPException extends Exception {
		/**
		 * Checked exception whose message is the rejected address text.
		 */
		public InvalidIPException(String message){
			super(message);
		}
	}
}
