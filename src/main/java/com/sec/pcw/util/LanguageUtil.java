/*
 * Derives a one-character section index letter for display strings, and orders Cursor row
 * positions into buckets built around those letters. getIndexLetter and getLocaleIndexLetter first
 * normalize a string to NFD and classify its first character through the static script maps. They
 * then hand off to a per-script helper: Latin letters follow locale rules, Hangul initial
 * consonants and Japanese katakana row heads come from collator ranges, and Chinese characters use
 * a pinyin table read from an app asset. That table is cached under a shared lock and released by
 * a timer task ten minutes after its last request. sortCursorPositions and groupCursorPositions
 * classify rows with getLocaleIndexLetter and join the buckets in an order picked from the ASC or
 * DESC end of the order string.
 */
package com.sec.pcw.util;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceRegistry;
import com.bridatix.asp.common.util.AspLogLevels;

import java.io.IOException;
import java.io.InputStream;
import java.text.Collator;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.io.IOUtils;

public final class LanguageUtil {
    /**
     * Only consulted in getCjkIndexLetter, where an IOException is logged when this level's value
     * is at most Log.ERROR.
     */
    private static AspLogLevels.LogLevel logLevel = AspLogLevels.LOGLEVEL_GENERAL;

    /**
     * Single monitor guarding pinyinTable, expiryTime, timer and releaseTask; the loader and the
     * release task both take it, so a table is never cleared halfway through a load.
     */
    private static final Object lock = new Object();

    /**
     * Wall-clock millisecond time after which the cached pinyin table may be dropped; each
     * loadPinyinTable call pushes it ten minutes ahead.
     */
    private static long expiryTime = 0L;
    /**
     * Cached contents of the pinyin asset, or null when not loaded or already released; rebuilt on
     * the next lookup.
     */
    private static Properties pinyinTable = null;

    /**
     * Created lazily by loadPinyinTable and cancelled and nulled by the release task once the
     * cache expires, so a new Timer is made after each release.
     */
    private static Timer timer = null;
    /**
     * Non-null while a release check is pending; this keeps loadPinyinTable from scheduling a
     * second task on top of the first.
     */
    private static TimerTask releaseTask = null;

    /**
     * Built once at class initialization; keys are the two-letter codes from Locale.getLanguage(),
     * used to find the script of the device language.
     */
    private static HashMap<String, LanguageBlock> languageBlocks = createLanguageMap();
    /**
     * Built once at class initialization; maps the Unicode block of a character to its script so
     * the first character of a string can be classified.
     */
    private static HashMap<Character.UnicodeBlock, LanguageBlock> unicodeBlocks = createUnicodeBlockMap();

    /**
     * HAF marks halfwidth/fullwidth forms, which the index methods resolve further into JAPANESE,
     * HANGUL or LATIN by collation; DEFAULT is the fallback for anything not mapped.
     */
    private static enum LanguageBlock {
        DEFAULT, LATIN, CYRILLIC, GREEK, HANGUL, CJK, JAPANESE, ARABIC, HEBREW, THAI, HAF
    }

    /**
     * Flattens each per-script language array into one lookup; if a code appeared in two arrays,
     * the later loop's put would win.
     */
    private static HashMap<String, LanguageBlock> createLanguageMap() {
        HashMap<String, LanguageBlock> result = new HashMap<String, LanguageBlock>();

        for (String language : LatinData.languages) {
            result.put(language, LanguageBlock.LATIN);
        }
        for (String language : CyrillicData.languages) {
            result.put(language, LanguageBlock.CYRILLIC);
        }
        for (String language : GreekData.languages) {
            result.put(language, LanguageBlock.GREEK);
        }
        for (String language : HangulData.languages) {
            result.put(language, LanguageBlock.HANGUL);
        }
        for (String language : CjkData.languages) {
            result.put(language, LanguageBlock.CJK);
        }
        for (String language : JapaneseData.languages) {
            result.put(language, LanguageBlock.JAPANESE);
        }
        for (String language : ArabicData.languages) {
            result.put(language, LanguageBlock.ARABIC);
        }
        for (String language : HebrewData.languages) {
            result.put(language, LanguageBlock.HEBREW);
        }
        for (String language : ThaiData.languages) {
            result.put(language, LanguageBlock.THAI);
        }
        return result;
    }

    /**
     * Same flattening for Unicode blocks, plus one extra entry so halfwidth/fullwidth characters
     * can be told apart from unmapped ones.
     */
    private static HashMap<Character.UnicodeBlock, LanguageBlock> createUnicodeBlockMap() {
        HashMap<Character.UnicodeBlock, LanguageBlock> result = new HashMap<Character.UnicodeBlock, LanguageBlock>();

        for (Character.UnicodeBlock block : LatinData.unicodeBlocks) {
            result.put(block, LanguageBlock.LATIN);
        }
        for (Character.UnicodeBlock block : CyrillicData.unicodeBlocks) {
            result.put(block, LanguageBlock.CYRILLIC);
        }
        for (Character.UnicodeBlock block : GreekData.unicodeBlocks) {
            result.put(block, LanguageBlock.GREEK);
        }
        for (Character.UnicodeBlock block : HangulData.unicodeBlocks) {
            result.put(block, LanguageBlock.HANGUL);
        }
        for (Character.UnicodeBlock block : CjkData.unicodeBlocks) {
            result.put(block, LanguageBlock.CJK);
        }
        for (Character.UnicodeBlock block : JapaneseData.unicodeBlocks) {
            result.put(block, LanguageBlock.JAPANESE);
        }
        for (Character.UnicodeBlock block : ArabicData.unicodeBlocks) {
            result.put(block, LanguageBlock.ARABIC);
        }
        for (Character.UnicodeBlock block : HebrewData.unicodeBlocks) {
            result.put(block, LanguageBlock.HEBREW);
        }
        for (Character.UnicodeBlock block : ThaiData.unicodeBlocks) {
            result.put(block, LanguageBlock.THAI);
        }
        // Added support for HALFWIDTH_AND_
        // FULLWIDTH_FORMS Unicode block.
        result.put(Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS, LanguageBlock.HAF);

        return result;
    }

    /**
     * Blocks missing from unicodeBlocks, such as LATIN_1_SUPPLEMENT or an unassigned code point,
     * come back as DEFAULT rather than null, so callers can switch on the result directly.
     */
    private static LanguageBlock getBlockForChar(char c) {
        // Note the actually functionality here converts from an arbitrary
        // unicode value to the corresponding block. we use this for comparing
        // unicode blocks.
        LanguageBlock result = null;
        Character.UnicodeBlock uBlock = Character.UnicodeBlock.of(c);
        result = unicodeBlocks.get(uBlock);
        if (result == null) {
            result = LanguageBlock.DEFAULT;
        }
        return result;
    }

    /**
     * The script of the default locale's language, or DEFAULT when the language is not in any data
     * array (for example "hi").
     */
    private static LanguageBlock getSystemLanguageBlock() {
        String language = Locale.getDefault().getLanguage();
        LanguageBlock result = languageBlocks.get(language);
        if (result == null) {
            result = LanguageBlock.DEFAULT;
        }
        return result;
    }

    /**
     * Null gives 0, but any other input gives a non-zero char, since a 0 from a helper is replaced
     * by '#' at the end. The script is chosen only from the first character, whatever the device
     * language is.
     */
    public static char getIndexLetter(String string) {
        if (string == null) {
            return 0;
        }

        char c = 0;
        char letter;
        LanguageBlock block;
        String sortKey;

        // NFD splits accented letters into a base letter plus combining marks, so "Émile" starts
        // with 'E' and is classified as Latin.
        sortKey = Normalizer.normalize(string, Normalizer.Form.NFD);

        // Keeps a usable key if normalize returns null, so the later length and compare calls have
        // a string to work on.
        if (sortKey == null) {
            sortKey = string;
        }

        // Get the first character of the name (if unicode starts with 127
        // then set to '#')
        if (sortKey.length() > 0) {
            // With an empty string c stays 0, whose block is BASIC_LATIN; the LATIN branch then
            // compares "a" with "", which is greater than 0, so the result is '#'.
            c = sortKey.toUpperCase(Locale.ENGLISH).charAt(0);
        }
        // Character 127 sits in BASIC_LATIN, so the key is swapped for "#"; that collates before
        // "a", and the LATIN branch returns '#'.
        if (c == 127) {
            sortKey = "#";
        }

        // This returns starting locations for alphabet's that are
        // placed after Latin characters, namely Japanese and Hangul and move
        // any non-latin characters that have higher unicode values to the end
        // of the list.
        Collator collator = Collator.getInstance(Locale.ENGLISH);

        // The block comes from the upper-cased first character, but the helpers below receive the
        // whole normalized key.
        block = getBlockForChar(c);

        // The ア–ワ and ㄱ–ㅎ ranges are checked with the English collator against the full key;
        // anything outside both is treated as Latin.
        if (block.equals(LanguageBlock.HAF)) {
            if (collator.compare("ア", sortKey) <= 0 && collator.compare("ワ", sortKey) > 0) {
                block = LanguageBlock.JAPANESE;
            } else if (collator.compare("ㄱ", sortKey) <= 0 && collator.compare("ㅎ", sortKey) > 0) {
                block = LanguageBlock.HANGUL;
            } else {
                block = LanguageBlock.LATIN;
            }
        }

        switch (block) {
            case JAPANESE:
                letter = getJapaneseIndexLetter(sortKey);
                break;
            case HANGUL:
                letter = getHangulIndexLetter(sortKey);
                break;
            case CJK:
                letter = getCjkIndexLetter(sortKey);
                break;
            case LATIN:
                // Keys that collate before "a" under English rules, such as digits or punctuation,
                // get '#' instead of a letter.
                if (collator.compare("a", sortKey) <= 0) {
                    letter = getLatinIndexLetter(sortKey);
                } else {
                    letter = '#';
                }
                break;
            case DEFAULT:
            case CYRILLIC:
            case GREEK:
            case ARABIC:
            case HEBREW:
            case THAI:
            default:
                letter = '#';
                break;
        }

        // Helpers return 0 when they find no mapping (an unmapped CJK character, or a Japanese key
        // before ア); this maps it to the catch-all section.
        if (letter == 0) {
            letter = '#';
        }
        return letter;
    }

    // This will return the index letter of the given string based on
    // the system Locale and the detected Locale of the way the string is
    // written.
    public static char getLocaleIndexLetter(String string) {
        // Unlike getIndexLetter, the chosen letter depends on both the device language and the
        // string's script: only strings in the device's own script or in Latin get a real letter.
        if (string == null) {
            return 0;
        }

        char c = 0;
        char systemLetter;
        char letter;
        LanguageBlock systemBlock;
        LanguageBlock block;
        String sortKey;

        // Leading spaces are removed so the first character is a real one, for example "  Bob"
        // gives 'B' rather than '#'.
        string = string.trim();
        sortKey = Normalizer.normalize(string, Normalizer.Form.NFD);
        if (sortKey == null) {
            sortKey = string;
        }

        // Only read the first character when the string is not empty.
        if (sortKey.length() > 0) {
            // Get the first character of the name (if unicode starts with 127
            // then set to '#')
            c = sortKey.toUpperCase(Locale.ENGLISH).charAt(0);
        }
        if (c == 127) {
            sortKey = "#";
        }

        // This returns starting locations for alphabet's that are
        // placed after Latin characters, namely Japanese and Hangul and move
        // any non-latin characters that have higher unicode values to the end
        // of the list.
        Collator collator = Collator.getInstance(Locale.ENGLISH);

        // Default Locale to use.
        systemBlock = getSystemLanguageBlock();

        // Locale detected from the sort key.
        block = getBlockForChar(c);

        // Added support for HALFWIDTH_AND_
        // FULLWIDTH_FORMS Unicode block.
        if (block.equals(LanguageBlock.HAF)) {
            if (collator.compare("ア", sortKey) <= 0 && collator.compare("ワ", sortKey) > 0) {
                block = LanguageBlock.JAPANESE;
            } else if (collator.compare("ㄱ", sortKey) <= 0 && collator.compare("ㅎ", sortKey) > 0) {
                block = LanguageBlock.HANGUL;
            } else {
                block = LanguageBlock.LATIN;
            }
        }

        // Chooses the index letter according to the system Locale and the
        // detected Locale; Latin-based strings get their Latin letter, other
        // foreign strings get '#'.
        switch (systemBlock) {
            // Each script case follows the same pattern: a string in the device's script uses that
            // script's helper, a Latin string uses getLatinIndexLetter, and anything else gets
            // '#'. For example, with a Japanese device a Cyrillic name gets '#'.
            case JAPANESE:
                if (systemBlock.equals(block)) {
                    letter = getJapaneseIndexLetter(sortKey);
                } else if (LanguageBlock.LATIN.equals(block)) {
                    if (collator.compare("a", sortKey) <= 0) {
                        // The trimmed, unnormalized string is passed here, so precomposed
                        // characters reach the locale-specific checks in getLatinIndexLetter
                        // intact.
                        letter = getLatinIndexLetter(string);
                    } else {
                        letter = '#';
                    }
                } else {
                    letter = '#';
                }
                break;
            case HANGUL:
                if (systemBlock.equals(block)) {
                    letter = getHangulIndexLetter(sortKey);
                } else if (LanguageBlock.LATIN.equals(block)) {
                    if (collator.compare("a", sortKey) <= 0) {
                        letter = getLatinIndexLetter(string);
                    } else {
                        letter = '#';
                    }
                } else {
                    letter = '#';
                }
                break;
            case CJK:
                if (systemBlock.equals(block)) {
                    letter = getCjkIndexLetter(sortKey);
                } else if (LanguageBlock.LATIN.equals(block)) {
                    if (collator.compare("a", sortKey) <= 0) {
                        letter = getLatinIndexLetter(string);
                    } else {
                        letter = '#';
                    }
                } else {
                    letter = '#';
                }
                break;
            case LATIN:
                // On a Latin-language device any non-Latin script gets '#'; there is no helper
                // call for Hangul, Japanese or CJK here.
                if (systemBlock.equals(block)) {
                    if (collator.compare("a", sortKey) <= 0) {
                        letter = getLatinIndexLetter(string);
                    } else {
                        letter = '#';
                    }
                } else {
                    letter = '#';
                }
                break;
            case CYRILLIC:
            case GREEK:
            case ARABIC:
            case HEBREW:
            case THAI:
                // These scripts have no helper, so a string in the device's own script uses the
                // upper-cased first character of its NFD form directly.
                if (!systemBlock.equals(block)) {
                    if (LanguageBlock.LATIN.equals(block)) {
                        if (collator.compare("a", sortKey) <= 0) {
                            letter = getLatinIndexLetter(string);
                        } else {
                            letter = '#';
                        }
                    } else {
                        letter = '#';
                    }
                } else {
                    // Same script as the system: use the first character itself.
                    letter = c;
                }
                break;
            case DEFAULT:
            default:
                // Covers devices whose language is not in any data array; every string then goes
                // into the '#' section.
                letter = '#';
                break;
        }

        // Guards against a zero from a helper, and from c when the string was empty and the device
        // script matched, so the caller never sees 0 for non-null input.
        if (letter == 0) {
            letter = '#';
        }
        return letter;
    }

    /**
     * Takes the first char as it is and expects a non-empty string, since charAt(0) is read before
     * any checks. Letters that some alphabets sort as separate letters are mapped to a fixed
     * section letter based on the default locale's language.
     */
    private static char getLatinIndexLetter(String string) {
        char c = string.charAt(0);

        String language = Locale.getDefault().getLanguage();
        char ret = 0;
        // Danish and Norwegian Bokmål fold both cases, and some related vowels, into one of three
        // section letters.
        if ("da".equalsIgnoreCase(language) || "nb".equalsIgnoreCase(language)) {
            if ((0xC5 == c) || (0xE5 == c)) /* A with ring above */
                ret = 0xC5;
            else if ((0xC6 == c) || (0xE6 == c) || (0xE4 == c))
                ret = 0xC6;
            else if ((0xD8 == c) || (0xF8 == c) || (0xF6 == c)) {
                ret = 0xD8;
            }
        } else if ("fi".equalsIgnoreCase(language) || "sv".equalsIgnoreCase(language)) {
            // Finnish and Swedish map upper- and lower-case forms onto their upper-case letter;
            // for example 0xE5 and 0xC5 both give 0xC5.
            if ((0xC5 == c) || (0xE5 == c)) /* A with ring above */
                ret = 0xC5;
            else if ((0xC4 == c) || (0xE4 == c)) // A with diaeresis, i.e. U+00E4
                ret = 0xC4;
            else if ((0xD6 == c) || (0xF6 == c)) /* O with diaeresis */
                ret = 0xD6;
        } else {
            // In other languages these letters fold into fixed replacement letters rather than
            // getting their own section.
            if ((0xC6 == c) || (0xE6 == c))
                ret = 0x41;
            else if ((0xD8 == c) || (0xF8 == c)) {
                ret = 0x4F;
            }
        }

        // When no special rule matched, the accent is removed by NFD and the base letter is
        // upper-cased, so "éclair" gives 'E'.
        if (ret == 0) {
            // get the first unicode character of the normalized string
            String normalizedString = Normalizer.normalize(string, Normalizer.Form.NFD);
            if (normalizedString != null) {
                string = normalizedString;
            }

            if (string.length() > 0) {
                // Uses the default locale for upper-casing, unlike the callers, which use
                // Locale.ENGLISH.
                ret = string.toUpperCase().charAt(0);
            }
        }

        return ret;
    }

    // Maps a Hangul string to the initial consonant it starts with.
    private static char getHangulIndexLetter(String string) {
        // Korean collation decides which consonant bucket a string falls in; each test checks that
        // the string sorts at or after one consonant and before the next, so the first match is
        // the bucket start.
        Collator collator = Collator.getInstance(Locale.KOREAN);

        // The buckets include the doubled consonants (ㄲ, ㄸ, ㅃ, ㅆ, ㅉ) as their own sections,
        // between the plain consonants they follow.
        if (collator.compare("ㄱ", string) <= 0 && collator.compare("ㄲ", string) > 0) {
            return 'ㄱ';
        } else if (collator.compare("ㄲ", string) <= 0 && collator.compare("ㄴ", string) > 0) {
            return 'ㄲ';
        } else if (collator.compare("ㄴ", string) <= 0 && collator.compare("ㄷ", string) > 0) {
            return 'ㄴ';
        } else if (collator.compare("ㄷ", string) <= 0 && collator.compare("ㄸ", string) > 0) {
            return 'ㄷ';
        } else if (collator.compare("ㄸ", string) <= 0 && collator.compare("ㄹ", string) > 0) {
            return 'ㄸ';
        } else if (collator.compare("ㄹ", string) <= 0 && collator.compare("ㅁ", string) > 0) {
            return 'ㄹ';
        } else if (collator.compare("ㅁ", string) <= 0 && collator.compare("ㅂ", string) > 0) {
            return 'ㅁ';
        } else if (collator.compare("ㅂ", string) <= 0 && collator.compare("ㅃ", string) > 0) {
            return 'ㅂ';
        } else if (collator.compare("ㅃ", string) <= 0 && collator.compare("ㅅ", string) > 0) {
            return 'ㅃ';
        } else if (collator.compare("ㅅ", string) <= 0 && collator.compare("ㅆ", string) > 0) {
            return 'ㅅ';
        } else if (collator.compare("ㅆ", string) <= 0 && collator.compare("ㅇ", string) > 0) {
            return 'ㅆ';
        } else if (collator.compare("ㅇ", string) <= 0 && collator.compare("ㅈ", string) > 0) {
            return 'ㅇ';
        } else if (collator.compare("ㅈ", string) <= 0 && collator.compare("ㅉ", string) > 0) {
            return 'ㅈ';
        } else if (collator.compare("ㅉ", string) <= 0 && collator.compare("ㅊ", string) > 0) {
            return 'ㅉ';
        } else if (collator.compare("ㅊ", string) <= 0 && collator.compare("ㅋ", string) > 0) {
            return 'ㅊ';
        } else if (collator.compare("ㅋ", string) <= 0 && collator.compare("ㅌ", string) > 0) {
            return 'ㅋ';
        } else if (collator.compare("ㅌ", string) <= 0 && collator.compare("ㅍ", string) > 0) {
            return 'ㅌ';
        } else if (collator.compare("ㅍ", string) <= 0 && collator.compare("ㅎ", string) > 0) {
            return 'ㅍ';
        } else if (collator.compare("ㅎ", string) <= 0 && collator.compare("ㅏ", string) > 0) {
            return 'ㅎ';
        } else {
            // Otherwise return the first character itself.
            return string.charAt(0);
        }
    }

    /**
     * Parses the asset straight into the caller's Properties and only then publishes it, so
     * pinyinTable is never set to a half-filled table. An IOException leaves the cache unchanged
     * and propagates.
     */
    private static void loadAndSavePinyinTable(Context context, Properties properties) throws IOException {
        InputStream stream = null;
        try {
            stream = context.getAssets().open("unicode-to-pinyin.txt");
            properties.load(stream);
            // Re-enters the monitor already held by loadPinyinTable; Java monitors are reentrant,
            // so this does not deadlock.
            synchronized (lock) {
                pinyinTable = properties;
            }
        } finally {
            // Runs even when open or load throws; closeQuietly ignores a null stream and close
            // failures.
            IOUtils.closeQuietly(stream);
        }
    }

    /**
     * Loads the table on first use, then on every call extends its lifetime to ten minutes from
     * now. For example, a load at t=0 sets expiry to 600000 ms, and a second call at t=300000
     * moves it to 900000 ms.
     */
    private static Properties loadPinyinTable(Context context) throws IOException {

        synchronized (lock) {

            // Only a missing table triggers a read of the asset; while the cache is alive,
            // repeated lookups reuse the same Properties.
            if (pinyinTable == null) {
                Properties properties = new Properties();
                loadAndSavePinyinTable(context, properties);
            }
            // 10 * 60 * 1000 = 600000 ms; later calls push this value forward rather than
            // scheduling new tasks.
            expiryTime = System.currentTimeMillis() + 10 * 60 * 1000;
            // At most one release task is pending at any time; while it is, only expiryTime
            // changes, and the task reads the new value when it fires.
            if (releaseTask == null) {
                if (timer == null) {
                    timer = new Timer("PinyinTableRelease");
                }
                releaseTask = new CacheReleaseTask();
                // Fires at the expiry time known now; if expiryTime has since moved, the task
                // reschedules itself instead of releasing.
                timer.schedule(releaseTask, new Date(expiryTime));
            }
        }

        // Read after the monitor is released, so a release task running right after could null the
        // field; the local Properties returned here is still the loaded object.
        return pinyinTable;
    }

    // Persists the loaded Pinyin file for 10 minutes after last
    // requested.
    private static final class CacheReleaseTask extends TimerTask {
        /**
         * Following the earlier example, the task fires at 600000 ms, sees expiryTime of 900000,
         * and reschedules for the remaining 300000 ms. At 900000 with no further calls, it clears
         * the table and stops the timer.
         */
        @Override
        public final void run() {
            synchronized (lock) {
                long currentTime = System.currentTimeMillis();
                // Releases only when no lookup has extended expiryTime past the current time.
                if (currentTime >= expiryTime) {
                    releaseTask = null;
                    pinyinTable = null;
                    // Cancelling the Timer from inside its own task is allowed; it ends the timer
                    // thread once this run returns, which is why timer is nulled for lazy
                    // re-creation.
                    timer.cancel();
                    timer = null;
                } else {
                    releaseTask = new CacheReleaseTask();
                    // A new TimerTask is needed because a TimerTask instance cannot be scheduled
                    // twice.
                    timer.schedule(releaseTask, expiryTime - currentTime);
                }
            }
        }
    }

    /**
     * Gets the application Context from ServiceRegistry to open the asset. Returns the upper-cased
     * first letter of the first pinyin reading, '#' for the "none0" marker, or 0 for an unmapped
     * character or an IOException.
     */
    private static char getCjkIndexLetter(String string) {
        // Looks up the pinyin of the first character; returns 0 when no
        // mapping exists.
        Context context = ServiceRegistry.getService(ASPApplication.class);

        try {
            Properties props = loadPinyinTable(context);

            // Keys are the upper-case hex code of the first char without padding; for example,
            // char 0x4E00 is looked up under "4E00".
            String ret = props.getProperty(Integer.toHexString(string.charAt(0)).toUpperCase());

            if (ret != null) {
                // Takes the text between the first "(" and the first ")" and splits it on commas;
                // only the first reading is used, for example "(abc,def)" gives "abc" and then
                // 'A'.
                ret = ret.substring(ret.indexOf("(") + 1, ret.indexOf(")"));
                String[] sites = ret.split(",");

                // This value in the table stands for a character with no reading, which goes into
                // the '#' section.
                if ("none0".equals(sites[0])) {
                    return '#';
                } else {
                    return sites[0].toUpperCase().charAt(0);
                }
            } else {
                // 0 tells getIndexLetter and getLocaleIndexLetter to substitute '#'.
                return 0;
            }
        } catch (IOException e) {
            // The failure is logged only when logLevel allows ERROR output, and in both cases the
            // caller gets 0.
            if (logLevel.value() <= Log.ERROR) {
                DebugLog.logErrorWithThrowable("mfl_LanguageUtil.LanguageBlock", "::getCjkIndexLetter:", e);
            }
            return 0;
        }
    }

    /**
     * Uses Japanese collation to place a string into one of ten katakana row sections, from ア up
     * to ワ.
     */
    private static char getJapaneseIndexLetter(String string) {
        Collator collator = Collator.getInstance(Locale.JAPANESE);

        // Each test asks whether the string sorts at or after one row head and before the next;
        // the row head is returned as the section letter.
        if (collator.compare("ア", string) <= 0 && collator.compare("カ", string) > 0) {
            return 'ア';
        } else if (collator.compare("カ", string) <= 0 && collator.compare("サ", string) > 0) {
            return 'カ';
        } else if (collator.compare("サ", string) <= 0 && collator.compare("タ", string) > 0) {
            return 'サ';
        } else if (collator.compare("タ", string) <= 0 && collator.compare("ナ", string) > 0) {
            return 'タ';
        } else if (collator.compare("ナ", string) <= 0 && collator.compare("ハ", string) > 0) {
            return 'ナ';
        } else if (collator.compare("ハ", string) <= 0 && collator.compare("マ", string) > 0) {
            return 'ハ';
        } else if (collator.compare("マ", string) <= 0 && collator.compare("ヤ", string) > 0) {
            return 'マ';
        } else if (collator.compare("ヤ", string) <= 0 && collator.compare("ラ", string) > 0) {
            return 'ヤ';
        } else if (collator.compare("ラ", string) <= 0 && collator.compare("ワ", string) > 0) {
            return 'ラ';
        } else if (collator.compare("ワ", string) <= 0) {
            return 'ワ';
        }

        // Reached only for strings collating before ア; callers turn this 0 into '#'.
        return 0;
    }

    // Column Indexing for sort by name.
    public static ArrayList<Integer> sortCursorPositions(Cursor cursor, String order) {
        // Returns cursor positions, not values: each row goes into one bucket by its index letter,
        // and buckets are joined without sorting inside them. An empty cursor gives an empty list,
        // and the cursor is left after the last row.
        ArrayList<Integer> result = new ArrayList<Integer>();

        // start holds non-letters and foreign scripts; middle holds Latin letters; end2 holds
        // device-script letters; end1 holds Hangul letters the English collator places after ㅎ.
        ArrayList<Integer> start = new ArrayList<Integer>();
        ArrayList<Integer> middle = new ArrayList<Integer>();
        ArrayList<Integer> end1 = new ArrayList<Integer>();
        ArrayList<Integer> end2 = new ArrayList<Integer>();

        int position;
        char letter;
        LanguageBlock block;
        LanguageBlock systemBlock;

        // Default Locale
        systemBlock = getSystemLanguageBlock();

        Collator collator = Collator.getInstance(Locale.ENGLISH);

        // The order is "<column> ... <direction>".
        String col = order.substring(0, order.indexOf(" "));
        // order is read as "<column> ... <direction>": col is the text before the first space, and
        // dir is the text after the last space. An order with no space throws from substring,
        // because indexOf returns -1.
        String dir = order.substring(order.lastIndexOf(" ") + 1);

        // -1 when col is not a cursor column; every row then goes to start, so the result keeps
        // cursor order.
        int index = cursor.getColumnIndex(col);

        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                position = cursor.getPosition();

                // If not sorting by name and column index values.
                if (index == -1) {
                    start.add(position);
                } else {
                    // Passes the sort key value to the index generator.
                    letter = getLocaleIndexLetter(cursor.getString(index));
                    // The block is taken from the index letter, not the raw string; for example,
                    // '#' is in BASIC_LATIN and so counts as Latin.
                    block = getBlockForChar(letter);
                    // Letters such as 0xC5 from getLatinIndexLetter are in LATIN_1_SUPPLEMENT,
                    // which is not mapped and would otherwise be DEFAULT.
                    if (Character.isLetter(letter)
                            && Character.UnicodeBlock.LATIN_1_SUPPLEMENT.equals(Character.UnicodeBlock.of(letter))) {
                        block = LanguageBlock.LATIN;
                    }

                    if (LanguageBlock.LATIN.equals(block)) {
                        // '#' and digits collate before "a" under English rules and go to start
                        // with unindexed rows; real Latin letters go to middle.
                        if (collator.compare("a", Character.toString(letter)) > 0) {
                            start.add(position);
                        } else {
                            middle.add(position);
                        }
                    } else if (systemBlock.equals(block)) {
                        // Only a Hangul device splits its letters across two buckets; any other
                        // device script goes entirely to end2.
                        if (systemBlock.equals(LanguageBlock.HANGUL)
                                && collator.compare("ㅎ", Character.toString(letter)) < 0) {
                            end1.add(position);
                        } else {
                            end2.add(position);
                        }
                    } else {
                        // A letter in a script other than Latin or the device's script is grouped
                        // with the non-letters at the front.
                        start.add(position);
                    }
                }

                cursor.moveToNext();
            }
            // ASC order is start, end2, middle, end1: for example, on a Korean device "#1", "가"
            // and "Bob" come out as "#1", "가", "Bob".
            if ("ASC".equalsIgnoreCase(dir)) {
                // Unindexed and non-letter values first.
                result.addAll(0, start);
                // Inserts default language values second.
                result.addAll(result.size(), end2);
                // Inserts Latin-based values third.
                result.addAll(result.size(), middle);
                result.addAll(result.size(), end1);
            } else { // DESC order.
                // DESC reverses the bucket order only; positions keep cursor order within each
                // bucket.
                result.addAll(0, end1);
                result.addAll(result.size(), middle);
                result.addAll(result.size(), end2);
                result.addAll(result.size(), start);
            }
        }
        return result;
    }

    /**
     * Sorts all positions with sortCursorPositions, then cuts the sorted list into runs of
     * consecutive rows with equal col values. Each run is rebucketed by sortGroupPositions, and
     * the runs are joined in their sorted order. Like the sorter, it needs a space in order and
     * moves the cursor.
     */
    public static ArrayList<Integer> groupCursorPositions(Cursor cursor, String order) {
        // Initialize variables.
        ArrayList<Integer> result = new ArrayList<Integer>();
        ArrayList<Integer> sorted = new ArrayList<Integer>();
        ArrayList<Integer> grouped = new ArrayList<Integer>();

        int position;

        // Specified column index to check (can be set to any fields, as we are
        // checking if a specified field value changes).
        String value;
        // Parsed the same way as in sortCursorPositions; here the column marks where runs begin
        // and end rather than choosing bucket letters.
        String col = order.substring(0, order.indexOf(" "));
        // Sorting direction.
        String dir = order.substring(order.lastIndexOf(" ") + 1);

        if (cursor.moveToFirst()) {
            // Sort list of all indices according to the given order.
            ListIterator<Integer> iter = sortCursorPositions(cursor, order).listIterator(0);
            // A null column value never closes a run: the first item starts one, and an item after
            // a null value joins it without a comparison.
            String last_value = null;

            // Collect runs of equal column values and sort each run
            // individually.
            while (iter.hasNext()) {
                // Get the next cursor index in the sorted list.
                position = iter.next();

                // Move to the item at that position.
                cursor.moveToPosition(position);

                // Set value of the column to the retrieved value from the
                // cursor.
                value = cursor.getString(cursor.getColumnIndex(col));

                // If we are not on the first item in the group.
                if (last_value != null) {
                    // Compare current value with previous value.
                    if (!last_value.equals(value)) {
                        // A change in value flushes the run collected so far; the current position
                        // then starts the next run.
                        sorted = sortGroupPositions(cursor, grouped, dir);
                        // Keep order of groups, but order each group
                        // individually.
                        result.addAll(sorted);
                        grouped.clear();
                    } else {
                        // Keeps the run's first value for the next comparison; since the values
                        // are equal, this does not change the outcome.
                        value = last_value;
                    }
                }

                // Runs only break where values differ, so identical values that are not next to
                // each other in the sorted list form separate runs.
                grouped.add(position);
                // The last value becomes the just-retrieved value.
                last_value = value;
            }
            // Flushes the final run, which the loop only collects and never emits.
            if (!grouped.isEmpty()) {
                sorted = sortGroupPositions(cursor, grouped, dir);
                result.addAll(sorted);
            }
        }
        return result;
    }

    /**
     * Rebuckets one run with the same rules and bucket order as sortCursorPositions. It always
     * reads the index letter from the "title" column, whichever column defined the run.
     */
    private static ArrayList<Integer> sortGroupPositions(Cursor cursor, ArrayList<Integer> array,
            String direction) {
        // For sorting in group bins.
        ArrayList<Integer> result = new ArrayList<Integer>();
        ArrayList<Integer> start2 = new ArrayList<Integer>();
        ArrayList<Integer> middle = new ArrayList<Integer>();
        ArrayList<Integer> end1 = new ArrayList<Integer>();
        ArrayList<Integer> end2 = new ArrayList<Integer>();

        // Variables.
        int position;
        String value;
        LanguageBlock block;
        char letter;
        LanguageBlock systemBlock;

        // Default Locale
        systemBlock = getSystemLanguageBlock();
        Collator collator = Collator.getInstance(Locale.ENGLISH);

        // Iterate to put items into categories.
        ListIterator<Integer> iter = array.listIterator(0);
        while (iter.hasNext()) {
            position = iter.next();

            // Move to the item at position.
            cursor.moveToPosition(position);

            // Set value to the cursor field value.
            value = cursor.getString(cursor.getColumnIndex("title"));

            // Each position is revisited with moveToPosition, so the cursor ends on the run's last
            // position.
            letter = getLocaleIndexLetter(value);

            block = getBlockForChar(letter);
            // Same LATIN_1_SUPPLEMENT override as in sortCursorPositions, so locale-specific Latin
            // letters are not lost to DEFAULT.
            if (Character.isLetter(letter)
                    && Character.UnicodeBlock.LATIN_1_SUPPLEMENT.equals(Character.UnicodeBlock.of(letter))) {
                block = LanguageBlock.LATIN;
            }

            if (LanguageBlock.LATIN.equals(block)) {
                if (collator.compare("a", Character.toString(letter)) > 0) {
                    start2.add(position);
                } else {
                    middle.add(position);
                }
            } else if (systemBlock.equals(block)) {
                if (systemBlock.equals(LanguageBlock.HANGUL)
                        && collator.compare("ㅎ", Character.toString(letter)) < 0) {
                    // Only for Hangul.
                    end1.add(position);
                } else {
                    end2.add(position);
                }
            } else {
                start2.add(position);
            }
        }

        // Arrange.
        if ("ASC".equalsIgnoreCase(direction)) {
            // Same ASC bucket order as sortCursorPositions: start2, end2, middle, end1.
            result.addAll(0, start2);
            result.addAll(result.size(), end2);
            result.addAll(result.size(), middle);
            result.addAll(result.size(), end1);
        } else {
            // DESC mirrors the ASC order bucket by bucket; positions keep their input order within
            // each bucket.
            result.addAll(0, end1);
            result.addAll(result.size(), middle);
            result.addAll(result.size(), end2);
            result.addAll(result.size(), start2);
        }
        return result;
    }

    /**
     * Languages whose device setting selects the Latin rules. Only BASIC_LATIN is mapped, so
     * accented first letters rely on NFD or on the LATIN_1_SUPPLEMENT override.
     */
    private static final class LatinData {
        private static final String[] languages = {
                "cs", "da", "de", "en", "es", "et", "fi", "fr", "ga", "hr",
                "hu", "in", "is", "it", "lt", "lv", "ms", "nb", "nl", "pl",
                "pt", "ro", "sk", "sl", "sq", "sr", "sv", "tr", "uz", "vi"
        };

        /**
         * A first character outside this block, such as an undecomposed precomposed letter, is
         * classified as DEFAULT by getBlockForChar.
         */
        private static final Character.UnicodeBlock[] unicodeBlocks = {
                Character.UnicodeBlock.BASIC_LATIN
        };
    }

    private static final class CyrillicData {
        /**
         * A device in one of these languages gives Cyrillic strings their own first character as
         * the index letter.
         */
        private static final String[] languages = {
                "bg", "kk", "mk", "ru", "uk"
        };

        private static final Character.UnicodeBlock[] unicodeBlocks = {
                Character.UnicodeBlock.CYRILLIC,
                Character.UnicodeBlock.CYRILLIC_SUPPLEMENTARY
        };
    }

    private static final class GreekData {
        /**
         * With a Greek device, Greek strings take the CYRILLIC-style path and use their first
         * character directly.
         */
        private static final String[] languages = {
                "el"
        };

        private static final Character.UnicodeBlock[] unicodeBlocks = {
                Character.UnicodeBlock.GREEK, Character.UnicodeBlock.GREEK_EXTENDED
        };
    }

    private static final class HangulData {
        private static final String[] languages = {
                "ko"
        };

        /**
         * Includes the compatibility jamo block, so the consonant letters from
         * getHangulIndexLetter map back to HANGUL in the sorters.
         */
        private static final Character.UnicodeBlock[] unicodeBlocks = {
                Character.UnicodeBlock.HANGUL_JAMO,
                Character.UnicodeBlock.HANGUL_COMPATIBILITY_JAMO,
                Character.UnicodeBlock.HANGUL_SYLLABLES
        };
    }

    private static final class CjkData {
        private static final String[] languages = {
                "zh"
        };

        /**
         * Punctuation and compatibility blocks are mapped too, so a string that starts with one of
         * them is sent to the pinyin lookup and usually falls back to '#'.
         */
        private static final Character.UnicodeBlock[] unicodeBlocks = {
                Character.UnicodeBlock.CJK_COMPATIBILITY,
                Character.UnicodeBlock.CJK_COMPATIBILITY_FORMS,
                Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS,
                Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS_SUPPLEMENT,
                Character.UnicodeBlock.CJK_RADICALS_SUPPLEMENT,
                Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION,
                Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS,
                Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A,
                Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B
        };
    }

    private static final class JapaneseData {
        private static final String[] languages = {
                "ja"
        };

        /**
         * Both kana blocks map to JAPANESE, so hiragana strings go through the katakana range
         * checks as well.
         */
        private static final Character.UnicodeBlock[] unicodeBlocks = {
                Character.UnicodeBlock.HIRAGANA,
                Character.UnicodeBlock.KATAKANA,
                Character.UnicodeBlock.KATAKANA_PHONETIC_EXTENSIONS
        };
    }

    private static final class ArabicData {
        private static final String[] languages = {
                "ar", "fa", "ur"
        };

        /**
         * Like Hebrew and Thai, this script has no helper, so strings in the device's own script
         * are indexed by their first character.
         */
        private static final Character.UnicodeBlock[] unicodeBlocks = {
                Character.UnicodeBlock.ARABIC,
                Character.UnicodeBlock.ARABIC_PRESENTATION_FORMS_A,
                Character.UnicodeBlock.ARABIC_PRESENTATION_FORMS_B
        };
    }

    private static final class HebrewData {
        /**
         * Locale.getLanguage() reports Hebrew as "iw", so this code is the one that matches.
         */
        private static final String[] languages = {
                "iw"
        };

        private static final Character.UnicodeBlock[] unicodeBlocks = {
                Character.UnicodeBlock.HEBREW
        };
    }

    private static final class ThaiData {
        private static final String[] languages = {
                "th"
        };

        /**
         * Only the base Thai block is mapped; other characters fall to DEFAULT and get '#'.
         */
        private static final Character.UnicodeBlock[] unicodeBlocks = {
                Character.UnicodeBlock.THAI
        };
    }
}
