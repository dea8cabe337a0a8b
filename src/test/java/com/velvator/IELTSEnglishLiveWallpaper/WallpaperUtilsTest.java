/*
 * Checks WallpaperUtils against the word data loaded in the test environment: each filter
 * category, given a value and a list file, yields its own set of words. A "Multiple" filter reads
 * a user bucket named after the value from app_flutter/buckets. The log helpers write to
 * app_flutter/log.txt only when their debug flag is on, appending one line per call or replacing
 * the file.
 */
package com.velvator.IELTSEnglishLiveWallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WallpaperUtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The same app_flutter folder where the utilities look for bucket files and keep the log.
     */
    private final File flutterDir = context.getDir("flutter", Context.MODE_PRIVATE);

    /**
     * Only the map's keys, the words themselves, are compared.
     */
    private Set<String> words(String category, String value, String filename) {
        return WallpaperUtils.loadWordsByFilter(category, value, filename, context).keySet();
    }

    @Test
    public void eachFilterPicksItsOwnWords() throws Exception {
        // "None" ignores the value and returns all 12 words in wordslist.json.
        assertEquals(12, words("None", "", "wordslist.json").size());
        assertEquals(Set.of("abundant", "acquire", "adverse"), words("Alphabet", "A", "wordslist.json"));
        assertEquals(Set.of("adverse", "deteriorate", "obsolete", "pervasive"), words("Difficultylevel", "Hard", "wordslist.json"));
        assertEquals(Set.of("innovation", "obsolete", "pervasive"), words("Topic", "Technology", "wordslist.json"));
        assertEquals(Set.of("abundant", "acquire", "deteriorate", "enhance", "innovation", "sustainable"),
                words("Commonly Used", "common 100", "wordslist.json"));
        // The filename selects the list, so the Small filter reads its buckets from
        // smallbuckets.json.
        assertEquals(Set.of("evident", "significant", "trend"), words("Small", "Starter 2", "smallbuckets.json"));

        File buckets = new File(flutterDir, "buckets");
        buckets.mkdirs();
        // The bucket file is named after the filter value plus ".json", so "mine" reads mine.json.
        Files.write(new File(buckets, "mine.json").toPath(),
                "{\"Words\":[{\"Word\":\"lucid\",\"Meaning\":\"clear\"}]}".getBytes(StandardCharsets.UTF_8));
        assertEquals(Set.of("lucid"), words("Multiple", "mine", "wordslist.json"));
        // A bucket with no file gives null rather than an empty map.
        assertNull(WallpaperUtils.loadWordsByFilter("Multiple", "missing", "wordslist.json", context));
    }

    @Test
    public void debugModeWritesLogFileOnlyWhenOn() throws Exception {
        File log = new File(flutterDir, "log.txt");
        // With the flag off nothing is written, not even an empty file.
        WallpaperUtils.writeLog("quiet", context, false);
        assertFalse(log.exists());

        WallpaperUtils.writeLog("first", context, true);
        WallpaperUtils.writeLog("second", context, true);
        List<String> lines = Files.readAllLines(log.toPath());
        assertEquals(2, lines.size());
        // Each call appends one line: a timestamp of two digits, two digits and a four-digit year,
        // then the time and the message.
        assertTrue(lines.get(1).matches("\\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d:\\d\\d second"));

        // Overwriting replaces the earlier content, so a single line remains.
        WallpaperUtils.overwriteLog("fresh", context, true);
        lines = Files.readAllLines(log.toPath());
        assertEquals(1, lines.size());
        assertTrue(lines.get(0).endsWith(" fresh"));
    }
}
