package com.pelrarel.ignition.application.help.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The help search looks each word of the query up in the keyword index of the help shipped for
 * the device language, and lists every topic found once, in the order it was first found.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpSearchTest
{
    private static List<String> titles(List<Map<String, String>> results)
    {
        List<String> titles = new ArrayList<>();
        for (Map<String, String> topic : results)
        {
            titles.add(topic.get("title"));
        }
        return titles;
    }

    @Test
    public void eachTopicIsFoundOnceInTheOrderOfTheWords()
    {
        HelpSearch search = new HelpSearch("Trailer inspection  dashboard");
        List<Map<String, String>> results = search.Run();

        List<String> titles = titles(results);
        assertEquals("Trailer pre-trip inspection", titles.get(0));
        assertEquals("Trailer post-trip inspection", titles.get(1));
        // "inspection" finds the two trailer topics again and adds only the others.
        assertEquals(titles.size(), new java.util.HashSet<>(titles).size());
        assertTrue(titles.contains("Inspection defects"));
        assertTrue(titles.contains("Vehicle post-trip inspection"));
        assertEquals("Dashboard", titles.get(titles.size() - 1));
        // Each result opens a page of the shipped help under the language folder.
        assertEquals("../Content/TrailerPreTrip.htm", results.get(0).get("url"));
    }

    @Test
    public void wordsOutsideTheIndexFindNothing()
    {
        HelpSearch search = new HelpSearch("xyzzy");
        assertTrue(search.Run().isEmpty());

        search.setKeyword("LOG");
        assertEquals("[Editing the driver log]", titles(search.Run()).toString());
    }
}
