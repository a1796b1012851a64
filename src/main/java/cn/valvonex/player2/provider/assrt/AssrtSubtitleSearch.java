/*
 * Searches a subtitle service and turns each hit into display text, an id and an optional download
 * link. searchSubtitles sends the query through api, turns two error status values into checked
 * exceptions, and builds parallel rows from the results. getFirstSubtitleUrl asks for one entry's
 * detail and returns the link of its first sub, or null. stripReleaseTags trims a video name down
 * to a search term. The three static fields are set at class load in declaration order, and each
 * one is built from the one before it, so that order must stay.
 */
package cn.valvonex.player2.provider.assrt;

import android.content.Context;
import android.text.TextUtils;

import app.util.AppUtils;

import cn.valvonex.player2.provider.assrt.entity.Subtitle;
import cn.valvonex.player2.provider.assrt.entity.SubtitleResponse;

import res.Strings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

import p2.e_2;
import p2.f_2;

import y5.j0_2;
import y5.k0_2;

import z5.a_2;

public abstract class AssrtSubtitleSearch {
    public static final e_2 httpClient = new f_2()
            .d()
            .c(new j2.c_2())
            .b();

    public static final k0_2 retrofit = new k0_2.b_2()
            .c("https://api.assrt.net/v1/")
            .a(a_2.f(httpClient))
            .d();

    /**
     * Created from retrofit with the SubtitleApi interface, so its two calls are resolved against
     * the address given to the builder above.
     */
    public static final SubtitleApi api = retrofit.b(SubtitleApi.class);

    /**
     * Cuts everything from the first separator (whitespace, dot, hyphen or opening bracket) that
     * is followed by 3–4 digits plus p, 4k, 8k, web-dl or repack, ignoring case, then passes the
     * rest to AppUtils.stripEpisodeTag; for example "Movie.2019.1080p.WEB" becomes "Movie.2019"
     * before that call, and a null name throws.
     */
    public static String stripReleaseTags(String name) {
        return AppUtils.stripEpisodeTag(name.replaceFirst("(?i)[\\s\\.\\-\\(\\[\\{]([\\d]{3,4}p|4k|8k|web-dl|repack).*", ""));
    }

    /**
     * Any exception along the chain, such as a missing body, a null sub or an empty subs list, is
     * printed and gives null instead of propagating.
     */
    public static String getFirstSubtitleUrl(String token, String id) {
        try {
            j0_2<SubtitleResponse> response = api.getDetail(token, id)
                    .c();
            SubtitleResponse subtitleResponse = response.a();
            return subtitleResponse.getSub().getSubs().get(0).getUrl();
        } catch (Exception jsonSyntaxException) {
            jsonSyntaxException.printStackTrace();
            return null;
        }
    }

    /**
     * Returns null for an unrecognised error or a missing body or sub, an empty 0x0 array when
     * subs is null, and otherwise rows of equal length indexed alike.
     */
    public static String[][] searchSubtitles(
            final Context context,
            final String token,
            final String q,
            final int pageSize, final int pageNum) throws RequestLimitException, QuotaExceededException, IOException {
        // Sends filelist 1 and is_file 0, no_muxer 0 when the query contains a space and 1
        // otherwise, with pageSize as cnt and pageNum as pos.
        j0_2<SubtitleResponse> result = api.
                search(token, q, 1, 0,
                        q.contains(" ") ? 0 : 1,
                        pageSize, pageNum)
                .c();

        if (result.b() >= 400) {
            // the error body carries the API status code
            int status = 0;
            try {
                status = new JSONObject(result.d().T()).getInt("status");
            } catch (Exception jsonException) {
                jsonException.printStackTrace();
            }

            if (status == 20001) {
                throw new RequestLimitException();
            } else if (status == 30900) {
                throw new QuotaExceededException();
            }

            return null;
        }

        SubtitleResponse response = result.a();
        if (response == null || response.getSub() == null) {
            return null;
        }

        if (response.getSub().getSubs() == null) {
            return new String[0][0];
        }

        int subSize = response.getSub().getSubs().size();
        List<String> subs = new ArrayList<>(subSize);
        List<String> ids = new ArrayList<>(subSize);
        List<String> urls = new ArrayList<>(subSize);
        boolean hasUrl = false;
        // The name falls back from native name to video name to file name, skipping any that is
        // empty, blank or equal to the 不知道 literal.
        for (Subtitle subtitle : response.getSub().getSubs()) {
            String name = subtitle.getNativeName();
            if (TextUtils.isEmpty(name) ||
                    name.trim().isEmpty() ||
                    name.equals("不知道")
            ) {
                name = subtitle.getVideoname();
            }
            else {
                // Appends the trimmed video name in brackets only when it adds something, so "Foo"
                // with video name "Bar " gives "Foo (Bar)"; the containment check uses the
                // untrimmed value.
                String videoname = subtitle.getVideoname();
                if (!TextUtils.isEmpty(videoname) &&
                        !videoname.equals("不知道") &&
                        !videoname.trim().isEmpty() &&
                        name.indexOf(videoname) < 0) {
                    name += " (" + videoname.trim() + ")";
                }
            }
            if (TextUtils.isEmpty(name) ||
                    name.equals("不知道") ||
                    name.trim().isEmpty()) {
                // May itself be null, which the builder then appends as "null".
                name = subtitle.getFilename();
            }
            // Layout is an optional 📦 when the entry lists more than one file, the name, a
            // newline, 🚩, the release site plus "; " unless it is 个人, each language key with its
            // first "lang" removed plus a space, the bilingual string when langdou is present, the
            // subtype, then a newline.
            StringBuilder builder = new StringBuilder();
            if (subtitle.fileList != null && subtitle.fileList.length > 1) {
                builder.append("📦 ");
            }
            builder.append(name);
            builder.append("\n🚩 ");
            String releaseSite = subtitle.getReleaseSite();
            if (releaseSite != null && releaseSite.length() > 0 && !releaseSite.equals("个人")) {
                builder.append(releaseSite);
                builder.append("; ");
            }
            if (subtitle.getLang() != null && subtitle.getLang().getLanglist() != null) {
                Set<String> langSet = subtitle.getLang().getLanglist().keySet();
                // Keys are used whatever their Boolean value, in HashMap order; langdou is skipped
                // here so the bilingual text always comes after the other languages.
                for (String lang : langSet) {
                    if (lang.equals("langdou")) {
                        continue;
                    }
                    builder.append(lang.replaceFirst("lang", ""));
                    builder.append(" ");
                }
                if (langSet.contains("langdou")) {
                    builder.append(context.getString(Strings.bilingual));
                }
            }
            String subtype = subtitle.getSubtype();
            if (subtype != null && subtype.length() > 0) {
                builder.append(subtype);
            }
            subs.add(builder.append("\n").toString());
            // A null id turns into the text "null".
            ids.add(String.valueOf(subtitle.getId()));

            String url = subtitle.getUrl();
            urls.add(url != null ? url : "");
            if (url != null && url.length() > 0) {
                hasUrl = true;
            }
        }

        // The urls row is present only when some entry has a non-empty url, so callers must check
        // the array length. An entry without a url has an empty string there.
        if (hasUrl) {
            return new String[][]{
                    subs.toArray(new String[0]),
                    ids.toArray(new String[0]),
                    urls.toArray(new String[0]),
            };
        }

        return new String[][]{
                subs.toArray(new String[0]),
                ids.toArray(new String[0])
        };
    }

}
