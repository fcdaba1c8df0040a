/*
 * Merges several JSON lookup records, each stored under a string key in one input map, into a
 * single flat result map, with one merge rule per PatherType constant. Each parse walks every
 * record, reads fields as strings and folds them: distinct values go into sets, numeric strings go
 * into a running maximum or minimum, and labels are ranked by preference. All writes to the result
 * happen after the loop. A set with one element is written as that element, a larger set as the
 * Set itself, and an empty one not at all. The two small enums give the ranks ASSET uses to pick
 * the most critical entry, and the shared static configuration is read only by WRS.
 */
package com.pelsavio.pixiebob.dataimport.logProcessor.util;

import com.pelsavio.pixiebob.dataimport.logProcessor.LogProcessorConf;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no instance state; all behaviour lives in the static nested enums, so callers pick a
 * PatherType constant and call its parse.
 */
public class EnginePatcher {
    private static final Logger logger = Logger.getLogger(EnginePatcher.class);
    /**
     * Fetched once when the class loads. WRS calls lookup("wrsCategoryName", code, "") and treats
     * an empty answer as an unknown category code.
     */
    private static LogProcessorConf logProcessorConf = LogProcessorConf.getInstance();
    /**
     * Ranks criticality as high 3 > medium 2 > low 1 > none 0. ASSET resolves input with valueOf
     * on the lower-cased text, so "High" maps to high, while any spelling outside these four
     * constants throws IllegalArgumentException.
     */
    enum CriticalLevel {
        high(3, "High"),
        medium(2, "Medium"),
        low(1, "Low"),
        none(0, "None");
        private int level;
        private String name;
        CriticalLevel(int level, String name) {
            this.level = level;
            this.name = name;
        }

        int getLevel() {
            return this.level;
        }

        /**
         * Returns the capitalised label, which ASSET writes into the result as assetCriticalLevel.
         */
        String getName() {
            return this.name;
        }
    }

    /**
     * Ranks device types as server 100 > mobile 50 > none 0. ASSET uses this only to break ties
     * between equal critical levels, and it writes the numeric level into the result, not the
     * name.
     */
    enum VisualizationDeviceType {
        server(100, "Server"),
        mobile(50, "Mobile"),
        none(0, "None");

        private int level;
        private String name;
        VisualizationDeviceType(int level, String name) {
            this.level = level;
            this.name = name;
        }

        int getLevel() {
            return this.level;
        }

        String getName() {
            return this.name;
        }
    }

    /**
     * Each constant implements the same contract: read every value of the input map and put merged
     * keys into the output map, overwriting any keys of the same name already there.
     */
    public static enum PatherType {
        APTKB {
            @Override
            public void parse(Map<String, JSONObject> objects, Map<String, Object> result) {
                // Prefers "yes" (any case) over other answers. Otherwise the first non-empty value
                // met is kept, so "no", "yes", "no" yields "yes". Which value counts as first
                // depends on the input map's iteration order.
                String aptKb = null;
                String eventCat = null;
                for (JSONObject object : objects.values()) {
                    String aptKbValue = object.isNull("aptKb") ? null : object.getString("aptKb");
                    if(aptKbValue != null && !aptKbValue.isEmpty()) {
                        if(aptKb == null || aptKbValue.equalsIgnoreCase("yes")) {
                            aptKb = aptKbValue;
                        }
                        String eventCatValue = object.isNull("eventCat") ? null : object.getString("eventCat");
                        // eventCat is only read from records that carry a non-empty aptKb. A later
                        // "Targeted Attack" (any case) replaces whatever was held, and otherwise
                        // the first value stays.
                        if(eventCatValue != null && !eventCatValue.isEmpty() && (eventCat == null || eventCatValue.equalsIgnoreCase("Targeted Attack"))) {
                            eventCat = eventCatValue;
                        }
                    }
                }
                if(aptKb != null && !aptKb.isEmpty()) {
                    result.put("aptKb", aptKb);
                }
                if(eventCat != null && !eventCat.isEmpty()) {
                    result.put("eventCat", eventCat);
                }
            }
        },
        ASSET {
            @Override
            public void parse(Map<String, JSONObject> objects, Map<String, Object> result) {
                // Running maxima start at the lowest rank, none. Because of this, records without
                // usable level data still produce "None" and 0 in the result.
                CriticalLevel maxLevel = CriticalLevel.none;
                Set assetTypes = new HashSet();
                VisualizationDeviceType maxDeviceType = VisualizationDeviceType.none;

                for (JSONObject object : objects.values()) {
                    String assetTypeJson = object.isNull("assetType") ? null : object.getString("assetType");
                    if(assetTypeJson != null && !assetTypeJson.isEmpty()) {
                        // assetType holds JSON array text, and each non-empty element joins the
                        // set. Text that is not a JSON array makes the constructor throw
                        // JSONException, which ends parse before anything is written.
                        JSONArray array = new JSONArray(assetTypeJson);
                        for(int i = 0; i < array.length(); i++) {
                            String assetType = array.getString(i);
                            if(assetType != null && !assetType.isEmpty()) {
                                assetTypes.add(assetType);
                            }
                        }
                    }
                    String criticalLevelJson = object.isNull("assetCriticalLevel") ? null : object.getString("assetCriticalLevel");
                    if(criticalLevelJson != null && !criticalLevelJson.isEmpty()) {
                        JSONArray levelArray = new JSONArray(criticalLevelJson);
                        String deviceTypeJson = object.isNull("visualizationDeviceType") ? null : object.getString("visualizationDeviceType");
                        if(deviceTypeJson != null && !deviceTypeJson.isEmpty()) {
                            JSONArray deviceTypeArray = new JSONArray(deviceTypeJson);
                            // Critical levels and device types are paired by index, so the two
                            // arrays must have equal length. When the lengths differ, both arrays
                            // of that record are ignored.
                            if(levelArray.length() == deviceTypeArray.length()) {
                                for(int i = 0; i < levelArray.length(); i++) {
                                    // A level string outside high/medium/low/none, in any case,
                                    // throws IllegalArgumentException here.
                                    CriticalLevel level = CriticalLevel.valueOf(levelArray.getString(i).toLowerCase());
                                    VisualizationDeviceType deviceType = VisualizationDeviceType.none;
                                    // toLowerCase does not return null, so this test only
                                    // separates the empty string. An empty device type stays none
                                    // and does not go through valueOf.
                                    if(deviceTypeArray.getString(i).toLowerCase() != null && !deviceTypeArray.getString(i).toLowerCase().isEmpty()) {
                                        deviceType = VisualizationDeviceType.valueOf(deviceTypeArray.getString(i).toLowerCase());
                                    }
                                    // A higher level always takes its paired device type, even a
                                    // lower one. For example, levels ["Low","High"] with types
                                    // ["server","mobile"] end as high with mobile.
                                    if(level.getLevel() > maxLevel.getLevel()) {
                                        maxLevel = level;
                                        maxDeviceType = deviceType;
                                    } else if(level.getLevel() == maxLevel.getLevel()) {
                                        if(deviceType.getLevel() >= maxDeviceType.getLevel()) {
                                            maxDeviceType = deviceType;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Uses the same collapse as the other constants: one distinct asset type is
                // written as a plain string, and two or more as the Set.
                if(!assetTypes.isEmpty()) {
                    if(assetTypes.size() == 1) {
                        result.put("assetType", assetTypes.toArray()[0]);
                    } else {
                        result.put("assetType", assetTypes);
                    }
                }
                // With no valid pairs, maxLevel is still none, so "None" is written.
                if(maxLevel != null) {
                    result.put("assetCriticalLevel", maxLevel.getName());
                }
                if(maxDeviceType != null) {
                    // Writes the int rank (100, 50 or 0) rather than the device type name.
                    result.put("visualizationDeviceType", maxDeviceType.getLevel());
                }
            }
        },
        CENSUS {
            @Override
            public void parse(Map<String, JSONObject> objects, Map<String, Object> result) {
                // -1 marks that no numeric prevalence was seen, since any parsed value is at least
                // 0.
                long maxPrevalence = -1;
                Set firstSeenSet = new HashSet();
                Set lastSeenSet = new HashSet();
                Set fileNameSet = new HashSet();
                Set origFileNameSet = new HashSet();
                Set companySet = new HashSet();
                Set signerSet = new HashSet();

                for (JSONObject object : objects.values()) {
                    String prevalence = object.isNull("prevalence") ? null : object.getString("prevalence");
                    // StringUtils.isNumeric accepts digits only, so "-5", "1.5" and " 7" are
                    // skipped. A digit string beyond the long range makes parseLong throw
                    // NumberFormatException, which ends parse.
                    if(prevalence != null && !prevalence.isEmpty() && StringUtils.isNumeric(prevalence)) {
                        long value = Long.parseLong(prevalence);
                        if(value > maxPrevalence) {
                            maxPrevalence = value;
                        }
                    }
                    // Seen times, file names, company and signer are gathered as raw strings.
                    // Equal strings merge, but no date parsing or comparison happens here.
                    String firstSeen = object.isNull("firstseen") ? null : object.getString("firstseen");
                    if(firstSeen != null && !firstSeen.isEmpty()) {
                        firstSeenSet.add(firstSeen);
                    }
                    String lastSeen = object.isNull("lastseen") ? null : object.getString("lastseen");
                    if(lastSeen != null && !lastSeen.isEmpty()) {
                        lastSeenSet.add(lastSeen);
                    }
                    String filename = object.isNull("filename") ? null : object.getString("filename");
                    if(filename != null && !filename.isEmpty()) {
                        fileNameSet.add(filename);
                    }
                    String origfilename = object.isNull("origfilename") ? null : object.getString("origfilename");
                    if(origfilename != null && !origfilename.isEmpty()) {
                        origFileNameSet.add(origfilename);
                    }
                    String company = object.isNull("company") ? null : object.getString("company");
                    if(company != null && !company.isEmpty()) {
                        companySet.add(company);
                    }
                    String signer = object.isNull("signer") ? null : object.getString("signer");
                    if(signer != null && !signer.isEmpty()) {
                        signerSet.add(signer);
                    }
                }
                // Written as a Long. Two records with prevalence "12" and "40" give 40.
                if(maxPrevalence > -1) {
                    result.put("prevalence", maxPrevalence);
                }
                // An empty set writes nothing, one value is written as a bare string, and several
                // are written as the HashSet, whose iteration order is not fixed.
                if(!firstSeenSet.isEmpty()) {
                    if(firstSeenSet.size() == 1) {
                        result.put("firstseen", firstSeenSet.toArray()[0]);
                    } else {
                        result.put("firstseen", firstSeenSet);
                    }
                }
                if(!lastSeenSet.isEmpty()) {
                    if(lastSeenSet.size() == 1) {
                        result.put("lastseen", lastSeenSet.toArray()[0]);
                    } else {
                        result.put("lastseen", lastSeenSet);
                    }
                }
                if(!fileNameSet.isEmpty()) {
                    if(fileNameSet.size() == 1) {
                        result.put("filename", fileNameSet.toArray()[0]);
                    } else {
                        result.put("filename", fileNameSet);
                    }
                }
                if(!origFileNameSet.isEmpty()) {
                    if(origFileNameSet.size() == 1) {
                        result.put("origfilename", origFileNameSet.toArray()[0]);
                    } else {
                        result.put("origfilename", origFileNameSet);
                    }
                }
                if(!companySet.isEmpty()) {
                    if(companySet.size() == 1) {
                        result.put("company", companySet.toArray()[0]);
                    } else {
                        result.put("company", companySet);
                    }
                }
                if(!signerSet.isEmpty()) {
                    if(signerSet.size() == 1) {
                        result.put("signer", signerSet.toArray()[0]);
                    } else {
                        result.put("signer", signerSet);
                    }
                }
            }
        },
        CNC {
            @Override
            public void parse(Map<String, JSONObject> objects, Map<String, Object> result) {
                // The pattern requires a T-separated timestamp with a colon-form zone offset such
                // as +01:00. It is used only to validate first_seen and last_seen, and the
                // original string is kept.
                DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZZ");
                Set statusSet = new HashSet();
                Set groupSet = new HashSet();
                Set firstSeenSet = new HashSet();
                Set lastSeenSet = new HashSet();
                Set protocolSet = new HashSet();
                Set locationSet = new HashSet();
                Set malwareSet = new HashSet();
                Set categorySet = new HashSet();
                String eventCat = null;

                for (JSONObject object : objects.values()) {
                    String status = object.isNull("status") ? null : object.getString("status");
                    if(status != null && !status.isEmpty()) {
                        statusSet.add(status);
                    }
                    String group = object.isNull("group") ? null : object.getString("group");
                    if(group != null && !group.isEmpty()) {
                        // group, protocol, malware and categories may hold several values joined
                        // by ";", so "a;b" adds two entries. Trailing empty pieces are dropped by
                        // split, but "a;;b" also adds an empty string.
                        groupSet.addAll(Arrays.asList(group.split(";")));
                    }
                    String firstSeen = object.isNull("first_seen") ? null : object.getString("first_seen");
                    if(firstSeen != null && !firstSeen.isEmpty()) {
                        try {
                            // parseDateTime throws IllegalArgumentException on text that does not
                            // match the pattern. That value is logged and left out, and the
                            // record's other fields are still processed.
                            formatter.parseDateTime(firstSeen);
                            firstSeenSet.add(firstSeen);
                        } catch(IllegalArgumentException ex) {
                            logger.warn("can't convert cncDb firstSeen : " + firstSeen);
                        }
                    }
                    String lastSeen = object.isNull("last_seen") ? null : object.getString("last_seen");
                    if(lastSeen != null && !lastSeen.isEmpty()) {
                        try {
                            formatter.parseDateTime(lastSeen);
                            lastSeenSet.add(lastSeen);
                        } catch(IllegalArgumentException ex) {
                            logger.warn("can't convert cncDb lastSeen : " + lastSeen);
                        }
                    }
                    String protocol = object.isNull("protocol") ? null : object.getString("protocol");
                    if(protocol != null && !protocol.isEmpty()) {
                        protocolSet.addAll(Arrays.asList(protocol.split(";")));
                    }
                    String location = object.isNull("location") ? null : object.getString("location");
                    if(location != null && !location.isEmpty()) {
                        locationSet.add(location);
                    }
                    String malware = object.isNull("malware") ? null : object.getString("malware");
                    if(malware != null && !malware.isEmpty()) {
                        malwareSet.addAll(Arrays.asList(malware.split(";")));
                    }
                    String categories = object.isNull("categories") ? null : object.getString("categories");
                    if(categories != null && !categories.isEmpty()) {
                        categorySet.addAll(Arrays.asList(categories.split(";")));
                    }
                    String eventCatValue = object.isNull("eventCat") ? null : object.getString("eventCat");
                    // Unlike APTKB, an empty eventCat is accepted here when nothing is held yet.
                    // After that, only a "Targeted Attack" value (any case) replaces it. The
                    // empty-check at output keeps an empty value out of the result.
                    if(eventCatValue != null && (eventCat == null || eventCatValue.equalsIgnoreCase("Targeted Attack"))) {
                        eventCat = eventCatValue;
                    }
                }
                // Each set below collapses to a single string or stays a Set, and an empty set
                // writes nothing.
                if(!statusSet.isEmpty()) {
                    if(statusSet.size() == 1) {
                        result.put("status", statusSet.toArray()[0]);
                    } else {
                        result.put("status", statusSet);
                    }
                }
                if(!groupSet.isEmpty()) {
                    if(groupSet.size() == 1) {
                        result.put("group", groupSet.toArray()[0]);
                    } else {
                        result.put("group", groupSet);
                    }
                }

                if(!firstSeenSet.isEmpty()) {
                    if(firstSeenSet.size() == 1) {
                        result.put("first_seen", firstSeenSet.toArray()[0]);
                    } else {
                        result.put("first_seen", firstSeenSet);
                    }
                }
                if(!lastSeenSet.isEmpty()) {
                    if(lastSeenSet.size() == 1) {
                        result.put("last_seen", lastSeenSet.toArray()[0]);
                    } else {
                        result.put("last_seen", lastSeenSet);
                    }
                }
                if(!protocolSet.isEmpty()) {
                    if(protocolSet.size() == 1) {
                        result.put("protocol", protocolSet.toArray()[0]);
                    } else {
                        result.put("protocol", protocolSet);
                    }
                }
                if(!locationSet.isEmpty()) {
                    if(locationSet.size() == 1) {
                        result.put("location", locationSet.toArray()[0]);
                    } else {
                        result.put("location", locationSet);
                    }
                }
                if(!malwareSet.isEmpty()) {
                    if(malwareSet.size() == 1) {
                        result.put("malware", malwareSet.toArray()[0]);
                    } else {
                        result.put("malware", malwareSet);
                    }
                }
                if(!categorySet.isEmpty()) {
                    if(categorySet.size() == 1) {
                        result.put("categories", categorySet.toArray()[0]);
                    } else {
                        result.put("categories", categorySet);
                    }
                }
                if(eventCat != null && !eventCat.isEmpty()) {
                    result.put("eventCat", eventCat);
                }
            }
        },
        DIG {
            @Override
            public void parse(Map<String, JSONObject> objects, Map<String, Object> result) {
                Set digNames = new HashSet();

                for (JSONObject object : objects.values()) {
                    // A missing or null answers field is treated as an empty array, so that record
                    // adds nothing.
                    String answers = object.isNull("answers") ? "[]" : object.getString("answers");
                    JSONArray answerArray = new JSONArray(answers);

                    for(int i = 0; i < answerArray.length(); i++) {
                        JSONObject answer = answerArray.getJSONObject(i);
                        // Each answer must have a type string, or getString throws JSONException.
                        // Only PTR answers contribute a name.
                        if(answer.getString("type").equals("PTR")) {
                            String rdata = answer.getString("rdata");
                            if(rdata != null) {
                                // Drops one trailing dot from the reverse-DNS name, so
                                // "host.example." and "host.example" merge into one entry.
                                if(rdata.charAt(rdata.length() - 1) == '.') {
                                    rdata = rdata.substring(0, rdata.length() - 1);
                                }
                                digNames.add(rdata);
                            }
                        }
                    }
                }
                // Unlike the other fields in this class, dig is always written, as "Unknown" when
                // no PTR name was found.
                if(digNames.isEmpty()) {
                    result.put("dig", "Unknown");
                } else {
                    if(digNames.size() == 1) {
                        result.put("dig", digNames.toArray()[0]);
                    } else {
                        result.put("dig", digNames);
                    }
                }
            }
        },
        GEMINI_URL {
            @Override
            public void parse(Map<String, JSONObject> objects, Map<String, Object> result) {
                // -1 marks that no numeric score was seen. Scores are compared as ints, so a digit
                // string beyond int range throws NumberFormatException.
                int fullScoreMax = -1;
                Set fullInfos = new HashSet();
                int pathScoreMax = -1;
                Set pathInfos = new HashSet();

                for (JSONObject object : objects.values()) {
                    String fullScore = object.isNull("fullScore") ? null : object.getString("fullScore");
                    if(fullScore != null && !fullScore.isEmpty() && StringUtils.isNumeric(fullScore)) {
                        int score = Integer.parseInt(fullScore);
                        if(score > fullScoreMax) {
                            fullScoreMax = score;
                        }
                        // Info text is gathered from every record with a numeric fullScore, not
                        // only from the record holding the highest score.
                        String fullInfo = object.isNull("fullInfo") ? null : object.getString("fullInfo");
                        if(fullInfo != null && !fullInfo.isEmpty()) {
                            fullInfos.add(fullInfo);
                        }
                    }

                    String pathScore = object.isNull("pathScore") ? null : object.getString("pathScore");
                    if(pathScore != null && !pathScore.isEmpty() && StringUtils.isNumeric(pathScore)) {
                        int score = Integer.parseInt(pathScore);
                        if(score > pathScoreMax) {
                            pathScoreMax = score;
                        }
                        String pathInfo = object.isNull("pathInfo") ? null : object.getString("pathInfo");
                        if(pathInfo != null && !pathInfo.isEmpty()) {
                            pathInfos.add(pathInfo);
                        }
                    }
                }
                // The maximum is written back as a String. For example, fullScore "30" and "75"
                // give "75".
                if(fullScoreMax > -1) {
                    result.put("fullScore", String.valueOf(fullScoreMax));
                }
                if(!fullInfos.isEmpty()) {
                    if(fullInfos.size() == 1) {
                        result.put("fullInfo", fullInfos.toArray()[0]);
                    } else {
                        result.put("fullInfo", fullInfos);
                    }
                }
                if(pathScoreMax > -1) {
                    result.put("pathScore", String.valueOf(pathScoreMax));
                }
                if(!pathInfos.isEmpty()) {
                    if(pathInfos.size() == 1) {
                        result.put("pathInfo", pathInfos.toArray()[0]);
                    } else {
                        result.put("pathInfo", pathInfos);
                    }
                }
            }
        },
        GEMINI_DOMAIN {
            @Override
            public void parse(Map<String, JSONObject> objects, Map<String, Object> result) {
                // Works the same way as the full-score half of GEMINI_URL: take the highest
                // numeric fullScore, and gather fullInfo from each record that has one.
                int fullScoreMax = -1;
                Set fullInfos = new HashSet();

                for (JSONObject object : objects.values()) {
                    String fullScore = object.isNull("fullScore") ? null : object.getString("fullScore");
                    if(fullScore != null && !fullScore.isEmpty() && StringUtils.isNumeric(fullScore)) {
                        int score = Integer.parseInt(fullScore);
                        if(score > fullScoreMax) {
                            fullScoreMax = score;
                        }
                        String fullInfo = object.isNull("fullInfo") ? null : object.getString("fullInfo");
                        if(fullInfo != null && !fullInfo.isEmpty()) {
                            fullInfos.add(fullInfo);
                        }
                    }
                }
                if(fullScoreMax > -1) {
                    result.put("fullScore", String.valueOf(fullScoreMax));
                }
                if(!fullInfos.isEmpty()) {
                    if(fullInfos.size() == 1) {
                        result.put("fullInfo", fullInfos.toArray()[0]);
                    } else {
                        result.put("fullInfo", fullInfos);
                    }
                }
            }
        },
        GEO {
            @Override
            public void parse(Map<String, JSONObject> objects, Map<String, Object> result) {
                Set regions = new HashSet();
                Set locations = new HashSet();
                Set latlngs = new HashSet();
                Set countries = new HashSet();
                Set cities = new HashSet();
                List geoList = new ArrayList();

                for (Map.Entry<String, JSONObject> entry : objects.entrySet()) {
                    JSONObject info = entry.getValue();

                    // Builds one JSON object per record, with the map key written as "ip". This
                    // keeps each key tied to its own decoded fields, alongside the merged
                    // per-field sets.
                    JSONObject geo = new JSONObject();
                    geo.put("ip", entry.getKey());

                    String region = info.isNull("region") ? null : info.getString("region");
                    if(region != null && !region.isEmpty()) {
                        try {
                            // Region, location, country and city are URL-decoded as UTF-8, so
                            // "%20" and "+" become spaces. UTF-8 is a charset every Java runtime
                            // supports, so the catch does not trigger, but a malformed "%" escape
                            // throws an uncaught IllegalArgumentException.
                            String decodedRegion = URLDecoder.decode(region, "UTF-8");
                            regions.add(decodedRegion);
                            geo.put("region", decodedRegion);
                        } catch (UnsupportedEncodingException e) {
                            logger.error("Failed to decode region", e);
                        }
                    }

                    String location = info.isNull("location") ? null : info.getString("location");
                    if(location != null && !location.isEmpty()) {
                        try {
                            String decodedLocation = URLDecoder.decode(location, "UTF-8");
                            locations.add(decodedLocation);
                            geo.put("location", decodedLocation);
                        } catch (UnsupportedEncodingException e) {
                            logger.error("Failed to decode location", e);
                        }

                    }

                    // latlng is stored exactly as received, without decoding.
                    String latlng = info.isNull("latlng") ? null : info.getString("latlng");
                    if(latlng != null && !latlng.isEmpty()) {
                        latlngs.add(latlng);
                        geo.put("latlng", latlng);
                    }


                    String country = info.isNull("country") ? null : info.getString("country");
                    if(country != null && !country.isEmpty()) {
                        try {
                            String decodedCountry = URLDecoder.decode(country, "UTF-8");
                            countries.add(decodedCountry);
                            geo.put("country", decodedCountry);
                        } catch (UnsupportedEncodingException e) {
                            logger.error("Failed to decode country", e);
                        }

                    }

                    String city = info.isNull("city") ? null : info.getString("city");
                    if(city != null && !city.isEmpty()) {
                        try {
                            String decodedCity = URLDecoder.decode(city, "UTF-8");
                            cities.add(decodedCity);
                            geo.put("city", decodedCity);
                        } catch (UnsupportedEncodingException e) {
                            logger.error("Failed to decode city", e);
                        }

                    }

                    // Each record adds one JSON string, even if it holds only the ip. A non-empty
                    // input therefore always yields a geo entry.
                    geoList.add(geo.toString());
                }

                if(!regions.isEmpty()) {
                    if(regions.size() == 1) {
                        result.put("region", regions.toArray()[0]);
                    } else {
                        result.put("region", regions);
                    }
                }
                if(!locations.isEmpty()) {
                    if(locations.size() == 1) {
                        result.put("location", locations.toArray()[0]);
                    } else {
                        result.put("location", locations);
                    }
                }
                if(!latlngs.isEmpty()) {
                    if(latlngs.size() == 1) {
                        result.put("latlng", latlngs.toArray()[0]);
                    } else {
                        result.put("latlng", latlngs);
                    }
                }
                if(!countries.isEmpty()) {
                    if(countries.size() == 1) {
                        result.put("country", countries.toArray()[0]);
                    } else {
                        result.put("country", countries);
                    }
                }
                if(!cities.isEmpty()) {
                    if(cities.size() == 1) {
                        result.put("city", cities.toArray()[0]);
                    } else {
                        result.put("city", cities);
                    }
                }
                // geoList is a List, so duplicates are kept in iteration order. One entry is
                // written as a single JSON string, and more are written as the List.
                if(!geoList.isEmpty()) {
                    if(geoList.size() == 1) {
                        result.put("geo", geoList.toArray()[0]);
                    } else {
                        result.put("geo", geoList);
                    }
                }
            }
        },
        GRID {
            @Override
            public void parse(Map<String, JSONObject> objects, Map<String, Object> result) {
                String rating = null;
                for (JSONObject object : objects.values()) {
                    String ratingValue = object.isNull("rating") ? null : object.getString("rating");
                    // A value replaces the held rating when nothing is held, when the new value is
                    // "bad", or when the held one is "good" (both ignoring case). So "bad" sticks
                    // once seen, and "good" gives way to any later value. For example, "good",
                    // "neutral" gives "neutral", and "bad", "good" gives "bad".
                    if(ratingValue != null && !ratingValue.isEmpty() && (rating == null || ratingValue.equalsIgnoreCase("bad") || rating.equalsIgnoreCase("good"))) {
                        rating = ratingValue;
                    }
                }
                if(rating != null && !rating.isEmpty()) {
                    result.put("rating", rating);
                }
            }
        },
        VT {
            @Override
            public void parse(Map<String, JSONObject> objects, Map<String, Object> result) {
                Set detections = new HashSet();

                for (JSONObject object : objects.values()) {
                    String detectionCount = object.isNull("detectioncount") ? null : object.getString("detectioncount");
                    // Only records whose detectioncount is a positive digit string are read. A
                    // count of "0" or a non-numeric count skips the record's names entirely.
                    if(detectionCount != null && !detectionCount.isEmpty() && StringUtils.isNumeric(detectionCount) && (Integer.parseInt(detectionCount) > 0)) {
                        String detectionName = object.isNull("detectionname") ? null : object.getString("detectionname");
                        if(detectionName != null && !detectionName.isEmpty()) {
                            // detectionname holds JSON object text that maps a code to a detection
                            // name. Text that is not a JSON object throws JSONException.
                            JSONObject detectionObject = new JSONObject(detectionName);
                            for(String code : detectionObject.keySet()) {
                                String value = detectionObject.isNull(code) ? null : detectionObject.getString(code);
                                if(value != null && !value.isEmpty()) {
                                    // Each entry becomes "name(code)", so {"E1":"Trojan.X"} adds
                                    // "Trojan.X(E1)". The same pair seen in two records merges
                                    // into one.
                                    detections.add(value + "(" + code + ")");
                                }
                            }
                        }
                    }
                }

                if(!detections.isEmpty()) {
                    // The count written is the number of distinct name(code) strings, not a sum of
                    // the input counts. Two records each reporting "5" with the same single entry
                    // give "1".
                    result.put("detectioncount", String.valueOf(detections.size()));
                    if(detections.size() == 1) {
                        result.put("detectionname", detections.toArray()[0]);
                    } else {
                        result.put("detectionname", detections);
                    }
                }
            }
        },
        WRS {
            @Override
            public void parse(Map<String, JSONObject> objects, Map<String, Object> result) {
                // MAX_VALUE marks that no numeric score was seen. The lowest score wins because
                // the worst reputation decides the rating.
                int minScore = Integer.MAX_VALUE;
                Set categories = new HashSet();

                for (JSONObject object : objects.values()) {
                    String score = object.isNull("score") ? null : object.getString("score");
                    // Categories are read only from records that have a numeric score. Each
                    // element must be an integer code, or getInt throws JSONException.
                    if (score != null && !score.isEmpty() && StringUtils.isNumeric(score)) {
                        int scoreValue = Integer.parseInt(score);
                        if (scoreValue < minScore) {
                            minScore = scoreValue;
                        }
                        String categoryJson = object.isNull("category") ? null : object.getString("category");
                        if (categoryJson != null && !categoryJson.isEmpty()) {
                            JSONArray categoryArray = new JSONArray(categoryJson);
                            for(int j = 0; j < categoryArray.length(); j++) {
                                // An unmapped code looks up as "" and is dropped.
                                String categoryName = logProcessorConf.lookup("wrsCategoryName", String.valueOf(categoryArray.getInt(j)), "");
                                if(!categoryName.isEmpty()) {
                                    categories.add(categoryName);
                                }
                            }

                        }
                    }

                }
                if (minScore < Integer.MAX_VALUE) {
                    String rating;
                    // Maps the minimum score to a rating: 71 is Untested, above 80 is Safe, below
                    // 51 is Dangerous, 51 to 65 is Highly Suspicious, and the rest of 66 to 80 is
                    // Suspicious. For example, scores 85 and 60 give minimum 60, which is Highly
                    // Suspicious.
                    if (minScore == 71 || minScore == -1) {
                        rating = "Untested";
                    } else if (minScore > 80) {
                        rating = "Safe";
                    } else if (minScore < 51) {
                        rating = "Dangerous";
                    } else if (minScore < 66) {
                        rating = "Highly Suspicious";
                    } else {
                        rating = "Suspicious";
                    }
                    result.put("rating", rating);
                }

                if (!categories.isEmpty()) {
                    // For an untested score, category is written as "Untested" in place of the
                    // looked-up names. This happens only when at least one name was found.
                    if (minScore == 71 || minScore == -1) {
                        result.put("category", "Untested");
                    } else if (categories.size() == 1) {
                        result.put("category", categories.toArray()[0]);
                    } else {
                        result.put("category", categories);
                    }
                }

            }
        };

        /**
         * Implementations only read inputObjs and put keys into outputObjs. Since every constant
         * writes after its loop, an exception raised while reading the records leaves outputObjs
         * unchanged.
         */
        abstract public void parse(Map<String, JSONObject> inputObjs, Map<String, Object> outputObjs);
    }
}
