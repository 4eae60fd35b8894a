/*
 * Loads Turkish word lists from app assets, picks a random word from a category, and builds a
 * puzzle set from it: the target's letters plus same-initial words whose letters fit into at most
 * COUNT distinct characters. LoadWords must run before any GetRandom method, since those read the
 * lists it fills. Each GetRandom method picks an index and calls GetCandidates for the
 * neighbouring words with that first letter. GetCoveredWords then draws from those neighbours
 * through GetWordWithMinDiffCount and GetUniqueChars. GetPoint scores a word from the letter table
 * that LoadLetterFrequency fills.
 */
package com.telvevo.isimsehir;

import android.content.Context;
import android.content.res.AssetManager;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Random;

public class Words {

    /**
     * Created by the first GetInstance call and shared by every later caller.
     */
    private static Words instance;

    ArrayList<String> animals;
    ArrayList<String> plants;
    ArrayList<String> femaleNames;
    ArrayList<String> maleNames;
    ArrayList<String> cities;
    ArrayList<String> countries;


    /**
     * Letter-to-points table used by GetPoint; it stays empty until LoadWords runs.
     */
    Hashtable<String, Integer> letterFreq = new Hashtable<String, Integer>();

    /**
     * Result of a puzzle build: the words that fit and the sorted distinct letters they use.
     */
    public class WordCover {
        public ArrayList<String> wordsCovered = new ArrayList<String>();
        public ArrayList<String> charset = new ArrayList<String>();
    }

    /**
     * Candidate word paired with how many of its distinct letters are not yet in the current
     * charset.
     */
    public class WordDiff {
        public String word;
        public int diff;
    }

    /**
     * Upper bound on distinct letters a cover's charset may hold.
     */
    int COUNT = 16;

    Context context = null;

    private Words(Context ctx) {
        context = ctx;
    }

    /**
     * Later calls return the existing instance and ignore the context they pass.
     */
    public static Words GetInstance(Context context) {
        if (instance == null){
            instance = new Words(context);
        }

        return instance;
    }

    public void LoadWords(){
        animals = LoadFile("hayvanlar.txt");
        plants = LoadFile("bitkiler.txt");
        femaleNames = LoadFile("bayan.txt");
        maleNames = LoadFile("erkek.txt");
        cities = LoadFile("iller.txt");
        countries = LoadFile("ulkeler.txt");

        LoadLetterFrequency();
    }

    /**
     * Read or memory failures show a toast and return the lines read so far, possibly none; an
     * empty list later makes Random.nextInt throw IllegalArgumentException.
     */
    private ArrayList<String> LoadFile(String fileName){
        ArrayList<String> words = new ArrayList<String>();

        try {
            AssetManager assetManager = context.getAssets();
            InputStream stream = assetManager.open(fileName);
            // ISO-8859-9 is the Turkish Latin charset, so letters such as Ş and Ğ decode
            // correctly.
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "ISO-8859-9"));

            String line = reader.readLine();

            while (line != null){
                words.add(line.trim());
                line = reader.readLine();
            }

            stream.close();
        }
        catch (OutOfMemoryError e){
            Toast.makeText(context, "Cihazınızın belleği dolu. Lütfen diğer uygulamaları kapatıp oyunu tekrar başlatın.", Toast.LENGTH_LONG).show();
        }
        catch (IOException io){
            Toast.makeText(context, "Sözlük yüklenemedi. Lütfen oyunu kapatıp tekrar açmayı deneyin.", Toast.LENGTH_LONG).show();
        }

        return words;
    }

    public WordCover GetRandomFemaleName(){
        Random rand = new Random();

        int index = rand.nextInt(femaleNames.size());
        String name = femaleNames.get(index);

        WordCover cover = GetCoveredWords(name, GetCandidates(femaleNames, index));

        // A pick whose neighbours yield fewer than three fitting words is discarded and the method
        // retries with a fresh random index.
        if (cover.wordsCovered.size() < 3){
            return GetRandomFemaleName();
        }
        else {
            return cover;
        }
    }

    public WordCover GetRandomMaleName(){
        Random rand = new Random();

        int index = rand.nextInt(maleNames.size());
        String name = maleNames.get(index);

        WordCover cover = GetCoveredWords(name, GetCandidates(maleNames, index));

        if (cover.wordsCovered.size() < 3){
            return GetRandomMaleName();
        }
        else {
            return cover;
        }
    }

    public WordCover GetRandomAnimalName(){
        Random rand = new Random();

        int index = rand.nextInt(animals.size());
        String name = animals.get(index);

        WordCover cover = GetCoveredWords(name, GetCandidates(animals, index));

        if (cover.wordsCovered.size() < 3){
            return GetRandomAnimalName();
        }
        else {
            return cover;
        }
    }

    public WordCover GetRandomPlantName(){
        Random rand = new Random();

        int index = rand.nextInt(plants.size());
        String name = plants.get(index);

        WordCover cover = GetCoveredWords(name, GetCandidates(plants, index));

        if (cover.wordsCovered.size() < 3){
            return GetRandomPlantName();
        }
        else {
            return cover;
        }
    }

    public WordCover GetRandomCountryName(){
        Random rand = new Random();

        int index = rand.nextInt(countries.size());
        String name = countries.get(index);

        WordCover cover = GetCoveredWords(name, GetCandidates(countries, index));

        if (cover.wordsCovered.size() < 3){
            return GetRandomCountryName();
        }
        else {
            return cover;
        }
    }

    public WordCover GetRandomCityName(){
        Random rand = new Random();

        int index = rand.nextInt(cities.size());
        String name = cities.get(index);

        WordCover cover = GetCoveredWords(name, GetCandidates(cities, index));

        // Cities accept a cover of two words, where the other categories demand three.
        if (cover.wordsCovered.size() < 2){
            return GetRandomCityName();
        }
        else {
            return cover;
        }
    }

    /**
     * Scans backward, then forward, from idx while words share the first character, so it gathers
     * only the contiguous run around idx; this relies on the list being grouped by first letter.
     */
    private ArrayList<String> GetCandidates(ArrayList<String> wordList, int idx){
        ArrayList<String> candidates = new ArrayList<String>();

        String name = wordList.get(idx);
        // The first char is turned into a String because startsWith takes a String.
        String startChar = name.charAt(0) + "";

        for (int i = idx; (i >= 0 && wordList.get(i).startsWith(startChar)); i--){
            candidates.add(wordList.get(i));
        }
        candidates.remove(name);

        int sz = wordList.size();

        for (int i = idx; (i < sz) && wordList.get(i).startsWith(startChar); i++){
            candidates.add(wordList.get(i));
        }

        return  candidates;
    }

    // Greedily takes candidate words whose letters still fit within COUNT distinct characters.
    private WordCover GetCoveredWords(String word, ArrayList<String> words){
        // Seeding with the target's letters keeps them in the final charset. For example, "AYŞE"
        // fills four slots and leaves 12 for candidates.
        ArrayList<String> coveredChars = new ArrayList<String>();
        coveredChars.addAll(GetUniqueChars(word));

        WordCover cover = new WordCover();
        WordDiff wordDiff;

        // Each pass removes the chosen word from the list, so the loop consumes the caller's
        // candidate list entirely.
        while (!words.isEmpty()){
            wordDiff = GetWordWithMinDiffCount(words, coveredChars);

            // A word adding no new letters is always accepted, because it costs nothing from the
            // budget.
            if (wordDiff.diff == 0){
                words.remove(wordDiff.word);
                cover.wordsCovered.add(wordDiff.word);
            }
            else if (wordDiff.diff <= (COUNT - coveredChars.size())) {
                for (String c: GetUniqueChars(wordDiff.word)){
                    if (!coveredChars.contains(c)) {
                        coveredChars.add(c);
                    }
                }

                words.remove(wordDiff.word);
                cover.wordsCovered.add(wordDiff.word);
            }
            else {
                words.remove(wordDiff.word);
            }
        }

        // String sort follows UTF-16 code order, so letters such as Ç and Ş land after Z rather
        // than in Turkish alphabet order.
        Collections.sort(coveredChars);
        cover.charset = coveredChars;

        return cover;
    }

    /**
     * Returns the first word with the fewest letters missing from charset; ties keep the earlier
     * word because the comparison is strict.
     */
    private WordDiff GetWordWithMinDiffCount(ArrayList<String> words, ArrayList<String> charset){
        // Words with 13 or more new letters can never be selected.
        int minDiff = 13;
        WordDiff out = new WordDiff();

        for (String w: words) {
            ArrayList<String> uc = GetUniqueChars(w);
            int totalDifference = 0;

            for (String c: uc) {
                if (!charset.contains(c)) {
                    totalDifference++;
                }
            }

            if (totalDifference < minDiff) {
                minDiff = totalDifference;
                out.word = w;
                out.diff = totalDifference;
            }
        }

        return out;
    }

    /**
     * Distinct characters of the word in first-seen order, compared case-sensitively, so "ANNA"
     * gives A and N.
     */
    private ArrayList<String> GetUniqueChars(String word) {

        ArrayList<String> chars = new ArrayList<String>();

        for (int i = 0; i < word.length(); i++){

            if (!chars.contains(word.charAt(i) + "")){
                chars.add(word.charAt(i) + "");
            }
        }

        return chars;
    }

    private void LoadLetterFrequency(){

        letterFreq.put("A", 1);
        letterFreq.put("B", 10);
        letterFreq.put("C", 22);
        letterFreq.put("Ç", 17);
        letterFreq.put("D", 7);
        letterFreq.put("E", 2);
        letterFreq.put("F", 30);
        letterFreq.put("G", 16);
        letterFreq.put("Ğ", 20);
        letterFreq.put("H", 18);
        letterFreq.put("I", 7);
        letterFreq.put("İ", 3);
        letterFreq.put("J", 35);
        letterFreq.put("K", 7);
        letterFreq.put("L", 6);
        letterFreq.put("M", 8);
        letterFreq.put("N", 4);
        letterFreq.put("O", 11);
        letterFreq.put("Ö", 23);
        letterFreq.put("P", 25);
        letterFreq.put("R", 5);
        letterFreq.put("S", 9);
        letterFreq.put("Ş", 13);
        letterFreq.put("T", 9);
        letterFreq.put("U", 8);
        letterFreq.put("Ü", 13);
        letterFreq.put("V", 21);
        letterFreq.put("Y", 8);
        letterFreq.put("Z", 15);
    }

    /**
     * Sums each character's value from letterFreq. "ALİ" scores 1 + 6 + 3 = 10. A character
     * missing from the table, such as a lowercase letter, returns null and throws
     * NullPointerException on unboxing.
     */
    public int GetPoint(String word){
        int out = 0;

        for (int i = 0; i < word.length(); i++){
            out += letterFreq.get(word.charAt(i) + "");
        }

        return out;
    }
}
