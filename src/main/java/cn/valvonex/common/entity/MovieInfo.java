/*
 * Holds one movie's metadata and turns it into display text. parseDetailJson fills the public
 * fields from a detail object and hands objects carrying both "title" and "imdb_id" to
 * parseCompactJson; parseShortJson reads the short-key object that toJson writes. Most parse steps
 * overwrite a field only with a non-empty, different value, and both title-bearing detail paths
 * finish by passing englishAka through pickAkaEn. The static helpers choose among the
 * pickChineseName result, an alias isLatinText accepts and the original title, using country and
 * language text, and join them with " / " through joinDistinct. writeToParcel and readFromParcel
 * must keep the same field order.
 */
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
    /**
     * Rebuilds an instance with the no-argument constructor, then reads fields in the order
     * writeToParcel wrote them.
     */
    public static final Parcelable.Creator<MovieInfo> CREATOR = new Parcelable.Creator<MovieInfo>() {
        @Override
        public MovieInfo createFromParcel(Parcel parcel) {
            MovieInfo movieInfo = new MovieInfo();
            movieInfo.readFromParcel(parcel);
            return movieInfo;
        }

        @Override
        public MovieInfo[] newArray(int size) {
            return new MovieInfo[size];
        }
    };

    private static String formatEnglishChinese(String title, String englishAka, String chineseAka,
            String country, String language) {
        // A title that passes hasChinese gives the same order as formatChineseFirst.
        if (hasChinese(title)) {
            return joinDistinct(pickChineseName(title, chineseAka, country), englishAka, title);
        }
        // For any other title, the title leads only when isWesternAlias accepts it; otherwise
        // englishAka leads, then the pickChineseName result, with the title last.
        return joinDistinct(isWesternAlias(title, country, language) ? title : englishAka,
                pickChineseName(title, chineseAka, country), title);
    }

    /**
     * A null or unrecognised order returns "".
     */
    public static String formatByOrder(String title, String englishAka, String chineseAka, String country,
            String language, SubtitleMode order) {
        // Each test calls equals on the constant, so a null order falls through every branch to
        // the empty string.
        return SubtitleMode.chinese_english_original.equals(order)
                ? formatChineseFirst(title, englishAka, chineseAka, country, language)
                : SubtitleMode.english_chinese_original.equals(order)
                ? formatEnglishChinese(title, englishAka, chineseAka, country, language)
                : SubtitleMode.original_chinese_english.equals(order)
                ? formatOriginalChineseEnglish(title, englishAka, chineseAka, country,
                language)
                : SubtitleMode.ce_original_chinese.equals(order)
                ? formatCeOriginalChinese(title, englishAka, chineseAka, country, language)
                : "";
    }

    private static String formatOriginalChineseEnglish(String title, String englishAka, String chineseAka,
            String country, String language) {
        // pickChineseName returns the title itself when it is a mainland title, and joinDistinct
        // then drops the second copy, leaving the title and englishAka.
        return joinDistinct(title, pickChineseName(title, chineseAka, country), englishAka);
    }

    public static String formatCeOriginalChinese(String title, String englishAka, String chineseAka, String country, String language) {
        String result;
        // leadTitle keeps the title only when it is a mainland Chinese title, or when there is no
        // translated title and the title is a Western alias. Otherwise it is null, and the first
        // branch below builds the result.
        String leadTitle = (!isMainlandRegion(title, country)
                && (!AppUtils.isEmptyText(englishAka) || !isWesternAlias(title, country, language)))
                ? null
                : title;
        // Passing null as the name makes this the first " / " entry of chineseAka when that entry
        // passes hasChinese, and null otherwise.
        String chineseName = pickChineseName(null, chineseAka, country);
        String[] akas = chineseAka != null ? chineseAka.split(" / ") : null;
        // other starts as the last alias when chineseAka has at least two entries; the branches
        // below may replace it with englishAka or the Chinese name.
        String other = (akas == null || akas.length <= 1) ? null : akas[akas.length - 1];
        // Example: title "Alien", country, language and englishAka empty, chineseAka "异形 / 异形2".
        // leadTitle is "Alien" and chineseName is "异形", so other becomes "异形" and the result is
        // "Alien / 异形".
        if (TextUtils.isEmpty(leadTitle)) {
            if (!TextUtils.isEmpty(englishAka)) {
                other = englishAka;
            }
            // With no lead title the order is the Chinese name, then englishAka or the last alias,
            // then the title.
            result = joinDistinct(chineseName, other, title);
        } else {
            if (!TextUtils.isEmpty(chineseName)) {
                other = chineseName;
            }
            result = joinDistinct(leadTitle, englishAka, other);
        }
        // If every part is empty, the bare title is returned.
        return !AppUtils.isEmptyText(result) ? result : title;
    }

    /**
     * A non-empty preferredPath replaces path entirely. Example: "/movie/123/" loses its trailing
     * slash, the last slash sits at index 6, and "123" is returned.
     */
    public static String lastPathSegment(String path, String preferredPath) {
        int start;
        if (!TextUtils.isEmpty(preferredPath)) {
            path = preferredPath;
        }
        if (!TextUtils.isEmpty(path)) {
            if (path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }
            int slash = path.lastIndexOf("/");
            // A slash at index 0, or one still last after the single trailing slash is removed,
            // leaves the path as it is, so "/123" comes back unchanged.
            if (slash > 0 && path.length() > (start = slash + 1)) {
                path = path.substring(start);
            }
        }
        return path;
    }

    /**
     * Reads the compact detail form. joinArrayField joins array values with newlines, and a field
     * changes only when the new value is non-empty and differs from the stored one.
     */
    private void parseCompactJson(JSONObject json) {
        if (json.has("also_known_as")) {
            JSONArray akas = json.optJSONArray("also_known_as");
            int length = akas.length();
            // Each alias goes to englishAka when printableAsciiPattern finds a match and to
            // chineseAka otherwise, so only the last alias of each kind survives.
            for (int i = 0; i < length; i++) {
                String aka = akas.optString(i);
                if (aka != null) {
                    if (NetworkConstants.printableAsciiPattern.matcher(aka).find()) {
                        this.englishAka = aka;
                    } else {
                        this.chineseAka = aka;
                    }
                }
            }
        }
        String cast = joinArrayField("actors", json);
        if (cast.length() > 0 && !cast.equals(this.cast)) {
            this.cast = cast;
        }
        String country = joinArrayField("country", json);
        if (country.length() > 0 && !country.equals(this.country)) {
            this.country = country;
        }
        String directors = joinArrayField("directors", json);
        if (directors.length() > 0 && !directors.equals(this.directors)) {
            this.directors = directors;
        }
        String genres = joinArrayField("genres", json);
        if (genres.length() > 0 && !genres.equals(this.genres)) {
            this.genres = genres;
        }
        String imdbId = json.optString("imdb_id", "");
        if (imdbId.length() > 0 && !imdbId.equals(this.guid)) {
            this.guid = imdbId;
        }
        String imdbUrl = json.optString("imdb_url", "");
        if (imdbUrl.length() > 0 && !imdbUrl.equals(this.pageUrl)) {
            this.pageUrl = imdbUrl;
        }
        String language = joinArrayField("language", json);
        if (language.length() > 0 && !language.equals(this.language)) {
            this.language = language;
        }
        // When "plot" exists it wins even if it is empty, which leaves the stored plot alone;
        // "plot_simple" is read only when "plot" is absent.
        if (json.has("plot")) {
            String plot = json.optString("plot", "");
            if (plot.length() > 0 && !plot.equals(this.plot)) {
                this.plot = plot;
            }
        } else {
            String plotSimple = json.optString("plot_simple", "");
            if (plotSimple.length() > 0 && !plotSimple.equals(this.plot)) {
                this.plot = plotSimple;
            }
        }
        String poster = json.optString("poster", "");
        if (!AppUtils.isEmptyText(poster)) {
            // The poster URL serves both sizes here; no small-to-large path rewrite is applied.
            this.imageUrl = poster;
            this.largeImageUrl = poster;
        }
        // A rating or count of zero or below, and a missing year, leave the previous value in
        // place.
        double rating = json.optDouble("rating", 0.0d);
        if (rating > 0.0d && rating != this.rating) {
            this.rating = rating;
        }
        int ratingCount = json.optInt("rating_count", 0);
        if (ratingCount > 0 && ratingCount != this.ratingCount) {
            this.ratingCount = ratingCount;
        }
        String runtime = joinArrayField("runtime", json);
        if (runtime.length() > 0 && !runtime.equals(this)) {
            this.duration = runtime;
            // runtime holds the number parseLeadingInt reads from the joined duration text.
            this.runtime = AppUtils.parseLeadingInt(runtime);
        }
        String title = json.optString("title", "");
        if (title.length() > 0 && !title.equals(this.title)) {
            this.title = title;
        }
        String writers = joinArrayField("writers", json);
        if (writers.length() > 0 && !writers.equals(this.writers)) {
            this.writers = writers;
        }
        int year = json.optInt("year", 0);
        if (year > 0 && year != this.year) {
            this.year = year;
        }
        // Runs last so the alias choice sees the final title, aliases, country and language.
        this.englishAka = pickAkaEn(this.title, this.englishAka, this.chineseAka, this.country, this.language);
    }

    /**
     * Returns "" when the title is itself a Western alias, so no separate English alias is shown.
     * Otherwise englishAka is kept only if it is Latin text; if not, the last Latin entry of the " /
     * "-separated list is used, trimmed.
     */
    public static String pickAkaEn(String title, String englishAka, String chineseAka, String country, String language) {
        if (isWesternAlias(title, country, language)) {
            return "";
        }
        if (AppUtils.isEmptyText(englishAka) || !isLatinText(englishAka)) {
            englishAka = "";
        }
        // Example: an empty englishAka with chineseAka "异形 / Alien / Alien Redux" returns "Alien
        // Redux".
        if (englishAka.length() == 0 && chineseAka != null) {
            for (String aka : chineseAka.split(" / ")) {
                if (isLatinText(aka)) {
                    englishAka = aka.trim();
                }
            }
        }
        return englishAka;
    }

    /**
     * Keeps the given name only when isMainlandRegion accepts it. Otherwise it falls back to the
     * first " / " entry of chineseAka if that entry passes hasChinese, and returns null when
     * neither applies. Example: name "Alien" with chineseAka "异形 / Alien" returns "异形".
     */
    private static String pickChineseName(String name, String chineseAka, String country) {
        if (!isMainlandRegion(name, country)) {
            name = null;
        }
        if (name == null && chineseAka != null) {
            String[] akas = chineseAka.split(" / ");
            if (akas != null && akas.length > 0 && hasChinese(akas[0])) {
                name = akas[0];
            }
        }
        return name;
    }

    private static String pickTitleOrFallback(String title, String englishAka, String chineseAka, String country, String language) {
        // Returns the title when it is a Western alias. Otherwise it calls pickAkaEn with a null
        // title, which skips that method's Western-alias check and yields an alias isLatinText
        // accepts, or "".
        return !isWesternAlias(title, country, language) ? pickAkaEn(null, englishAka, chineseAka, country, language) : title;
    }

    // Derives the larger image variant from the poster URL path.
    private String buildPhotoUrl() {
        String url = this.imageUrl;
        // With no poster there is no large variant, and updateImageUrl then sets largeImageUrl to
        // null.
        if (url == null) {
            return null;
        }
        // Example: ".../mpic/p1.jpg" becomes ".../lpic/p1.jpg", and ".../small/p1.jpg" becomes
        // ".../photo/p1.jpg". An "/icon/" match takes precedence over "/small/", and a URL with
        // none of these markers is returned unchanged.
        String from = "/mpic/";
        String to;
        if (url.contains("/mpic/")) {
            to = "/lpic/";
        } else {
            from = "/thumb/";
            if (url.contains("/icon/")) {
                from = "/icon/";
            } else if (url.contains("/small/")) {
                from = "/small/";
            }
            to = "/photo/";
        }
        return url.replace(from, to);
    }

    public static boolean hasChinese(String name) {
        if (TextUtils.isEmpty(name)) {
            return false;
        }
        // Null or empty input is false; otherwise the result is true when cjkTextPattern finds a
        // match anywhere in the name.
        return NetworkConstants.cjkTextPattern.matcher(name).find();
    }

    public static boolean isLatinText(String name) {
        if (TextUtils.isEmpty(name)) {
            return false;
        }
        // The checks run on a lowercased copy, so the excluded words match in any case. A name
        // starting with "la " or containing " de " counts as non-Latin even when
        // printableAsciiPattern matches it.
        String lowerCase = name.toLowerCase();
        return NetworkConstants.printableAsciiPattern.matcher(lowerCase).find() && !lowerCase.startsWith("la ") && !lowerCase.contains(" la ") && !lowerCase.startsWith("der ") && !lowerCase.contains(" da ") && !lowerCase.contains(" de ") && !lowerCase.startsWith("mi ") && !lowerCase.contains(" se ");
    }

    // A Chinese title counts unless the country is Hong Kong, Taiwan or Japan.
    public static boolean isMainlandRegion(String name, String country) {
        // A null country passes this test, but the name must still pass hasChinese.
        return (country == null || !(country.contains("香港") || country.contains("台湾") || country.contains("日本"))) && hasChinese(name);
    }

    // A Latin title from one of the listed countries (or none) in English (or no language given).
    public static boolean isWesternAlias(String title, String country, String language) {
        // Countries are matched by substring, so a country text listing several names passes when
        // any one of them is listed.
        return isLatinText(title) && (AppUtils.isEmptyText(country) || country.contains("英") || country.contains("爱尔兰") || country.contains("美") || country.contains("加") || country.contains("Canada") || country.contains("澳") || country.contains("德国") || country.contains("瑞典") || country.contains("挪威") || country.contains("冰岛") || country.contains("法国") || country.contains("以色列") || country.contains("印度") || country.contains("比利时") || country.contains("荷兰") || country.contains("智利") || country.contains("菲律宾") || country.contains("新西兰")) && (AppUtils.isEmptyText(language) || language.contains("英"));
    }
    /**
     * Opaque bytes, carried only through the parcel.
     */
    public byte[] extraData;
    /**
     * Newline-separated duration texts; buildSummary shows either the first line or all lines
     * joined with " / ".
     */
    public String duration;
    /**
     * Only parcelled here; toJson serializes the array passed to it, not this field.
     */
    public VideoRecord[] episodes;
    /**
     * Identifier read by getImdbLink and getPageUrl: a "tt" prefix, an all-digit id and a "blv-"
     * prefix each lead to different output.
     */
    public String guid = null;
    public String title = null;
    public String pageUrl = null;
    /**
     * Poster URL; buildPhotoUrl derives largeImageUrl from it.
     */
    public String imageUrl = null;
    /**
     * Larger poster URL; toJson stores this one under "i".
     */
    public String largeImageUrl = null;
    public String website = null;
    /**
     * When filled from JSON arrays, this field and writers, directors, language, cast, genres,
     * pubDate and tags hold newline-separated values, which the display methods turn into " / ".
     */
    public String country = null;

    public String writers = null;
    public String directors = null;
    public String pubDate = null;
    /**
     * Only parcelled and printed; parseCompactJson writes "imdb_id" into guid instead.
     */
    public String imdbId = null;
    /**
     * A " / "-separated alias list; its first entry serves as the Chinese name when it passes
     * hasChinese.
     */
    public String chineseAka = null;

    public String language = null;
    public String cast = null;
    /**
     * getStarRating prints it as a score out of ten and prints nothing when it is zero or below.
     */
    public double rating = 0.0d;
    public int ratingCount = 0;
    /**
     * Alias normalized through pickAkaEn after parsing and again in getFormattedTitle.
     */
    public String englishAka = null;

    public String searchKey = null;
    public String tags = null;

    public String genres = null;
    public int year = 0;

    /**
     * Integer that parseLeadingInt reads from duration.
     */
    public int runtime = 0;
    public String plot = null;

    /**
     * position and total default to -1. These fields, along with the flags and times below, are
     * only parcelled in this class.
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
     * Reads fields in exactly the order writeToParcel writes them. Adding or moving a field in one
     * method without the other shifts every later value.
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
        this.episodes = parcel.createTypedArray(VideoRecord.CREATOR);
        this.position = parcel.readInt();
        this.total = parcel.readInt();
        // Booleans travel as ints, and any non-zero value reads back as true.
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

    private String joinArrayField(String key, JSONObject json) {
        // Returns "" when the key is absent, so callers can test length() without a null check.
        return json.has(key) ? AppUtils.joinJsonArray(json.optJSONArray(key), "\n", null) : "";
    }

    private static String formatChineseFirst(String title, String englishAka, String chineseAka, String country, String language) {
        // Gives the pickChineseName result, then englishAka, then the title, with duplicates
        // removed.
        return joinDistinct(pickChineseName(title, chineseAka, country), englishAka, title);
    }

    /**
     * Nulls any later value that equals an earlier one, ignoring case, then skips null or empty
     * parts. Example: ("Alien", "alien", "异形") yields "Alien / 异形".
     */
    private static String joinDistinct(String first, String second, String third) {
        if (first != null && first.equalsIgnoreCase(second)) {
            second = null;
        }
        if (first != null && first.equalsIgnoreCase(third)) {
            third = null;
        }
        // This runs after the first two checks, so a second part already set to null never removes
        // the third.
        if (second != null && second.equalsIgnoreCase(third)) {
            third = null;
        }
        List<String> parts = new ArrayList<>(3);
        if (!TextUtils.isEmpty(first)) {
            parts.add(first);
        }
        if (!TextUtils.isEmpty(second)) {
            parts.add(second);
        }
        if (!TextUtils.isEmpty(third)) {
            parts.add(third);
        }
        return AppUtils.joinList(parts, " / ");
    }

    public void parseDetailJson(JSONObject json) {
        String cast;
        String language3;
        String pubDate3;
        String photoUrl;
        String titleEntry;
        String mergedAka;
        // Objects with both "title" and "imdb_id" take the compact path and skip every step below.
        if (json.has("title")) {
            if (json.has("imdb_id")) {
                parseCompactJson(json);
                return;
            }
            String id = json.optString("id");
            // An empty guid takes the last path segment of "id". A guid holding a slash is cut to
            // its own last segment and "id" is ignored, because lastPathSegment prefers its second
            // argument.
            if (TextUtils.isEmpty(this.guid) || this.guid.contains("/")) {
                this.guid = lastPathSegment(id, this.guid);
            }
            // The "attrs" form keeps most values in arrays under attrs; the other form keeps them
            // at the top level.
            if (json.has("attrs")) {
                JSONObject attrs = json.optJSONObject("attrs");
                String title2 = json.optString("title");
                if (title2.length() > 0 && !title2.equals(this.title)) {
                    this.title = title2;
                }
                String altTitle = json.optString("alt_title");
                if (altTitle.length() > 0 && !altTitle.equals(this.chineseAka)) {
                    this.chineseAka = altTitle;
                }
                // The first attrs title entry that printableAsciiPattern matches becomes
                // englishAka, and the loop stops there.
                JSONArray titles = attrs.optJSONArray("title");
                if (titles != null) {
                    int length = titles.length();
                    for (int i = 0; i < length; i++) {
                        titleEntry = titles.optString(i);
                        if (NetworkConstants.printableAsciiPattern.matcher(titleEntry).find()) {
                            if (!titleEntry.equals(this.englishAka)) {
                                this.englishAka = titleEntry;
                            }
                            break;
                        }
                    }
                }
                cast = AppUtils.joinJsonArray(attrs.optJSONArray("cast"), "\n", null);
                if (cast.length() > 0 && !cast.equals(this.cast)) {
                    this.cast = cast;
                }
                String country2 = AppUtils.joinJsonArray(attrs.optJSONArray("country"), "\n", null);
                if (country2.length() > 0 && !country2.equals(this.country)) {
                    this.country = country2;
                }
                String directors2 = AppUtils.joinJsonArray(attrs.optJSONArray("director"), "\n", null);
                if (directors2.length() > 0 && !directors2.equals(this.directors)) {
                    this.directors = directors2;
                }
                String language2 = AppUtils.joinJsonArray(attrs.optJSONArray("language"), "\n", null);
                if (language2.length() > 0 && !language2.equals(this.language)) {
                    this.language = language2;
                }
                String pubdate = AppUtils.joinJsonArray(attrs.optJSONArray("pubdate"), "\n", null);
                if (pubdate.length() > 0 && !pubdate.equals(this.pubDate)) {
                    this.pubDate = pubdate;
                }
                JSONArray durations = attrs.optJSONArray("movie_duration");
                if (durations != null && durations.length() > 0) {
                    String duration2 = AppUtils.joinJsonArray(durations, "\n", null);
                    if (duration2.length() > 0 && !duration2.equals(this.duration)) {
                        this.duration = duration2;
                    }
                    // runtime is re-read from the stored duration even when duration did not
                    // change, which keeps the two in step.
                    int runtime2 = AppUtils.parseLeadingInt(this.duration);
                    if (runtime2 != this.runtime) {
                        this.runtime = runtime2;
                    }
                }
                String types = AppUtils.joinJsonArray(attrs.optJSONArray("movie_type"), "\n", null);
                if (types.length() > 0 && !types.equals(this.genres)) {
                    this.genres = types;
                }
                // Only the first year entry is read.
                JSONArray years = attrs.optJSONArray("year");
                if (years != null && years.length() > 0) {
                    String yearText = years.optString(0);
                    int year2 = AppUtils.parseLeadingInt(yearText);
                    if (yearText.length() > 0 && year2 != this.year) {
                        this.year = year2;
                    }
                }
            } else {
                // The original title goes to title and the localized title goes to chineseAka.
                // Without "original_title", both get the same text.
                String originalTitle = json.optString("original_title");
                if (originalTitle.length() == 0) {
                    originalTitle = json.optString("title");
                }
                if (originalTitle.length() > 0 && !originalTitle.equals(this.title)) {
                    this.title = originalTitle;
                }
                String title3 = json.optString("title");
                if (title3.length() > 0 && !title3.equals(this.chineseAka)) {
                    this.chineseAka = title3;
                }
                if (json.has("aka")) {
                    JSONArray akas = json.optJSONArray("aka");
                    int akaCount = akas.length();
                    // Unlike the attrs form, this loop runs through every alias, so the last
                    // matching one becomes englishAka.
                    for (int i = 0; i < akaCount; i++) {
                        String aka = akas.optString(i);
                        if (NetworkConstants.printableAsciiPattern.matcher(aka).find() && !aka.equals(this.englishAka)) {
                            this.englishAka = aka;
                        }
                    }
                    if (akas.length() > 0) {
                        // Merges chineseAka with the aka list so the localized title comes first.
                        // Example: chineseAka "A" with akas ["B", "C"] gives "A / B / C". When
                        // chineseAka is already the first aka, the list is used as is; when it
                        // appears later, its index is passed to joinJsonArrayExcept.
                        int akaIndex = AppUtils.indexOfIgnoreCase(akas, this.chineseAka);
                        if (akaIndex == -1) {
                            mergedAka = this.chineseAka + " / " + AppUtils.joinJsonArray(akas, " / ", null);
                        } else if (akaIndex > 0) {
                            mergedAka = this.chineseAka + " / " + AppUtils.joinJsonArrayExcept(akas, " / ", null, akaIndex);
                        } else {
                            mergedAka = AppUtils.joinJsonArray(akas, " / ", null);
                        }
                        if (mergedAka.length() > 0 && !mergedAka.equals(this.chineseAka)) {
                            this.chineseAka = mergedAka;
                        }
                    }
                }
                // "casts" wins over "actors". "name" is passed as the third argument here, as it
                // is for directors, authors, writers and tags.
                cast = AppUtils.joinJsonArray(json.optJSONArray(!json.has("casts") ? "actors" : "casts"), "\n", "name");
                if (cast.length() > 0 && !cast.equals(this.cast)) {
                    this.cast = cast;
                }
                String country3 = AppUtils.joinJsonArray(json.optJSONArray("countries"), "\n", null);
                if (country3.length() > 0 && !country3.equals(this.country)) {
                    this.country = country3;
                }
                String directors3 = AppUtils.joinJsonArray(json.optJSONArray("directors"), "\n", "name");
                if (directors3.length() > 0 && !directors3.equals(this.directors)) {
                    this.directors = directors3;
                }
                JSONArray subtype = json.optJSONArray("subtype");
                // A "subtype" array, when present, is used in place of "languages".
                JSONArray languages = subtype == null ? json.optJSONArray("languages") : subtype;
                language3 = AppUtils.joinJsonArray(languages, "\n", null);
                if (language3.length() > 0 && !language3.equals(this.language)) {
                    this.language = language3;
                }
                // The pubdate arrays are preferred; the single "mainland_pubdate" string is read
                // only when neither array key exists.
                if (json.has("pubdates") || json.has("pubdate")) {
                    JSONArray pubDates = json.optJSONArray("pubdates");
                    if (pubDates == null) {
                        pubDates = json.optJSONArray("pubdate");
                    }
                    pubDate3 = AppUtils.joinJsonArray(pubDates, "\n", null);
                    if (pubDate3.length() > 0 && !pubDate3.equals(this.pubDate)) {
                        this.pubDate = pubDate3;
                    }
                } else {
                    pubDate3 = json.optString("mainland_pubdate");
                    if (pubDate3.length() > 0 && !pubDate3.equals(this.pubDate)) {
                        this.pubDate = pubDate3;
                    }
                }
                String duration3 = AppUtils.joinJsonArray(json.optJSONArray("durations"), "\n", null);
                if (duration3.length() > 0) {
                    if (duration3.length() > 0 && !duration3.equals(this.duration)) {
                        this.duration = duration3;
                    }
                    int runtime3 = AppUtils.parseLeadingInt(this.duration);
                    if (runtime3 != this.runtime) {
                        this.runtime = runtime3;
                    }
                }
                String types2 = AppUtils.joinJsonArray(json.optJSONArray("genres"), "\n", null);
                if (types2.length() > 0 && !types2.equals(this.genres)) {
                    this.genres = types2;
                }
                // Unlike the attrs form, the parsed year is stored without first checking that the
                // year text is non-empty.
                if (json.has("year")) {
                    int year3 = AppUtils.parseLeadingInt(json.optString("year"));
                    if (year3 != this.year) {
                        this.year = year3;
                    }
                }
            }
            // Small image paths are first moved to the medium or thumbnail size, and buildPhotoUrl
            // then derives the large one. Example: ".../spic/p1.jpg" becomes ".../mpic/p1.jpg",
            // with large ".../lpic/p1.jpg".
            if (json.has("image")) {
                String image = json.optString("image");
                // indexOf > 0 ignores a marker at the very start of the string.
                if (image.indexOf("/spic/") > 0) {
                    image = image.replace("/spic/", "/mpic/");
                } else if (image.indexOf("/small/") > 0) {
                    image = image.replace("/small/", "/thumb/");
                } else if (image.indexOf("/icon/") > 0) {
                    image = image.replace("/icon/", "/thumb/");
                }
                if (image.length() > 0 && !image.equals(this.imageUrl)) {
                    this.imageUrl = image;
                }

                if (!AppUtils.isEmptyText(this.imageUrl)) {
                    photoUrl = this.buildPhotoUrl();
                    if (!AppUtils.isEmptyText(photoUrl)) {
                        this.largeImageUrl = photoUrl;
                    }
                }
            } else if (json.has("images") || json.has("pic")) {
                // "medium" is read after "normal", so it wins for imageUrl when both exist;
                // largeImageUrl changes only from "large".
                JSONObject images = json.optJSONObject("images");
                if (images == null) {
                    images = json.optJSONObject("pic");
                }
                String normalImage = images.optString("normal");
                if (!AppUtils.isEmptyText(normalImage)) {
                    this.imageUrl = normalImage;
                }
                String mediumImage = images.optString("medium");
                if (!AppUtils.isEmptyText(mediumImage)) {
                    this.imageUrl = mediumImage;
                }
                String largeImage = images.optString("large");
                if (!AppUtils.isEmptyText(largeImage)) {
                    this.largeImageUrl = largeImage;
                }
            }
            // optString gives "" when "alt" is missing, which leaves pageUrl unchanged.
            String altUrl = json.optString("alt").replace("/movie/", "/subject/");
            if (altUrl.length() > 0 && !altUrl.equals(this.pageUrl)) {
                this.pageUrl = altUrl;
            }
            if (json.has("rating")) {
                JSONObject ratingJson = json.optJSONObject("rating");
                if (ratingJson != null) {
                    // The rater count tries rating.numRaters, then the top-level ratings_count,
                    // then rating.count. A final zero still overwrites ratingCount.
                    int raterCount = ratingJson.optInt("numRaters");
                    if (raterCount == 0) {
                        raterCount = json.optInt("ratings_count");
                    }
                    if (raterCount == 0) {
                        raterCount = ratingJson.optInt("count");
                    }
                    if (raterCount != this.ratingCount) {
                        this.ratingCount = raterCount;
                    }
                    // optDouble yields NaN for a missing key, and that NaN is what triggers the
                    // "value" fallback.
                    double average = ratingJson.optDouble("average");
                    if (Double.isNaN(average)) {
                        average = ratingJson.optDouble("value");
                    }
                    if (average != this.rating) {
                        this.rating = average;
                    }
                }
            }
            // "author" takes precedence over "writers" when both exist.
            if (json.has("author")) {
                String authors = AppUtils.joinJsonArray(json.optJSONArray("author"), "\n", "name");
                if (authors.length() > 0 && !authors.equals(this.writers)) {
                    this.writers = authors;
                }
            } else if (json.has("writers")) {
                String writers2 = AppUtils.joinJsonArray(json.optJSONArray("writers"), "\n", "name");
                if (!(writers2.length() <= 0 || writers2.length() <= 0 || writers2.equals(this.writers))) {
                    this.writers = writers2;
                }
            }
            if (json.has("tags")) {
                String tagNames = AppUtils.joinJsonArray(json.optJSONArray("tags"), "\n", "name");
                if (tagNames.length() > 0 && !tagNames.equals(this.tags)) {
                    this.tags = tagNames;
                }
            }
            // Unlike the other fields, plot is always overwritten, with "" when neither key
            // exists.
            this.plot = json.optString(json.has("summary") ? "summary" : "intro");
            // englishAka is normalized last so pickAkaEn sees the final title, aliases, country
            // and language.
            this.englishAka = pickAkaEn(this.title, this.englishAka, this.chineseAka, this.country, this.language);
            return;
        }
        // Without "title", an empty guid is taken from "m". Otherwise "msg" replaces a title that
        // is empty or only repeats the guid.
        if ((this.guid == null || this.guid.length() == 0) && json.has("m")) {
            this.guid = json.optString("m");
        } else if (TextUtils.isEmpty(this.title) || TextUtils.equals(this.guid, this.title)) {
            String msg = json.optString("msg");
            if (msg.length() > 0) {
                this.title = msg;
            }
        }
    }

    public void parseShortJson(JSONObject json) {
        // Reads the short keys that toJson writes. optString and optInt give "" and 0 for missing
        // keys, so absent fields become empty instead of keeping old values.
        this.guid = json.optString("m");
        if (AppUtils.isEmptyText(this.guid)) {
            this.guid = json.optString("id");
        }
        this.title = json.optString("t");
        this.englishAka = json.optString("ae");
        this.chineseAka = json.optString("az");
        this.language = json.optString("la");
        this.year = json.optInt("y");
        this.imageUrl = json.optString("i");
        // Must run after the "i" read so the large URL comes from the new poster. Because toJson
        // stores largeImageUrl under "i", a round trip puts the large URL into imageUrl.
        this.updateImageUrl();
        this.pageUrl = json.optString("u");
        this.duration = json.optString("l");
        this.genres = json.optString("s");
        if (!AppUtils.isEmptyText(this.guid) && AppUtils.isEmptyText(this.title)) {
            // Example: guid "blv-abc" with no title gives the title "abc"; other ids are used
            // whole.
            this.title = this.guid.startsWith("blv-") ? this.guid.substring(4) : this.guid;
        }
    }

    public void normalizeEmptyFields() {
        // Only country and language are filled; other null fields stay null.
        if (this.country == null) {
            this.country = "";
        }
        if (this.language == null) {
            this.language = "";
        }
    }

    public String buildSummary(boolean prettyFormat, boolean omitTitle) {
        String englishPart;
        String titles = "";
        // The output is a title line, the star rating, one meta line and a genre line, in that
        // order. The title line, duration and year are built only when omitTitle is false; country
        // and language are always added.
        List<String> sections = new ArrayList<>(4);
        if (!omitTitle) {
            // Starts from chineseAka and prepends title unless title already equals it or appears
            // as a " / "-delimited entry. Example: title "Alien" with chineseAka "异形" gives "Alien
            // / 异形".
            titles = this.chineseAka == null ? "" : this.chineseAka;
            if (this.title != null && this.title.length() > 0) {
                if (titles == null || titles.length() <= 0) {
                    titles = this.title;
                } else if (!this.chineseAka.equalsIgnoreCase(this.title) &&
                        !titles.toLowerCase().contains(this.title.toLowerCase() + " / ") &&
                        !titles.toLowerCase().contains(" / " + this.title.toLowerCase())) {
                    titles = this.title + " / " + titles;
                }
            }
            // englishAka is appended only when the titles do not already contain it as a
            // case-insensitive substring.
            if (this.englishAka != null && this.englishAka.length() > 0 &&
                    !titles.toLowerCase().contains(this.englishAka.toLowerCase())) {
                englishPart = this.englishAka;
            } else {
                englishPart = "";
            }
            String titleLine = (titles == null || titles.length() == 0) &&
                    (englishPart == null || englishPart.length() == 0) ? "" :
                    ((titles.length() > 0 && englishPart.length() > 0) ? (titles + " / ") :
                            titles) + englishPart + "\n";

            String formattedDuration = "";
            if (this.duration != null && this.duration.length() > 0) {
                // Pretty mode shows only the first duration line.
                if (prettyFormat) {
                    formattedDuration = this.duration.split("\n")[0];
                } else {
                    formattedDuration = this.duration.replace("\n", " / ");
                }
            }

            if (formattedDuration.length() > 0) {
                sections.add(formattedDuration);
            }

            String yearText = this.year > 0 ? String.valueOf(this.year) : "";
            // pubDate stands in for the year only when year is zero or below.
            if (yearText.length() == 0 && this.pubDate != null && this.pubDate.length() > 0) {
                yearText = this.pubDate.replace("\n", " / ");
            }

            if (yearText.length() > 0) {
                sections.add(yearText);
            }
            titles = titleLine;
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
            // The meta line ends with a space, not a newline, so the genre text follows on the
            // same line. Example: year 1979, country "US\nUK" and language "English" give "1979 /
            // US / UK / English ".
            metaLine = AppUtils.joinList(sections, " / ") + " ";
        }

        String genreLine = "";
        if (this.genres != null && this.genres.length() > 0) {
            genreLine = this.genres.replace("\n", " / ") + "\n";
        }

        String starRating = this.getStarRating();
        // A newline is added only when there is a rating to show.
        if (AppUtils.anyNotBlank(starRating)) {
            starRating += "\n";
        }

        return (omitTitle ? "" : titles) + starRating + metaLine + genreLine;
    }

    public String buildCredits(boolean hideWriter) {
        // Builds writer, director and cast lines, each a fixed label followed by the
        // newline-separated names joined with " / ". An empty field yields no line, and hideWriter
        // drops the writer line.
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

    public String getDisplayTitle() {
        // Example: title "Alien" with country and language empty and chineseAka "异形" gives "异形
        // Alien". With no Chinese name and an alias equal to the title, the result is just
        // "Alien".
        String title = this.title == null ? "" : this.title;
        String chineseName = pickChineseName(title, this.chineseAka, this.country);
        String itemTitleOrFallback = pickTitleOrFallback(this.title, this.englishAka, this.chineseAka, this.country, this.language);
        if (TextUtils.isEmpty(chineseName)) {
            StringBuilder sb = new StringBuilder();
            // The alias is skipped when it is empty or equals the title ignoring case, so the
            // title is never shown twice.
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
        // Example: "异形 Alien" with year 1979 gives "异形 Alien (1979)"; a year of zero or below adds
        // nothing.
        return this.year > 0 ? displayTitle + " ("  + this.year + ")" : displayTitle;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public JSONObject toJson(JSONObject json, VideoRecord[] episodes, boolean minimal) {
        // Writes into the given object, or a new one when none is given. In minimal mode only "m"
        // and "t" are written; putOpt skips null values, and the other keys are skipped when empty
        // or zero.
        if (json == null) {
            json = new JSONObject();
        }
        try {
            json.putOpt("m", this.guid);
            json.putOpt("t", this.title);
            if (!minimal) {
                if (!AppUtils.isEmptyText(this.englishAka)) {
                    json.putOpt("ae", this.englishAka);
                }
                if (!AppUtils.isEmptyText(this.chineseAka)) {
                    json.putOpt("az", this.chineseAka);
                }
                if (!AppUtils.isEmptyText(this.language)) {
                    json.putOpt("la", this.language);
                }
                if (this.year != 0) {
                    json.put("y", this.year);
                }
                if (!AppUtils.isEmptyText(this.largeImageUrl)) {
                    json.putOpt("i", this.largeImageUrl);
                }
                if (!AppUtils.isEmptyText(this.pageUrl)) {
                    json.putOpt("u", this.pageUrl);
                }
                if (!AppUtils.isEmptyText(this.duration)) {
                    json.putOpt("l", this.duration);
                }
                if (!AppUtils.isEmptyText(this.genres)) {
                    json.putOpt("s", this.genres);
                }
            }
            // Episodes come from the argument, not the episodes field; each VideoRecord writes its
            // own object into the "v" array.
            if (episodes != null) {
                JSONArray videos = new JSONArray();
                json.put("v", videos);
                for (int i = 0; i < episodes.length; i++) {
                    videos.put(episodes[i].toJson(null));
                }
            }
        } catch (JSONException e) {
        }
        // A JSONException keeps the keys already written, and the object is still returned.
        return json;
    }

    public String getImdbLink() {
        // guid must be non-null. "blv-" ids have no link; "tt" ids get one label and every other
        // id gets another, each followed by the guid.
        if (this.guid.startsWith("blv-")) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(this.guid.startsWith("tt") ? "IMDB " : "豆瓣");
        sb.append(this.guid);
        return sb.toString();
    }

    public String getPageUrl() {
        // Computes pageUrl on the first call that finds it empty and caches it. An all-digit guid
        // builds a mobile subject page, and any other guid becomes the query of a different page;
        // guid must be non-null here.
        if (AppUtils.isEmptyText(this.pageUrl)) {
            if (this.guid.matches("^\\d+$")) {

                this.pageUrl = "https://m.douban.com/movie/subject/" + this.guid + "/";
            } else {
                this.pageUrl = "https://app.videosite.example/movies/?" + this.guid;
            }
        }
        return this.pageUrl;
    }

    public String getRawImageUrl() {
        // Keeps the scheme and host and replaces the path with a fixed raw-photo path ending in
        // the URL's last segment. Example: ".../mpic/p1.jpg" becomes
        // "/view/photo/raw/public/p1.jpg" on the same host.
        String url = imageUrl;
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        Uri uri = Uri.parse(url);
        return uri.getScheme() + "://" + uri.getHost() + "/view/photo/raw/public/" + uri.getLastPathSegment();
    }

    public String getStarRating() {
        String stars = "";
        // Star steps: 8.5 and up gives five, 7.5 and up four, 5.5 and up three, and any other
        // positive score two; the score follows with one decimal. Example: 7.9 gives four stars
        // and "（7.9 / 10）".
        if (this.rating > 0) {
            if (this.rating >= 8.5d) {
                stars = "☆☆☆☆☆";
            } else if (this.rating >= 7.5d) {
                stars = "☆☆☆☆";
            } else if (this.rating >= 5.5d) {
                stars = "☆☆☆";
            } else if (this.rating > 0.0d) {
                stars = "☆☆";
            }
            stars = stars + "（" + String.format("%.1f", Double.valueOf(this.rating)) + " / 10）";
        }
        return stars;
    }

    /**
     * When tagsOnly is true, the plot is left out and only the tags line is returned.
     */
    public String getPlotText(boolean tagsOnly) {
        String tagsField = "";
        if (this.tags != null && this.tags.length() > 0) {
            tagsField = this.tags.replace("\n", " / ") + "\n";
        }
        String plotField = "";
        if (!tagsOnly && this.plot != null) {
            // A blank line separates the tags from the plot only when tags exist. Example: tags
            // "a\nb" with plot "X" give "a / b\n\nX".
            plotField = tagsField + (tagsField.length() > 0 ? "\n" : "") + this.plot;
        } else {
            plotField = tagsField;
        }

        return plotField;
    }

    public String getFormattedTitle(SubtitleMode order) {
        // Stores the normalized alias back into englishAka, so calling this method changes the
        // object.
        String englishAka2 = pickAkaEn(this.title, this.englishAka, this.chineseAka, this.country, this.language);
        this.englishAka = englishAka2;
        return formatByOrder(this.title, englishAka2, this.chineseAka, this.country, this.language, order);
    }

    public void updateImageUrl() {
        // Overwrites largeImageUrl, and sets it to null when imageUrl is null.
        this.largeImageUrl = this.buildPhotoUrl();
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Field order must match readFromParcel exactly.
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
        // Pairs with createTypedArray and VideoRecord.CREATOR in readFromParcel.
        parcel.writeTypedArray(this.episodes, flags);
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
        // Debug text. largeImageUrl follows imageUrl without its own label, and plot, episodes and
        // the playback fields are left out.
        return "\nGuid: " + this.guid + "\nTitle: " + this.title + "\nPageUrl: " + this.pageUrl + "\nimageUrl: " + this.imageUrl + "\n" + this.largeImageUrl + "\nwebsite: " + this.website + "\ncountry: " + this.country + "\nwriter: " + this.writers + "\ndirector: " + this.directors + "\npubDate: " + this.pubDate + "\nimdb: " + this.imdbId + "\nakaZhs: " + this.chineseAka + "\nlanguage: " + this.language + "\ncast: " + this.cast + "\nrating: " + this.rating + "\nraters: " + this.ratingCount + "\nakaEn: " + this.englishAka + "\nsearchKey: " + this.searchKey + "\ntags: " + this.tags + "\ntypes: " + this.genres + "\nofYear: " + this.year + "\nduration: " + this.duration + "\nruntime: " + this.runtime;
    }
}
