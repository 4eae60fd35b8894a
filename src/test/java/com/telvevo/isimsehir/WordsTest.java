/*
 * Robolectric tests of Words, loaded from the application before each test. Each random picker
 * must give a cover whose words come from its list and are spelt only from its letter set of at
 * most 16 letters. Each list must hold known words whose points GetPoint computes.
 */
package com.telvevo.isimsehir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WordsTest {

    private Words words;

    @Before
    public void setUp() {
        // Words comes from GetInstance, and LoadWords fills its lists before each test.
        words = Words.GetInstance(RuntimeEnvironment.getApplication());
        words.LoadWords();
    }

    @Test
    public void everyPickerCoversEnoughWordsOfItsListSpeltFromAtMost16Letters() {
        // The pickers are random, so each is drawn 200 times; cities need at least two covered
        // words, the other lists three.
        for (int i = 0; i < 200; i++) {
            check(words.GetRandomFemaleName(), words.femaleNames, 3);
            check(words.GetRandomMaleName(), words.maleNames, 3);
            check(words.GetRandomAnimalName(), words.animals, 3);
            check(words.GetRandomPlantName(), words.plants, 3);
            check(words.GetRandomCityName(), words.cities, 2);
            check(words.GetRandomCountryName(), words.countries, 3);
        }
    }

    @Test
    public void listsHoldTheirWordsAndPointsSumTheLetterTable() {
        known(words.femaleNames, "GÖKÇE", 65);
        known(words.maleNames, "HÜSEYİN", 57);
        known(words.animals, "EŞEK", 24);
        known(words.plants, "ÇÖREKOTU", 82);
        known(words.cities, "IĞDIR", 46);
        known(words.countries, "TÜRKİYE", 47);
        // Beyond the known words, each word of the six lists must score above zero.
        for (List<String> list : Arrays.asList(words.femaleNames, words.maleNames, words.animals, words.plants,
                words.cities, words.countries)) {
            for (String word : list) {
                assertTrue(word, words.GetPoint(word) > 0);
            }
        }
    }

    private void known(List<String> list, String word, int points) {
        assertTrue(word, list.contains(word));
        assertEquals(points, words.GetPoint(word));
    }

    private void check(Words.WordCover cover, List<String> list, int least) {
        assertTrue(cover.wordsCovered.size() >= least);
        assertTrue(cover.charset.size() <= 16);
        for (String word : cover.wordsCovered) {
            assertTrue(word, list.contains(word));
            for (char letter : word.toCharArray()) {
                // The letter set holds one-letter strings, so each char is turned into a string
                // before the lookup.
                assertTrue(word, cover.charset.contains("" + letter));
            }
        }
    }
}
