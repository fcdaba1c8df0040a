/*
 * Calls the static Java functions directly with context maps, where input keys start with i_ and
 * outputs are written back with o_ keys. The geo tagging test loads GeoTaggingService in a
 * separate class loader whose first entry is a folder with a space in its name, and that folder
 * holds the city database.
 */
package com.pelsavio.pixiebob.dataimport.logProcessor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Java functions that transforms, taggings and forward types call by name.
 */
public class FunctionsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void ipValidatorsGiveNullForAMissingValue() {
        // A missing address yields null from both validators instead of an exception.
        assertNull(ForwardFunction.validateIPv4(null));
        assertNull(ForwardFunction.validateIPv6(null));
    }

    @Test
    public void dateTimeWithoutTimeZoneAppliesTheMinuteOffset() {
        Map<String, Object> context = new HashMap<>();
        context.put("i_dateTime", "2020-01-01T08:00:00");
        context.put("i_minOffset", "-480");

        // 08:00 shifted by -480 minutes, which is eight hours, is 00:00 UTC; the result is
        // compared as milliseconds, so the zone written in the output does not matter.
        TMCMFunction.dateTimeWithoutTimeZone(context);

        assertEquals(DateTime.parse("2020-01-01T00:00:00Z").getMillis(),
                DateTime.parse((String) context.get("o_dateTime")).getMillis());
    }

    @Test
    public void tmpeDateTimeKeepsAValueOfNoKnownPattern() {
        Map<String, Object> context = new HashMap<>();
        context.put("i_dateTime", "05/03/2019 14:07:09");

        TMFKFunction.tmpeDateTime(context);

        // An unparsed value gets no o_dateTime and is kept unchanged under o_dateTime_bk.
        assertFalse(context.containsKey("o_dateTime"));
        assertEquals("05/03/2019 14:07:09", context.get("o_dateTime_bk"));
    }

    @Test
    public void geoTaggingOpensTheDatabaseFromAFolderWithASpace() throws Exception {
        File dir = folder.newFolder("geo ip");
        // A link gives the folder the database file under the name the service opens.
        Files.createSymbolicLink(new File(dir, "GeoLite2-City.mmdb").toPath(),
                Paths.get(getClass().getClassLoader().getResource("GeoLite2-City.mmdb").toURI()));
        List<URL> urls = new ArrayList<>();
        // The spaced folder is put ahead of the normal class path entries.
        urls.add(dir.toURI().toURL());
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            urls.add(new File(entry).toURI().toURL());
        }
        // The platform class loader as parent makes this loader define GeoTaggingService itself
        // from these URLs, instead of reusing the already loaded copy.
        try (URLClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader())) {
            // The class comes from another loader, so it is created and called through reflection.
            Object service = loader.loadClass(GeoTaggingService.class.getName()).getConstructor().newInstance();
            Map<String, Object> map = new HashMap<>();
            map.put("ip", "8.8.8.8");
            service.getClass().getMethod("queryGeographyInformation", Map.class).invoke(service, map);
            // The service writes its result into the map it was given.
            assertEquals("usa", map.get("country"));
        }
    }
}
