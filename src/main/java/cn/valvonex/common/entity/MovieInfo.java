package cn.valvonex.common.entity;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppUtils;
import app.util.NetworkConstants;

public final class MovieInfo implements Parcelable {
    public static final Parcelable.Creator<MovieInfo> CREATOR = new Parcelable.Creator<MovieInfo>() {
        @Override
        public MovieInfo createFromParcel(Parcel parcel) {
            MovieInfo movieInfo = new MovieInfo();
            movieInfo.readFromParcel(parcel);
            return movieInfo;
        }

        @Override
        public MovieInfo[] newArray(int i) {
            return new MovieInfo[i];
        }
    };

    /**
     * Titles containing Chinese put the Chinese name first. Otherwise a Western-alias title, or
     * else the translated title, leads.
     */
    private static String formatEnglishChinese(String format, String translatedTitle, String targetLanguage,
            String sourceLanguage, String acrossLanguage) {
        if (hasChinese(format)) {
            return joinDistinct(pickChineseName(format, targetLanguage, sourceLanguage), translatedTitle, format);
        }
        return joinDistinct(isWesternAlias(format, sourceLanguage, acrossLanguage) ? format : translatedTitle,
                pickChineseName(format, targetLanguage, sourceLanguage), format);
    }

    /**
     * Callers in this class pass title, englishAka, chineseAka, country and language in that
     * order, whatever the parameter names say. A null or unrecognised order returns "".
     */
    public static String formatByOrder(String format, String translatedTitle, String targetLanguage, String sourceLanguage,
            String acrossLanguage, SubtitleMode order) {
        return SubtitleMode.chinese_english_original.equals(order)
                ? formatChineseFirst(format, translatedTitle, targetLanguage, sourceLanguage, acrossLanguage)
                : SubtitleMode.english_chinese_original.equals(order)
                ? formatEnglishChinese(format, translatedTitle, targetLanguage, sourceLanguage, acrossLanguage)
                : SubtitleMode.original_chinese_english.equals(order)
                ? formatOriginalChineseEnglish(format, translatedTitle, targetLanguage, sourceLanguage,
                acrossLanguage)
                : SubtitleMode.ce_original_chinese.equals(order)
                ? formatCeOriginalChinese(format, translatedTitle, targetLanguage, sourceLanguage, acrossLanguage)
                : "";
    }

    private static String formatOriginalChineseEnglish(String format, String translatedTitle, String targetLanguage,
            String sourceLanguage, String acrossLanguage) {
        return joinDistinct(format, pickChineseName(format, targetLanguage, sourceLanguage), translatedTitle);
    }

    public static String formatCeOriginalChinese(String format, String translatedTitle, String targetLanguage, String sourceLanguage, String acrossLanguage) {
        String translatedTitle2;
        // format2 keeps the title only when it is a mainland Chinese title, or when there is no
        // translated title and the title is a Western alias. Otherwise it is null, and the first
        // branch below builds the result.
        String format2 = (!isMainlandRegion(format, sourceLanguage)
                && (!AppUtils.isEmptyText(translatedTitle) || !isWesternAlias(format, sourceLanguage, acrossLanguage)))
                ? null
                : format;
        String pickChineseName = pickChineseName(null, targetLanguage, sourceLanguage);
        // This is the last entry of a " / "-separated list, used only when the list has two or
        // more entries. For example, "A / B / C" gives "C"; a single entry gives null.
        String[] split = targetLanguage != null ? targetLanguage.split(" / ") : null;
        String str = (split == null || split.length <= 1) ? null : split[split.length - 1];
        if (TextUtils.isEmpty(format2)) {
            if (!TextUtils.isEmpty(translatedTitle)) {
                str = translatedTitle;
            }
            translatedTitle2 = joinDistinct(pickChineseName, str, format);
        } else {
            if (!TextUtils.isEmpty(pickChineseName)) {
                str = pickChineseName;
            }
            translatedTitle2 = joinDistinct(format2, translatedTitle, str);
        }
        // The raw title is the final fallback when every part is empty.
        return !AppUtils.isEmptyText(translatedTitle2) ? translatedTitle2 : format;
    }

    /**
     * Returns the last segment of the second argument when that is non-empty, otherwise of the
     * first. A trailing slash is dropped first, so "/subject/1234/" gives "1234". A string whose
     * only slash is at index 0, such as "/abc", is returned unchanged. Null or empty input comes
     * back as is.
     */
    public static String lastPathSegment(String urlPath, String urlPath2) {
        int lastIndexOf;
        if (!TextUtils.isEmpty(urlPath2)) {
            urlPath = urlPath2;
        }
        if (!TextUtils.isEmpty(urlPath)) {
            if (urlPath.endsWith("/")) {
                urlPath = urlPath.substring(0, urlPath.length() - 1);
            }
            int lastIndexOf2 = urlPath.lastIndexOf("/");
            if (lastIndexOf2 > 0 && urlPath.length() > (lastIndexOf = lastIndexOf2 + 1)) {
                urlPath = urlPath.substring(lastIndexOf);
            }
        }
        return urlPath;
    }

    /**
     * Used when the detail JSON has both "title" and "imdb_id". Within also_known_as, the last
     * entry matching printableAsciiPattern sets englishAka, and the last non-matching one sets
     * chineseAka.
     */
    private void parseCompactJson(JSONObject parseDetailInfoJSON) {
        if (parseDetailInfoJSON.has("also_known_as")) {
            JSONArray optJSONArray = parseDetailInfoJSON.optJSONArray("also_known_as");
            int length = optJSONArray.length();
            for (int i2 = 0; i2 < length; i2++) {
                String optString6 = optJSONArray.optString(i2);
                if (optString6 != null) {
                    if (NetworkConstants.printableAsciiPattern.matcher(optString6).find()) {
                        this.englishAka = optString6;
                    } else {
                        this.chineseAka = optString6;
                    }
                }
            }
        }
        String joinArray9 = joinArrayField("actors", parseDetailInfoJSON);
        if (joinArray9.length() > 0 && !joinArray9.equals(this.cast)) {
            this.cast = joinArray9;
        }
        String joinArrayField = joinArrayField("country", parseDetailInfoJSON);
        if (joinArrayField.length() > 0 && !joinArrayField.equals(this.country)) {
            this.country = joinArrayField;
        }
        String joinArrayField2 = joinArrayField("directors", parseDetailInfoJSON);
        if (joinArrayField2.length() > 0 && !joinArrayField2.equals(this.directors)) {
            this.directors = joinArrayField2;
        }
        String joinArrayField3 = joinArrayField("genres", parseDetailInfoJSON);
        if (joinArrayField3.length() > 0 && !joinArrayField3.equals(this.genres)) {
            this.genres = joinArrayField3;
        }
        String optString7 = parseDetailInfoJSON.optString("imdb_id", "");
        if (optString7.length() > 0 && !optString7.equals(this.guid)) {
            this.guid = optString7;
        }
        String optString8 = parseDetailInfoJSON.optString("imdb_url", "");
        if (optString8.length() > 0 && !optString8.equals(this.pageUrl)) {
            this.pageUrl = optString8;
        }
        String joinArrayField4 = joinArrayField("language", parseDetailInfoJSON);
        if (joinArrayField4.length() > 0 && !joinArrayField4.equals(this.language)) {
            this.language = joinArrayField4;
        }
        // Only the presence of "plot" decides the source. An empty "plot" key means "plot_simple"
        // is not consulted.
        if (parseDetailInfoJSON.has("plot")) {
            String optString9 = parseDetailInfoJSON.optString("plot", "");
            if (optString9.length() > 0 && !optString9.equals(this.plot)) {
                this.plot = optString9;
            }
        } else {
            String optString10 = parseDetailInfoJSON.optString("plot_simple", "");
            if (optString10.length() > 0 && !optString10.equals(this.plot)) {
                this.plot = optString10;
            }
        }
        // The poster sets both image URLs directly; no larger variant is derived here.
        String optString11 = parseDetailInfoJSON.optString("poster", "");
        if (!AppUtils.isEmptyText(optString11)) {
            this.imageUrl = optString11;
            this.largeImageUrl = optString11;
        }
        // A zero or negative rating, or a missing one, keeps the stored value.
        double optDouble2 = parseDetailInfoJSON.optDouble("rating", 0.0d);
        if (optDouble2 > 0.0d && optDouble2 != this.rating) {
            this.rating = optDouble2;
        }
        int optInt4 = parseDetailInfoJSON.optInt("rating_count", 0);
        if (optInt4 > 0 && optInt4 != this.ratingCount) {
            this.ratingCount = optInt4;
        }
        String joinArrayField5 = joinArrayField("runtime", parseDetailInfoJSON);
        if (joinArrayField5.length() > 0 && !joinArrayField5.equals(this)) {
            this.duration = joinArrayField5;
            this.runtime = AppUtils.parseLeadingInt(joinArrayField5);
        }
        String optString12 = parseDetailInfoJSON.optString("title", "");
        if (optString12.length() > 0 && !optString12.equals(this.title)) {
            this.title = optString12;
        }
        String joinArrayField6 = joinArrayField("writers", parseDetailInfoJSON);
        if (joinArrayField6.length() > 0 && !joinArrayField6.equals(this.writers)) {
            this.writers = joinArrayField6;
        }
        int optInt5 = parseDetailInfoJSON.optInt("year", 0);
        if (optInt5 > 0 && optInt5 != this.year) {
            this.year = optInt5;
        }
        // englishAka is recomputed last because pickAkaEn depends on title, chineseAka, country
        // and language, which are all set above.
        this.englishAka = pickAkaEn(this.title, this.englishAka, this.chineseAka, this.country, this.language);
    }

    /**
     * Returns "" when the title is itself a Western alias, so no separate English alias is shown.
     * Otherwise name is kept only if it is Latin text; if not, the last Latin entry of the " /
     * "-separated list is used, trimmed.
     */
    public static String pickAkaEn(String title, String name, String episode, String category, String types) {
        if (isWesternAlias(title, category, types)) {
            return "";
        }
        if (AppUtils.isEmptyText(name) || !isLatinText(name)) {
            name = "";
        }
        if (name.length() == 0 && episode != null) {
            for (String str : episode.split(" / ")) {
                if (isLatinText(str)) {
                    name = str.trim();
                }
            }
        }
        return name;
    }

    /**
     * The given name survives only if it contains Chinese and the country is not excluded.
     * Otherwise the first " / " entry of the list is used, but only if it contains Chinese; else
     * the result is null.
     */
    private static String pickChineseName(String name, String episode, String category) {
        if (!isMainlandRegion(name, category)) {
            name = null;
        }
        if (name == null && episode != null) {
            String[] split = episode.split(" / ");
            if (split != null && split.length > 0 && hasChinese(split[0])) {
                name = split[0];
            }
        }
        return name;
    }

    /**
     * Passing null as the title means pickAkaEn never short-circuits on the Western check, since
     * isLatinText(null) is false.
     */
    private static String pickTitleOrFallback(String title, String englishAka, String chineseAka, String country, String language) {
        return !isWesternAlias(title, country, language) ? pickAkaEn(null, englishAka, chineseAka, country, language) : title;
    }

    // Derives the larger image variant from the poster URL path.
    private String buildPhotoUrl() {
        String str = this.imageUrl;
        // Returns null only when imageUrl is null. A path with /mpic/ maps to /lpic/, so
        // ".../mpic/p1.jpg" becomes ".../lpic/p1.jpg".
        if (str == null) {
            return null;
        }
        String from = "/mpic/";
        String to;
        if (str.contains("/mpic/")) {
            to = "/lpic/";
        } else {
            from = "/thumb/";
            if (str.contains("/icon/")) {
                from = "/icon/";
            } else if (str.contains("/small/")) {
                from = "/small/";
            }
            to = "/photo/";
        }
        return str.replace(from, to);
    }

    public static boolean hasChinese(String name) {
        if (TextUtils.isEmpty(name)) {
            return false;
        }
        return NetworkConstants.cjkTextPattern.matcher(name).find();
    }

    /**
     * Lowercases the text, then requires a printableAsciiPattern match and rejects a few short
     * words: "la " or "der " at the start, and " la ", " da ", " de ", " se " anywhere. For
     * example, "La Haine" is rejected.
     */
    public static boolean isLatinText(String name) {
        if (TextUtils.isEmpty(name)) {
            return false;
        }
        String lowerCase = name.toLowerCase();
        return NetworkConstants.printableAsciiPattern.matcher(lowerCase).find() && !lowerCase.startsWith("la ") && !lowerCase.contains(" la ") && !lowerCase.startsWith("der ") && !lowerCase.contains(" da ") && !lowerCase.contains(" de ") && !lowerCase.startsWith("mi ") && !lowerCase.contains(" se ");
    }

    // A Chinese title counts unless the country is Hong Kong, Taiwan or Japan.
    public static boolean isMainlandRegion(String str, String str2) {
        // A null country does not exclude a name; only hasChinese then decides.
        return (str2 == null || !(str2.contains("香港") || str2.contains("台湾") || str2.contains("日本"))) && hasChinese(str);
    }

    // A Latin title from one of the listed countries (or none) in English (or no language given).
    public static boolean isWesternAlias(String str, String str2, String str3) {
        return isLatinText(str) && (AppUtils.isEmptyText(str2) || str2.contains("英") || str2.contains("爱尔兰") || str2.contains("美") || str2.contains("加") || str2.contains("Canada") || str2.contains("澳") || str2.contains("德国") || str2.contains("瑞典") || str2.contains("挪威") || str2.contains("冰岛") || str2.contains("法国") || str2.contains("以色列") || str2.contains("印度") || str2.contains("比利时") || str2.contains("荷兰") || str2.contains("智利") || str2.contains("菲律宾") || str2.contains("新西兰")) && (AppUtils.isEmptyText(str3) || str3.contains("英"));
    }
    /**
     * Multi-value strings (cast, country, directors, writers, genres, language, pubDate, duration,
     * tags) hold newline-separated entries that display code turns into " / ". chineseAka may
     * itself be a " / " list.
     */
    public byte[] extraData;
    public String duration;
    public VideoRecord[] episodes;
    public String guid = null;
    public String title = null;
    public String pageUrl = null;
    public String imageUrl = null;
    public String largeImageUrl = null;
    public String website = null;
    public String country = null;

    public String writers = null;
    public String directors = null;
    public String pubDate = null;
    public String imdbId = null;
    public String chineseAka = null;

    public String language = null;
    public String cast = null;
    public double rating = 0.0d;
    public int ratingCount = 0;
    public String englishAka = null;

    public String searchKey = null;
    public String tags = null;

    public String genres = null;
    public int year = 0;

    public int runtime = 0;
    public String plot = null;

    /**
     * -1 is the default for both position and total.
     */
    public int position = -1;
    public int total = -1;
    public boolean watched = false;
    public boolean downloaded = false;

    public int createdTime = 0;
    public int sortOrder = 0;
    public long addedTime = 0L;
    public long updatedTime = 0L;
    public long lastPlayedTime = 0L;
    public long fileSize = 0L;

    /**
     * Fields are read in exactly the order writeToParcel writes them; Parcel carries no field
     * names. Adding, removing or reordering a field means making the same change at the same
     * position in both methods, or every later field is read wrong.
     */
    private void readFromParcel(Parcel parcel) {
        this.guid = parcel.readString();
        this.title = parcel.readString();
        this.pageUrl = parcel.readString();
        this.imageUrl = parcel.readString();
        this.largeImageUrl = parcel.readString();
        this.website = parcel.readString();
        this.country = parcel.readString();
        this.writers = parcel.readString();
        this.directors = parcel.readString();
        this.pubDate = parcel.readString();
        this.imdbId = parcel.readString();
        this.chineseAka = parcel.readString();
        this.language = parcel.readString();
        this.cast = parcel.readString();
        this.rating = parcel.readDouble();
        this.ratingCount = parcel.readInt();
        this.englishAka = parcel.readString();
        this.searchKey = parcel.readString();
        this.tags = parcel.readString();
        this.genres = parcel.readString();
        this.year = parcel.readInt();
        this.duration = parcel.readString();
        this.runtime = parcel.readInt();
        this.plot = parcel.readString();
        // writeTypedArray records a null array, and createTypedArray then returns null, so
        // episodes may be null after unparceling.
        this.episodes = parcel.createTypedArray(VideoRecord.CREATOR);
        this.position = parcel.readInt();
        this.total = parcel.readInt();
        this.watched = parcel.readInt() != 0;
        this.downloaded = parcel.readInt() != 0;
        this.createdTime = parcel.readInt();
        this.sortOrder = parcel.readInt();
        this.addedTime = parcel.readLong();
        this.updatedTime = parcel.readLong();
        this.lastPlayedTime = parcel.readLong();
        this.fileSize = parcel.readLong();
        this.extraData = parcel.createByteArray();
    }

    /**
     * Returns "" when the key is absent, so the length checks at the call sites leave the field
     * untouched.
     */
    private String joinArrayField(String str, JSONObject jSONObject) {
        return jSONObject.has(str) ? AppUtils.joinJsonArray(jSONObject.optJSONArray(str), "\n", null) : "";
    }

    private static String formatChineseFirst(String format, String translatedTitle, String targetLanguage, String sourceLanguage, String acrossLanguage) {
        return joinDistinct(pickChineseName(format, targetLanguage, sourceLanguage), translatedTitle, format);
    }

    /**
     * Drops later values that equal an earlier one ignoring case, then drops null or empty values,
     * and joins the rest with " / ". For example, ("Alien", "alien", "异形") gives "Alien / 异形".
     */
    private static String joinDistinct(String title, String str, String str2) {
        if (title != null && title.equalsIgnoreCase(str)) {
            str = null;
        }
        if (title != null && title.equalsIgnoreCase(str2)) {
            str2 = null;
        }
        if (str != null && str.equalsIgnoreCase(str2)) {
            str2 = null;
        }
        List<String> arrayList = new ArrayList<>(3);
        if (!TextUtils.isEmpty(title)) {
            arrayList.add(title);
        }
        if (!TextUtils.isEmpty(str)) {
            arrayList.add(str);
        }
        if (!TextUtils.isEmpty(str2)) {
            arrayList.add(str2);
        }
        return AppUtils.joinList(arrayList, " / ");
    }

    /**
     * Handles three JSON shapes. A title plus imdb_id goes to parseCompactJson. A title with
     * "attrs" reads nested arrays, and a title without "attrs" reads flat keys. Most fields are
     * overwritten only by a non-empty, different value, so repeated calls accumulate data.
     */
    public void parseDetailJson(JSONObject jSONObject) {
        String optString2;
        String optString3;
        String optString8;
        String optString12;
        String optString13;
        String optString14;
        if (jSONObject.has("title")) {
            if (jSONObject.has("imdb_id")) {
                parseCompactJson(jSONObject);
                return;
            }
            String optString16 = jSONObject.optString("id");
            // The guid is replaced only when it is empty or looks like a path. lastPathSegment
            // prefers the existing guid, so a path guid such as "/movie/1234/" becomes "1234", and
            // "id" is used only when the guid is empty.
            if (TextUtils.isEmpty(this.guid) || this.guid.contains("/")) {
                this.guid = lastPathSegment(optString16, this.guid);
            }
            if (jSONObject.has("attrs")) {
                JSONObject optJSONObject = jSONObject.optJSONObject("attrs");
                String optString17 = jSONObject.optString("title");
                if (optString17.length() > 0 && !optString17.equals(this.title)) {
                    this.title = optString17;
                }
                String optString18 = jSONObject.optString("alt_title");
                if (optString18.length() > 0 && !optString18.equals(this.chineseAka)) {
                    this.chineseAka = optString18;
                }
                JSONArray optJSONArray = optJSONObject.optJSONArray("title");
                if (optJSONArray != null) {
                    int length = optJSONArray.length();
                    // The first Latin entry wins here (break), whereas the flat "aka" loop below
                    // keeps the last match.
                    for (int i = 0; i < length; i++) {
                        optString13 = optJSONArray.optString(i);
                        if (NetworkConstants.printableAsciiPattern.matcher(optString13).find()) {
                            if (!optString13.equals(this.englishAka)) {
                                this.englishAka = optString13;
                            }
                            break;
                        }
                    }
                }
                optString2 = AppUtils.joinJsonArray(optJSONObject.optJSONArray("cast"), "\n", null);
                if (optString2.length() > 0 && !optString2.equals(this.cast)) {
                    this.cast = optString2;
                }
                String cast2 = AppUtils.joinJsonArray(optJSONObject.optJSONArray("country"), "\n", null);
                if (cast2.length() > 0 && !cast2.equals(this.country)) {
                    this.country = cast2;
                }
                String directors2 = AppUtils.joinJsonArray(optJSONObject.optJSONArray("director"), "\n", null);
                if (directors2.length() > 0 && !directors2.equals(this.directors)) {
                    this.directors = directors2;
                }
                String language2 = AppUtils.joinJsonArray(optJSONObject.optJSONArray("language"), "\n", null);
                if (language2.length() > 0 && !language2.equals(this.language)) {
                    this.language = language2;
                }
                String pubdate = AppUtils.joinJsonArray(optJSONObject.optJSONArray("pubdate"), "\n", null);
                if (pubdate.length() > 0 && !pubdate.equals(this.pubDate)) {
                    this.pubDate = pubdate;
                }
                JSONArray optJSONArray2 = optJSONObject.optJSONArray("movie_duration");
                if (optJSONArray2 != null && optJSONArray2.length() > 0) {
                    String duration2 = AppUtils.joinJsonArray(optJSONArray2, "\n", null);
                    if (duration2.length() > 0 && !duration2.equals(this.duration)) {
                        this.duration = duration2;
                    }
                    // runtime always follows the stored duration, even when the new duration
                    // equals the old one.
                    int parseLeadingInt = AppUtils.parseLeadingInt(this.duration);
                    if (parseLeadingInt != this.runtime) {
                        this.runtime = parseLeadingInt;
                    }
                }
                String types = AppUtils.joinJsonArray(optJSONObject.optJSONArray("movie_type"), "\n", null);
                if (types.length() > 0 && !types.equals(this.genres)) {
                    this.genres = types;
                }
                JSONArray optJSONArray3 = optJSONObject.optJSONArray("year");
                if (optJSONArray3 != null && optJSONArray3.length() > 0) {
                    String optString19 = optJSONArray3.optString(0);
                    int parseLeadingInt2 = AppUtils.parseLeadingInt(optString19);
                    if (optString19.length() > 0 && parseLeadingInt2 != this.year) {
                        this.year = parseLeadingInt2;
                    }
                }
            } else {
                // original_title is preferred for title, and the localized "title" goes to
                // chineseAka.
                String optString20 = jSONObject.optString("original_title");
                if (optString20.length() == 0) {
                    optString20 = jSONObject.optString("title");
                }
                if (optString20.length() > 0 && !optString20.equals(this.title)) {
                    this.title = optString20;
                }
                String optString21 = jSONObject.optString("title");
                if (optString21.length() > 0 && !optString21.equals(this.chineseAka)) {
                    this.chineseAka = optString21;
                }
                if (jSONObject.has("aka")) {
                    JSONArray optJSONArray4 = jSONObject.optJSONArray("aka");
                    int length2 = optJSONArray4.length();
                    for (int i2 = 0; i2 < length2; i2++) {
                        String optString22 = optJSONArray4.optString(i2);
                        if (NetworkConstants.printableAsciiPattern.matcher(optString22).find() && !optString22.equals(this.englishAka)) {
                            this.englishAka = optString22;
                        }
                    }
                    // Merges the aka list into chineseAka without repeating it. For example,
                    // chineseAka "异形" with aka ["Alien","异形"] gives "异形 / Alien". If the name is
                    // at index 0, the list is used as is; if it is missing, it is prefixed to the
                    // whole list.
                    if (optJSONArray4.length() > 0) {
                        int indexOfIgnoreCase = AppUtils.indexOfIgnoreCase(optJSONArray4, this.chineseAka);
                        if (indexOfIgnoreCase == -1) {
                            optString14 = this.chineseAka + " / " + AppUtils.joinJsonArray(optJSONArray4, " / ", null);
                        } else if (indexOfIgnoreCase > 0) {
                            optString14 = this.chineseAka + " / " + AppUtils.joinJsonArrayExcept(optJSONArray4, " / ", null, indexOfIgnoreCase);
                        } else {
                            optString14 = AppUtils.joinJsonArray(optJSONArray4, " / ", null);
                        }
                        if (optString14.length() > 0 && !optString14.equals(this.chineseAka)) {
                            this.chineseAka = optString14;
                        }
                    }
                }
                // "casts" is preferred over "actors". Entries are objects, and their "name" values
                // are joined with newlines.
                optString2 = AppUtils.joinJsonArray(jSONObject.optJSONArray(!jSONObject.has("casts") ? "actors" : "casts"), "\n", "name");
                if (optString2.length() > 0 && !optString2.equals(this.cast)) {
                    this.cast = optString2;
                }
                String cast3 = AppUtils.joinJsonArray(jSONObject.optJSONArray("countries"), "\n", null);
                if (cast3.length() > 0 && !cast3.equals(this.country)) {
                    this.country = cast3;
                }
                String directors3 = AppUtils.joinJsonArray(jSONObject.optJSONArray("directors"), "\n", "name");
                if (directors3.length() > 0 && !directors3.equals(this.directors)) {
                    this.directors = directors3;
                }
                JSONArray optJSONArray5 = jSONObject.optJSONArray("subtype");
                // Whenever "subtype" is an array, it is stored into language in place of
                // "languages".
                JSONArray str = optJSONArray5 == null ? jSONObject.optJSONArray("languages") : optJSONArray5;
                optString3 = AppUtils.joinJsonArray(str, "\n", null);
                if (optString3.length() > 0 && !optString3.equals(this.language)) {
                    this.language = optString3;
                }
                // The release date comes from "pubdates", then "pubdate", and otherwise from the
                // "mainland_pubdate" string.
                if (jSONObject.has("pubdates") || jSONObject.has("pubdate")) {
                    JSONArray optJSONArray6 = jSONObject.optJSONArray("pubdates");
                    if (optJSONArray6 == null) {
                        optJSONArray6 = jSONObject.optJSONArray("pubdate");
                    }
                    optString8 = AppUtils.joinJsonArray(optJSONArray6, "\n", null);
                    if (optString8.length() > 0 && !optString8.equals(this.pubDate)) {
                        this.pubDate = optString8;
                    }
                } else {
                    optString8 = jSONObject.optString("mainland_pubdate");
                    if (optString8.length() > 0 && !optString8.equals(this.pubDate)) {
                        this.pubDate = optString8;
                    }
                }
                String duration3 = AppUtils.joinJsonArray(jSONObject.optJSONArray("durations"), "\n", null);
                if (duration3.length() > 0) {
                    if (duration3.length() > 0 && !duration3.equals(this.duration)) {
                        this.duration = duration3;
                    }
                    int parseLeadingInt3 = AppUtils.parseLeadingInt(this.duration);
                    if (parseLeadingInt3 != this.runtime) {
                        this.runtime = parseLeadingInt3;
                    }
                }
                String types2 = AppUtils.joinJsonArray(jSONObject.optJSONArray("genres"), "\n", null);
                if (types2.length() > 0 && !types2.equals(this.genres)) {
                    this.genres = types2;
                }
                if (jSONObject.has("year")) {
                    int parseLeadingInt4 = AppUtils.parseLeadingInt(jSONObject.optString("year"));
                    if (parseLeadingInt4 != this.year) {
                        this.year = parseLeadingInt4;
                    }
                }
            }
            if (jSONObject.has("image")) {
                String optString23 = jSONObject.optString("image");
                // Rewrites the size segment before storing: /spic/ becomes /mpic/, and /small/ or
                // /icon/ becomes /thumb/. indexOf > 0 means a segment at index 0 is left alone.
                // The large variant is then derived from the stored imageUrl.
                if (optString23.indexOf("/spic/") > 0) {
                    optString23 = optString23.replace("/spic/", "/mpic/");
                } else if (optString23.indexOf("/small/") > 0) {
                    optString23 = optString23.replace("/small/", "/thumb/");
                } else if (optString23.indexOf("/icon/") > 0) {
                    optString23 = optString23.replace("/icon/", "/thumb/");
                }
                if (optString23.length() > 0 && !optString23.equals(this.imageUrl)) {
                    this.imageUrl = optString23;
                }

                if (!AppUtils.isEmptyText(this.imageUrl)) {
                    optString12 = this.buildPhotoUrl();
                    if (!AppUtils.isEmptyText(optString12)) {
                        this.largeImageUrl = optString12;
                    }
                }
            } else if (jSONObject.has("images") || jSONObject.has("pic")) {
                // "images" wins over "pic". "medium" is assigned after "normal", so it overrides
                // it when both are present.
                JSONObject optJSONObject2 = jSONObject.optJSONObject("images");
                if (optJSONObject2 == null) {
                    optJSONObject2 = jSONObject.optJSONObject("pic");
                }
                String optString24 = optJSONObject2.optString("normal");
                if (!AppUtils.isEmptyText(optString24)) {
                    this.imageUrl = optString24;
                }
                String optString25 = optJSONObject2.optString("medium");
                if (!AppUtils.isEmptyText(optString25)) {
                    this.imageUrl = optString25;
                }
                String optString26 = optJSONObject2.optString("large");
                if (!AppUtils.isEmptyText(optString26)) {
                    this.largeImageUrl = optString26;
                }
            }
            String replace = jSONObject.optString("alt").replace("/movie/", "/subject/");
            if (replace.length() > 0 && !replace.equals(this.pageUrl)) {
                this.pageUrl = replace;
            }
            if (jSONObject.has("rating")) {
                JSONObject optJSONObject3 = jSONObject.optJSONObject("rating");
                if (optJSONObject3 != null) {
                    // The rater count falls back from numRaters, to the top-level ratings_count,
                    // to rating.count. Unlike most fields, a final 0 is still stored.
                    int optInt = optJSONObject3.optInt("numRaters");
                    if (optInt == 0) {
                        optInt = jSONObject.optInt("ratings_count");
                    }
                    if (optInt == 0) {
                        optInt = optJSONObject3.optInt("count");
                    }
                    if (optInt != this.ratingCount) {
                        this.ratingCount = optInt;
                    }
                    // optDouble yields NaN for a missing key, so "value" is tried next. If both
                    // are missing, rating becomes NaN, and getStarRating then shows nothing
                    // because NaN > 0 is false.
                    double optDouble = optJSONObject3.optDouble("average");
                    if (Double.isNaN(optDouble)) {
                        optDouble = optJSONObject3.optDouble("value");
                    }
                    if (optDouble != this.rating) {
                        this.rating = optDouble;
                    }
                }
            }
            if (jSONObject.has("author")) {
                String joinArray = AppUtils.joinJsonArray(jSONObject.optJSONArray("author"), "\n", "name");
                if (joinArray.length() > 0 && !joinArray.equals(this.writers)) {
                    this.writers = joinArray;
                }
            } else if (jSONObject.has("writers")) {
                String joinArray2 = AppUtils.joinJsonArray(jSONObject.optJSONArray("writers"), "\n", "name");
                if (!(joinArray2.length() <= 0 || joinArray2.length() <= 0 || joinArray2.equals(this.writers))) {
                    this.writers = joinArray2;
                }
            }
            if (jSONObject.has("tags")) {
                String joinArray3 = AppUtils.joinJsonArray(jSONObject.optJSONArray("tags"), "\n", "name");
                if (joinArray3.length() > 0 && !joinArray3.equals(this.tags)) {
                    this.tags = joinArray3;
                }
            }
            // The plot is always overwritten, with "summary" preferred over "intro". If neither
            // key exists, it becomes "".
            this.plot = jSONObject.optString(jSONObject.has("summary") ? "summary" : "intro");
            this.englishAka = pickAkaEn(this.title, this.englishAka, this.chineseAka, this.country, this.language);
            return;
        }
        // This path runs only for objects without "title". "m" fills an empty guid; otherwise
        // "msg" replaces a title that is empty or equal to the guid.
        String str2 = this.guid;
        if ((str2 == null || str2.length() == 0) && jSONObject.has("m")) {
            this.guid = jSONObject.optString("m");
        } else if (TextUtils.isEmpty(this.title) || TextUtils.equals(this.guid, this.title)) {
            String optString27 = jSONObject.optString("msg");
            if (optString27.length() > 0) {
                this.title = optString27;
            }
        }
    }

    /**
     * Reads the short keys that toJson writes. Absent strings become "" and an absent year becomes
     * 0. toJson stores largeImageUrl under "i", which is read back into imageUrl and then
     * re-derived.
     */
    public void parseShortJson(JSONObject jSONObject) {
        this.guid = jSONObject.optString("m");
        if (AppUtils.isEmptyText(this.guid)) {
            this.guid = jSONObject.optString("id");
        }
        this.title = jSONObject.optString("t");
        this.englishAka = jSONObject.optString("ae");
        this.chineseAka = jSONObject.optString("az");
        this.language = jSONObject.optString("la");
        this.year = jSONObject.optInt("y");
        this.imageUrl = jSONObject.optString("i");
        this.updateImageUrl();
        this.pageUrl = jSONObject.optString("u");
        this.duration = jSONObject.optString("l");
        this.genres = jSONObject.optString("s");
        // The title falls back to the guid, with a "blv-" prefix removed; for example, "blv-abc"
        // gives "abc".
        if (!AppUtils.isEmptyText(this.guid) && AppUtils.isEmptyText(this.title)) {
            this.title = this.guid.startsWith("blv-") ? this.guid.substring(4) : this.guid;
        }
    }

    /**
     * Only country and language are made non-null here.
     */
    public void normalizeEmptyFields() {
        if (this.country == null) {
            this.country = "";
        }
        if (this.language == null) {
            this.language = "";
        }
    }

    /**
     * The output is a title line, a star line, a meta line ("duration / year / country / language
     * " with a trailing space), then a genre line. omitTitle also drops duration and year, because
     * they are gathered inside the title block. prettyFormat keeps only the first duration entry.
     */
    public String buildSummary(boolean prettyFormat, boolean omitTitle) {
        String str;
        String translatedTitle = "";
        List<String> sections = new ArrayList<>(4);
        if (!omitTitle) {
            translatedTitle = this.chineseAka == null ? "" : this.chineseAka;
            if (this.title != null && this.title.length() > 0) {
                // The title is prefixed to chineseAka unless it is already one of its " / "
                // entries. For example, "Alien" with "异形" gives "Alien / 异形".
                if (translatedTitle == null || translatedTitle.length() <= 0) {
                    translatedTitle = this.title;
                } else if (!this.chineseAka.equalsIgnoreCase(this.title) &&
                        !translatedTitle.toLowerCase().contains(this.title.toLowerCase() + " / ") &&
                        !translatedTitle.toLowerCase().contains(" / " + this.title.toLowerCase())) {
                    translatedTitle = this.title + " / " + translatedTitle;
                }
            }
            // englishAka is appended only when the title text does not already contain it,
            // ignoring case.
            if (this.englishAka != null && this.englishAka.length() > 0 &&
                    !translatedTitle.toLowerCase().contains(this.englishAka.toLowerCase())) {
                str = this.englishAka;
            } else {
                str = "";
            }
            String translatedTitle2 = (translatedTitle == null || translatedTitle.length() == 0) &&
                    (str == null || str.length() == 0) ? "" :
                    ((translatedTitle.length() > 0 && str.length() > 0) ? (translatedTitle + " / ") :
                            translatedTitle) + str + "\n";

            String formattedDuration = "";
            if (this.duration != null && this.duration.length() > 0) {
                if (prettyFormat) {
                    formattedDuration = this.duration.split("\n")[0];
                } else {
                    formattedDuration = this.duration.replace("\n", " / ");
                }
            }

            if (formattedDuration.length() > 0) {
                sections.add(formattedDuration);
            }

            // The year takes precedence; pubDate is used only when year is 0 or less.
            String t2 = this.year > 0 ? String.valueOf(this.year) : "";
            if (t2.length() == 0 && this.pubDate != null && this.pubDate.length() > 0) {
                t2 = this.pubDate.replace("\n", " / ");
            }

            if (t2.length() > 0) {
                sections.add(t2);
            }
            translatedTitle = translatedTitle2;
        }

        String countryField = "";
        if (this.country != null && this.country.length() > 0) {
            countryField = this.country.replace("\n", " / ");
        }

        if (countryField.length() > 0) {
            sections.add(countryField);
        }

        String languageField = "";
        if (this.language != null && this.language.length() > 0) {
            languageField = this.language.replace("\n", " / ");
        }

        if (languageField.length() > 0) {
            sections.add(languageField);
        }

        String metaLine = "";
        if (sections.size() > 0) {
            metaLine = AppUtils.joinList(sections, " / ") + " ";
        }

        String genreLine = "";
        if (this.genres != null && this.genres.length() > 0) {
            genreLine = this.genres.replace("\n", " / ") + "\n";
        }

        String starRating = this.getStarRating();
        if (AppUtils.anyNotBlank(starRating)) {
            starRating += "\n";
        }

        return (omitTitle ? "" : translatedTitle) + starRating + metaLine + genreLine;
    }

    /**
     * Writers are left out when hideWriter is true. Each present line ends with "\n".
     */
    public String buildCredits(boolean hideWriter) {
        String writerLine = "";
        if (!hideWriter && this.writers != null && this.writers.length() > 0) {
            writerLine = ("创作：" + this.writers.replace("\n", " / ") + "\n");
        }

        String directorLine = "";
        if (this.directors != null && this.directors.length() > 0) {
            directorLine = "导演：" + this.directors.replace("\n", " / ") + "\n";
        }

        String castLine = "";
        if (this.cast != null && this.cast.length() > 0) {
            castLine = "演出：" + this.cast.replace("\n", " / ") + "\n";
        }

        return ((hideWriter ? "" : writerLine) + directorLine) + castLine;
    }

    /**
     * With a Chinese name, the result is the name plus " " and the alias or title. Without one, it
     * is the alias plus " " and the title, with the alias dropped when it equals the title
     * ignoring case.
     */
    public String getDisplayTitle() {
        String title = this.title == null ? "" : this.title;
        String str = this.chineseAka;
        String str2 = this.country;
        String chineseName = pickChineseName(title, str, str2);
        String itemTitleOrFallback = pickTitleOrFallback(this.title, this.englishAka, str, str2, this.language);
        if (TextUtils.isEmpty(chineseName)) {
            StringBuilder sb = new StringBuilder();
            if (!TextUtils.isEmpty(itemTitleOrFallback) && !title.equalsIgnoreCase(itemTitleOrFallback)) {
                itemTitleOrFallback = itemTitleOrFallback + " ";
            } else {
                itemTitleOrFallback = "";
            }
            sb.append(itemTitleOrFallback);
            sb.append(title);
            return sb.toString();
        }
        StringBuilder sb2 = new StringBuilder();
        sb2.append(chineseName);
        sb2.append(!TextUtils.isEmpty(itemTitleOrFallback) ? " " + itemTitleOrFallback : "");
        return sb2.toString();
    }

    public String getTitleWithYear() {
        String displayTitle = this.getDisplayTitle();
        // For example, a display title "异形 Alien" and year 1979 give "异形 Alien (1979)". A year of
        // 0 adds nothing.
        return this.year > 0 ? displayTitle + " ("  + this.year + ")" : displayTitle;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the short keys read by parseShortJson. putOpt skips null values. When minimal is
     * true, only "m", "t" and "v" are written. A JSONException is swallowed, so a partly filled
     * object may be returned.
     */
    public JSONObject toJson(JSONObject jSONObject, VideoRecord[] videoRecordArr, boolean minimal) {
        if (jSONObject == null) {
            jSONObject = new JSONObject();
        }
        try {
            jSONObject.putOpt("m", this.guid);
            jSONObject.putOpt("t", this.title);
            if (!minimal) {
                if (!AppUtils.isEmptyText(this.englishAka)) {
                    jSONObject.putOpt("ae", this.englishAka);
                }
                if (!AppUtils.isEmptyText(this.chineseAka)) {
                    jSONObject.putOpt("az", this.chineseAka);
                }
                if (!AppUtils.isEmptyText(this.language)) {
                    jSONObject.putOpt("la", this.language);
                }
                if (this.year != 0) {
                    jSONObject.put("y", this.year);
                }
                if (!AppUtils.isEmptyText(this.largeImageUrl)) {
                    jSONObject.putOpt("i", this.largeImageUrl);
                }
                if (!AppUtils.isEmptyText(this.pageUrl)) {
                    jSONObject.putOpt("u", this.pageUrl);
                }
                if (!AppUtils.isEmptyText(this.duration)) {
                    jSONObject.putOpt("l", this.duration);
                }
                if (!AppUtils.isEmptyText(this.genres)) {
                    jSONObject.putOpt("s", this.genres);
                }
            }
            if (videoRecordArr != null) {
                JSONArray jSONArray = new JSONArray();
                jSONObject.put("v", jSONArray);
                for (int i = 0; i < videoRecordArr.length; i++) {
                    jSONArray.put(videoRecordArr[i].toJson(null));
                }
            }
        } catch (JSONException e) {
        }
        return jSONObject;
    }

    /**
     * Returns null for "blv-" guids. A "tt" prefix selects the IMDB label.
     */
    public String getImdbLink() {
        if (this.guid.startsWith("blv-")) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(this.guid.startsWith("tt") ? "IMDB " : "豆瓣");
        sb.append(this.guid);
        return sb.toString();
    }

    public String getPageUrl() {
        if (AppUtils.isEmptyText(this.pageUrl)) {
            // An all-digit guid maps to a subject page, and any other guid becomes a query string.
            // The result is cached in pageUrl, so later guid changes are not reflected.
            if (this.guid.matches("^\\d+$")) {

                this.pageUrl = "https://m.douban.com/movie/subject/" + this.guid + "/";
            } else {
                this.pageUrl = "https://app.videosite.example/movies/?" + this.guid;
            }
        }
        return this.pageUrl;
    }

    /**
     * Keeps the scheme, host and last path segment. For example, a last segment of "p1.jpg"
     * becomes "/view/photo/raw/public/p1.jpg" on the same host.
     */
    public String getRawImageUrl() {
        String url = imageUrl;
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        Uri uri = Uri.parse(url);
        return uri.getScheme() + "://" + uri.getHost() + "/view/photo/raw/public/" + uri.getLastPathSegment();
    }

    /**
     * Bands: 8.5 and above gives five marks, 7.5 four, 5.5 three, and anything above 0 two. For
     * example, 7.9 gives four marks followed by "（7.9 / 10）".
     */
    public String getStarRating() {
        String str = "";
        if (this.rating > 0) {
            if (this.rating >= 8.5d) {
                str = "☆☆☆☆☆";
            } else if (this.rating >= 7.5d) {
                str = "☆☆☆☆";
            } else if (this.rating >= 5.5d) {
                str = "☆☆☆";
            } else if (this.rating > 0.0d) {
                str = "☆☆";
            }
            str = str + "（" + String.format("%.1f", Double.valueOf(this.rating)) + " / 10）";
        }
        return str;
    }

    /**
     * When decodeEntities is true, the plot is left out and only the tags line is returned.
     */
    public String getPlotText(boolean decodeEntities) {
        String tagsField = "";
        if (this.tags != null && this.tags.length() > 0) {
            tagsField = this.tags.replace("\n", " / ") + "\n";
        }
        String plotField = "";
        if (!decodeEntities && this.plot != null) {
            plotField = tagsField + (tagsField.length() > 0 ? "\n" : "") + this.plot;
        } else {
            plotField = tagsField;
        }

        return plotField;
    }

    /**
     * This call has a side effect: englishAka is overwritten with the recomputed alias.
     */
    public String getFormattedTitle(SubtitleMode order) {
        String title = this.title;
        String language = this.language;
        String country = this.country;
        String englishAka2 = pickAkaEn(title, this.englishAka, this.chineseAka, country, language);
        this.englishAka = englishAka2;
        return formatByOrder(title, englishAka2, this.chineseAka, country, language, order);
    }

    /**
     * largeImageUrl becomes null when imageUrl is null.
     */
    public void updateImageUrl() {
        this.largeImageUrl = this.buildPhotoUrl();
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The write order must mirror readFromParcel field for field, including the int encoding
        // of the two booleans.
        parcel.writeString(this.guid);
        parcel.writeString(this.title);
        parcel.writeString(this.pageUrl);
        parcel.writeString(this.imageUrl);
        parcel.writeString(this.largeImageUrl);
        parcel.writeString(this.website);
        parcel.writeString(this.country);
        parcel.writeString(this.writers);
        parcel.writeString(this.directors);
        parcel.writeString(this.pubDate);
        parcel.writeString(this.imdbId);
        parcel.writeString(this.chineseAka);
        parcel.writeString(this.language);
        parcel.writeString(this.cast);
        parcel.writeDouble(this.rating);
        parcel.writeInt(this.ratingCount);
        parcel.writeString(this.englishAka);
        parcel.writeString(this.searchKey);
        parcel.writeString(this.tags);
        parcel.writeString(this.genres);
        parcel.writeInt(this.year);
        parcel.writeString(this.duration);
        parcel.writeInt(this.runtime);
        parcel.writeString(this.plot);
        parcel.writeTypedArray(this.episodes, i);
        parcel.writeInt(this.position);
        parcel.writeInt(this.total);
        parcel.writeInt(this.watched ? 1 : 0);
        parcel.writeInt(this.downloaded ? 1 : 0);
        parcel.writeInt(this.createdTime);
        parcel.writeInt(this.sortOrder);
        parcel.writeLong(this.addedTime);
        parcel.writeLong(this.updatedTime);
        parcel.writeLong(this.lastPlayedTime);
        parcel.writeLong(this.fileSize);
        parcel.writeByteArray(this.extraData);
    }

    @Override
    public String toString() {
        return "\nGuid: " + this.guid + "\nTitle: " + this.title + "\nPageUrl: " + this.pageUrl + "\nimageUrl: " + this.imageUrl + "\n" + this.largeImageUrl + "\nwebsite: " + this.website + "\ncountry: " + this.country + "\nwriter: " + this.writers + "\ndirector: " + this.directors + "\npubDate: " + this.pubDate + "\nimdb: " + this.imdbId + "\nakaZhs: " + this.chineseAka + "\nlanguage: " + this.language + "\ncast: " + this.cast + "\nrating: " + this.rating + "\nraters: " + this.ratingCount + "\nakaEn: " + this.englishAka + "\nsearchKey: " + this.searchKey + "\ntags: " + this.tags + "\ntypes: " + this.genres + "\nofYear: " + this.year + "\nduration: " + this.duration + "\nruntime: " + this.runtime;
    }
}
