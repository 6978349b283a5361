/*
 * Reads the app's bundled per-country data. A zip in the raw resources is extracted into a "files"
 * subdirectory of the cache directory, and each loader then reads one extracted text file line by
 * line and picks the line for the country stored in AppPreferences, upper-cased. Category,
 * ringtone and statistic lines begin with a country code and colon and fall back to an "OT:" line.
 * Notifications are matched as JSON lines by quoted country code, then by country group, then by
 * "OT". The "get" variants pass a null context, which readDataLines replaces with the application
 * context. Until the archive is extracted, readDataLines logs an error and returns no lines.
 */
package com.obralix.ringtonefree.forphone.defaultdata;

import android.content.Context;
import android.os.Build;

import com.obralix.ringtonefree.forphone.MainApplication;
import com.obralix.ringtonefree.forphone.R;
import com.obralix.ringtonefree.forphone.model.Category;
import com.obralix.ringtonefree.forphone.model.Notify;
import com.obralix.ringtonefree.forphone.model.Ringtone;
import com.obralix.ringtonefree.forphone.prefs.AppPreferences;
import com.obralix.ringtonefree.forphone.utils.AppUtils;
import com.google.gson.Gson;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DefaultDataLoader {
    /**
     * Maps a group code to the countries it stands in for, written as one comma-delimited string
     * with leading and trailing commas. Only getNotifications consults it, through
     * findCountryGroup.
     */
    private final static Map<String, String> countryGroups = new HashMap<>();

    static {
        countryGroups.put("TW", ",CN,HK,");
        countryGroups.put("TP", ",BR,AO,");
        countryGroups.put("ES", ",AR,CO,CR,MX,PA,UY,EC,");
        countryGroups.put("NL", ",BE,");
    }

    /**
     * Entries are separated by ";" and the fields within an entry by "|". Each entry's "|" is
     * turned into ";" and split again, so "a|Pop;b|Rock" gives two categories built from (a, Pop)
     * and (b, Rock). An entry without exactly two fields is skipped silently, including one with
     * an empty last field, since split drops trailing empty strings.
     */
    private static List<Category> parseCategories(String line) {
        List<Category> categories = new ArrayList<>();
        String[] arrCategory = line.split(";");
        for(String categoryString : arrCategory) {
            categoryString = categoryString.replace("|", ";");
            String[] arrCategoryData = categoryString.split(";");
            if (arrCategoryData.length == 2) {
                Category category = Category.newCategory(arrCategoryData[0], arrCategoryData[1]);
                categories.add(category);
            }
        }
        return categories;
    }

    /**
     * Uses the same entry format as parseCategories, but each entry needs exactly three
     * "|"-separated fields. For example "x|Name|y" becomes Ringtone.newRingtone("x", "Name", "y"),
     * and any other entry is dropped.
     */
    private static List<Ringtone> parseRingtones(String line) {
        List<Ringtone> ringtones = new ArrayList<>();
        String[] arrRingtone = line.split(";");
        for(String ringtoneString : arrRingtone) {
            ringtoneString = ringtoneString.replace("|", ";");
            String[] arrData = ringtoneString.split(";");
            if (arrData.length == 3) {
                Ringtone ringtone = Ringtone.newRingtone(arrData[0], arrData[1], arrData[2]);
                ringtones.add(ringtone);
            }
        }
        return ringtones;
    }

    /**
     * Expects a "CODE:name1, name2" line. Every occurrence of "CODE:" is removed, not only the
     * prefix, and the names are split on commas and trimmed. Each ringtone gets only a name, with
     * empty first and third arguments.
     */
    public static List<Ringtone> parseRingtoneSet(String line, String country) {
        List<Ringtone> ringtones = new ArrayList<>();
        line = line.replace(country + ":", "");
        String[] names = line.split(",");
        // on first load the parsed names are also stored in the preferences
        Set<String> storedNames = AppPreferences.getInstance().getStringSet(country + "_NOTIFY");
        if (storedNames == null || storedNames.size() == 0) {
            for (String name : names) {
                storedNames.add(name.trim());
                Ringtone ringtone = Ringtone.newRingtone("", name.trim(), "");
                ringtones.add(ringtone);
            }
            Set<String> hashSet = new HashSet<>(storedNames);
            AppPreferences.getInstance().putStringSet(country + "_NOTIFY", hashSet);
        } else {
            // Once the preference holds names it is not rewritten, so later data changes do not
            // reach it; the returned list still comes from the current line.
            for (String name : names) {
                Ringtone ringtone = Ringtone.newRingtone("", name.trim(), "");
                ringtones.add(ringtone);
            }

        }
        return ringtones;
    }


    /**
     * Returns the key of the first group, in HashMap iteration order, whose member string contains
     * the code, and returns the code unchanged when no group has it. For example "MX" gives "ES",
     * while "TW" appears in no member string and so stays "TW".
     */
    private static String findCountryGroup(String country) {
        String countryGroup = country;
        for (Map.Entry<String, String> entry : countryGroups.entrySet()) {
            if (entry.getValue().contains(country)) {
                countryGroup = entry.getKey();
                break;
            }
        }
        return countryGroup;
    }

    public static void ensureDataFiles(Context context) {
        // Only the presence of notification.d is checked, as the sign that the archive was already
        // extracted. If it exists, nothing is extracted again, even if other files are absent.
        File folder = new File(AppUtils.getSubDirectory(context.getCacheDir(), "files"), "notification.d");
        if (!folder.exists()) {
            DefaultDataLoader.unzipDataFile(context);
        }
    }

    public static List<Category> getCategories() {
        return loadCategories(null);
    }

    /**
     * A line starting with the country code returns immediately. An "OT:" line is kept only as the
     * fallback for when no country line follows.
     */
    private static List<Category> loadCategories(Context context) {
        // The country is read once per call. startsWith matches the bare code without the colon,
        // and the last "OT:" line seen before a match is the one kept.
        String country = AppPreferences.getInstance().getCountry().toUpperCase();
        List<String> lines = readDataLines(context, "categories.d");
        List<Category> categories = new ArrayList<>();
        for (String line : lines) {
            if (line.startsWith("OT:")) {
                categories = parseCategories(line.replace("OT:", ""));
            }

            if (line.startsWith(country)) {
                return parseCategories(line.replace(country + ":", ""));
            }
        }
        return categories;
    }

    private static List<String> readDataLines(Context context, String fileName) {
        try {
            // A null context lets the public no-argument getters run without a caller context.
            if (context == null) {
                context = MainApplication.getInstance().getApplicationContext();
            }
            File basePath = AppUtils.getSubDirectory(context.getCacheDir(), "files");
            File dataFile = new File(basePath, fileName);
            // API 26 and later read through java.nio with the platform default charset. Older
            // versions go through readLines, whose InputStreamReader also uses the default
            // charset.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                return Files.readAllLines(dataFile.toPath(), Charset.defaultCharset());
            } else {
                return DefaultDataLoader.readLines(new FileInputStream(dataFile));
            }
        } catch (Exception e) {
            AppUtils.logException(e, "DefaultDataLoader", "loadDefaultData Error: " + fileName);
        }
        return new ArrayList<>();
    }


    public static List<Ringtone> getStatisticRingtones() {
        return loadStatisticRingtones(null);
    }

    public static List<Ringtone> loadStatisticRingtones(Context context) {
        String country = AppPreferences.getInstance().getCountry().toUpperCase();
        // Unlike the other loaders, the "OT" line is kept as raw text and parsed only if no
        // country line matches. As a result, the preference written by parseRingtoneSet is keyed
        // either by the real country or by "OT".
        String ot = "";
        List<String> lines = readDataLines(context, "statistic.d");
        for (String line : lines) {
            if (line.startsWith("OT:")) {
                ot = line.replace("OT:", "");
            }

            if (line.startsWith(country)) {
                return parseRingtoneSet(line, country);
            }
        }
        // Reached when no line starts with the country. The "OT:" prefix is already stripped, and
        // parseRingtoneSet then uses the "OT_NOTIFY" preference key.
        return parseRingtoneSet(ot, "OT");
    }

    public static List<Notify> getNotifications(Context context) {
        String country = AppPreferences.getInstance().getCountry().toUpperCase();
        String countryGroup = findCountryGroup(country);
        List<String> lines = readDataLines(context, "notification.d");
        // Lookup has three tiers: lines quoting the exact country, then lines quoting its group if
        // it differs, then lines quoting "OT". For "AR" with no "AR" lines, lines containing "ES"
        // in quotes are used. A country whose group is itself goes straight to "OT".
        List<Notify> notifications = parseNotifies(country, lines);
        if (notifications.isEmpty() && !countryGroup.equals(country)) {
            notifications = parseNotifies(countryGroup, lines);
        }
        notifications = notifications.isEmpty() ? parseNotifies("OT", lines) : notifications;
        return notifications;
    }


    /**
     * Shared by the top-download and top-new loaders. It uses the same country/OT selection as
     * loadCategories, with three-field entries parsed by parseRingtones.
     */
    private static List<Ringtone> loadRingtoneList(Context context, String fileName) {
        String country = AppPreferences.getInstance().getCountry().toUpperCase();
        List<String> lines = readDataLines(context, fileName);
        List<Ringtone> ringtones = new ArrayList<>();
        for (String line : lines) {
            if (line.startsWith("OT:")) {
                ringtones = parseRingtones(line.replace("OT:", ""));
            }

            if (line.startsWith(country)) {
                return parseRingtones(line.replace(country + ":", ""));
            }
        }
        return ringtones;
    }

    public static List<Ringtone> getTopDownRingtones() {
        return loadTopDownRingtones(null);
    }

    public static List<Ringtone> loadTopDownRingtones(Context context) {
        return loadRingtoneList(context, "topdown.d");
    }

    public static List<Ringtone> getTopNewRingtones() {
        return loadTopNewRingtones(null);
    }

    public static List<Ringtone> loadTopNewRingtones(Context context) {
        return loadRingtoneList(context, "topnew.d");
    }

    /**
     * Each line is expected to hold one JSON object. A line is taken if the quoted code appears
     * anywhere in it, not only in a country field, and it is parsed with a fresh Gson and
     * Notify.getGsonType().
     */
    private static List<Notify> parseNotifies(String country, List<String> lines) {
        List<Notify> notifies = new ArrayList<>();
        for (String line : lines) {
            if (line.contains("\"" + country + "\"")) {
                Notify notification = new Gson().fromJson(line, Notify.getGsonType());
                notifies.add(notification);
            }
        }
        return notifies;
    }

    /**
     * Reads to the end of the stream with the platform default charset and always closes the
     * stream. On a read error, the lines read so far are returned.
     */
    public static List<String> readLines(InputStream inputStream) {
        if (inputStream == null) {
            return new ArrayList<>();
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        List<String> lines = new ArrayList<>();
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        } catch (IOException e) {
            AppUtils.logException(e);
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                AppUtils.logException(e);
            }
        }
        return lines;
    }

    public static void unzipDataFile(Context context) {
        InputStream ins = null;
        try {
            File basePath = AppUtils.getSubDirectory(context.getCacheDir(), "files");
            // The canonical path resolves ".." parts and symlinks, so the prefix test on each
            // entry compares resolved locations.
            String folder = basePath.getCanonicalPath();
            ins = context.getResources().openRawResource(R.raw.data);
            ZipInputStream zipIs = new ZipInputStream(ins);
            ZipEntry ze = null;
            while ((ze = zipIs.getNextEntry()) != null) {
                String zEntryName = ze.getName();
                File file = new File(folder, zEntryName);
                // An entry whose resolved path falls outside the target folder throws
                // SecurityException, which the catch below logs. Extraction stops at that entry,
                // and entries already written remain.
                if (file.getCanonicalPath().startsWith(folder)) {
                    if (!file.exists()) file.createNewFile();
                    // FileOutputStream truncates an existing file, so extracting again overwrites
                    // earlier data.
                    FileOutputStream fout = new FileOutputStream(file);
                    BufferedOutputStream bufout = new BufferedOutputStream(fout);
                    byte[] buffer = new byte[2048];
                    int read = 0;
                    // Copies the current entry in 2048-byte chunks; read returns -1 at the end of
                    // the entry, not at the end of the archive.
                    while ((read = zipIs.read(buffer, 0, buffer.length)) != -1) {
                        bufout.write(buffer, 0, read);
                    }
                    zipIs.closeEntry();
                    bufout.close();
                    fout.flush();
                    fout.close();
                } else {
                    throw new SecurityException("FileZip Invalid");
                }
            }
            // Closing the ZipInputStream also closes the resource stream. The catch closes ins
            // itself only when an error cut this path short.
            zipIs.close();
        } catch (Exception e) {
            AppUtils.logException(e, "DefaultDataLoader", "unzipDataFile Error");
            if (ins != null) {
                try {
                    ins.close();
                } catch (Exception e1) {
                    AppUtils.logException(e1, "DefaultDataLoader", "unzipDataFile Error");
                }
            }
        }
    }
}
