/*
 * Answers HTTP requests for media. GET paths are routed by prefix to one of three places: files
 * under a local web root, an image-cache directory or an SMB share; small status pages; or a proxy
 * that streams a cached source URL. serve chooses the route. serveFile resolves a HybridFile and
 * answers with a whole, ranged, not-modified or directory-listing response. serveProxy looks up
 * request parameters by id in ResultCache.cache and streams either a remote HTTP body or a
 * content-provider descriptor. The online flag, set through setOnline, decides whether the status
 * pages answer 200 or 404. POST requests go to servePush.
 */
package cn.valvonex.messenger.Utility;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Build;
import android.webkit.URLUtil;

import app.util.AppUtils;

import cn.valvonex.common.entity.ResultCache;

import fi.iki.elonen.NanoHTTPD.Method;
import fi.iki.elonen.NanoHTTPD.Response;
import fi.iki.elonen.NanoHTTPD.Response.Status;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class MediaWebServer extends MessengerServer {

	private final File wwwRoot;
	private final File icacheDir;
	/**
	 * SMB share used for paths starting with /~nas/. When it is null or not a directory, serveFile
	 * answers 500.
	 */
	private final SmbFile nasRoot;

	@SuppressWarnings("serial")
	private static final Map mimeTypes = new HashMap() {
		{
			this.put("m3u8", "application/x-mpegurl");
			this.put("ts", "video/MP2T");
			this.put("mp4", "video/mp4");
			this.put("mkv", "video/x-matroska");
		}
	};

	/**
	 * While false, a directory request ending in '/' gets 403 instead of a listing.
	 */
	private boolean directoryListing = false;

	/**
	 * Encodes each segment with URLEncoder but keeps '/' and writes spaces as %20, since
	 * URLEncoder would encode '/' and turn spaces into '+'. The tokenizer returns delimiters as
	 * tokens, so "My Dir/a+b.ts" becomes "My%20Dir/a%2Bb.ts".
	 */
	private String encodePath(String str) {
		String result = "";
		StringTokenizer st = new StringTokenizer(str, "/ ", true);
		while (st.hasMoreTokens()) {
			String tok = st.nextToken();

			if (tok.equals("/")) result += "/";
			else if (tok.equals(" ")) result += "%20";
			else {
				try {
					result += URLEncoder.encode(tok, "UTF-8");
				} catch (UnsupportedEncodingException uee) {
				}
			}
		}
		return result;
	}

	@Override
	public Response serve(String uri, Method method, Map headers,
					 Map parms, Map files) {
		// Every exception below becomes a 500 text response, so a Response is always returned.
		try {
			if (Method.POST.equals(method))
				return servePush(uri, parms, files);

			File wwwRoot = getWwwRoot();
			// The 9-character prefix is stripped and the root swapped, so "/~icache/x.jpg" is
			// served as "x.jpg" from icacheDir.
			if (uri.startsWith("/~icache/")) {
				uri = uri.substring(9);
				wwwRoot = icacheDir;
			} else if (uri.startsWith("/~messenger/")) {
				return newFixedLengthResponse(online ? Status.OK : Status.NOT_FOUND, "text/html", Build.MODEL);
			} else if (uri.startsWith("//") || uri.startsWith("/m")) {
				// Any path beginning with "//" or "/m" gets the push page and never reaches
				// serveFile.
				return newFixedLengthResponse((online ? Status.OK : Status.NOT_FOUND), "text/html", getPushPage());
			} else if (uri.startsWith("/~proxy/")) {
				return serveProxy(uri, headers);
			}

			// Both /~icache/ requests and all other GETs come here. serveFile does its own /~nas/
			// check.
			return serveFile(uri, headers, wwwRoot, getNasRoot());
		} catch (MalformedURLException e) {
			return newFixedLengthResponse(Status.INTERNAL_ERROR, "text/plain",
					"NAS access error due to malformed URL:" + e.getMessage());
		} catch (UnknownHostException e) {
			return newFixedLengthResponse(Status.INTERNAL_ERROR, "text/plain",
					"NAS access error due to unknown host:" + e.getMessage());
		} catch (Exception e) {
			return newFixedLengthResponse(Status.INTERNAL_ERROR, "text/plain",
					"NAS access error.");
		}
	}

	/**
	 * Returns null instead of throwing for a null or non-http(s) URI. serveProxy relies on that
	 * null to try a content: URI instead. Each map entry becomes a request property.
	 */
	public HttpURLConnection openConnection(Uri uri, HashMap headersOrNull) throws IOException {
		if (uri == null || !URLUtil.isNetworkUrl(uri.toString())) return null;
		HttpURLConnection conn = (HttpURLConnection) new URL(uri.toString()).openConnection();
		conn.setInstanceFollowRedirects(true);
		conn.setConnectTimeout(30000);
		conn.setReadTimeout(30000);
		if (headersOrNull != null) {
			for (Iterator itr = headersOrNull.keySet().iterator(); itr.hasNext(); ) {
				String key = (String) itr.next();
				String val = (String) headersOrNull.get(key);
				conn.setRequestProperty(key, val);
			}
		}
		return conn;
	}

	public MediaWebServer(String host, int port, File wwwroot,
						  SmbFile nasRoot, File icacheDir, File filedir, Context context) {
		super(host, port, filedir, context);
		this.icacheDir = icacheDir;
		this.wwwRoot = wwwroot;
		this.nasRoot = nasRoot;
	}

	public SmbFile getNasRoot() {
		return nasRoot;
	}

	public File getWwwRoot() {
		return wwwRoot;
	}

	public Response serveFile(String uri, Map header,
						 File root, SmbFile nasRoot) throws SmbException, MalformedURLException, UnknownHostException {
		// "/~nas/" is 6 characters, so "/~nas/movies/a.mkv" becomes "movies/a.mkv", resolved
		// against nasRoot.
		boolean nas = uri.startsWith("/~nas/");

		if (nas) uri = uri.substring(6);

		Response res = null;

		// && binds tighter than ||, so this gives 500 when whichever root applies is missing or is
		// not a directory.
		if (!nas && !root.isDirectory() || nas && (nasRoot == null || !nasRoot.isDirectory()))
			res = newFixedLengthResponse(Status.INTERNAL_ERROR, "text/plain",
					"invalid wwwroot.");

		// Prohibit getting out of current directory
		if (res == null) {
			// The query string is dropped first, so "/a.ts?x=1" serves "/a.ts".
			uri = uri.trim().replace(File.separatorChar, '/');
			if (uri.indexOf('?') >= 0)
				uri = uri.substring(0, uri.indexOf('?'));

			if (uri.startsWith("src/main") ||
					uri.endsWith("src/main") ||
					uri.contains("../"))
				res = newFixedLengthResponse(Status.FORBIDDEN, "text/plain", "403");
		}

		// Every later step first checks that res is still null, so the first status chosen is the
		// one returned.
		HybridFile f = nas ? (new HybridFile(nasRoot, uri)) : (new HybridFile(root, uri));
		if (res == null && !f.exists())
			res = newFixedLengthResponse(Status.NOT_FOUND, "text/plain", "404");

		// Directories without a trailing '/' get a redirect.
		if (res == null && f.isDirectory()) {
			// "/videos" is redirected to "/videos/" so that relative links in a listing resolve
			// inside the directory.
			if (!uri.endsWith("/")) {
				uri += "/";
				res = newFixedLengthResponse(Status.REDIRECT, "text/html", "");
				res.addHeader("Location", uri);
			}

			if (res == null) {
				if (directoryListing && f.canRead()) {
					// List the directory
					String[] files = f.list();
					String msg = "<html><body><h1>Directory " + uri + "</h1><br/>";

					// Parent link: for "/a/b/" the trimmed "/a/b" has its last slash at index 2,
					// giving "/a/".
					if (uri.length() > 1) {
						String u = uri.substring(0, uri.length() - 1);
						int slash = u.lastIndexOf('/');
						if (slash >= 0 && slash < u.length())
							msg += "<b><a href=\"" + uri.substring(0, slash + 1) + "\">..</a></b><br/>";
					}

					if (files != null) {
						for (int i = 0; i < files.length; ++i) {
							HybridFile curFile = new HybridFile(f, files[i]);
							boolean dir = curFile.isDirectory();
							if (dir) {
								msg += "<b>";
								// Subdirectory links get the trailing '/' so they skip the
								// redirect.
								files[i] += "/";
							}

							msg += "<a href=\"" + encodePath(uri + files[i]) + "\">" + files[i] + "</a>";

							// Show file size
							if (curFile.isFile()) {
								long len = curFile.length();
								msg += " &nbsp;<font size=2>(";
								// Example: 1536 bytes gives 1536/1024 = 1 and 512/10 % 100 = 51,
								// shown as "1.51 KB".
								if (len < 1024)
									msg += len + " bytes";
								else if (len < 1024 * 1024)
									msg += len / 1024 + "." + (len % 1024 / 10 % 100) + " KB";
								else
									msg += len / (1024 * 1024) + "." + (len % (1024 * 1024) / 10 % 100) + " MB";

								msg += ")</font>";
							}
							msg += "<br/>";
							if (dir) msg += "</b>";
						}
					}
					msg += "</body></html>";
					res = newFixedLengthResponse(msg);
				} else {
					res = newFixedLengthResponse(Status.FORBIDDEN, "text/plain", "403");
				}
			}
		}

		// Get MIME type from file name
		if (res == null) {
			try {
				String mime = null;
				// The lower-cased text after the last '.' picks the type, so "A.MP4" maps to
				// video/mp4.
				int dot = f.getCanonicalPath().lastIndexOf('.');
				if (dot >= 0)
					mime = (String) mimeTypes.get(f.getCanonicalPath().substring(dot + 1).toLowerCase());
				if (mime == null) mime = "application/octet-stream";

				// Calculate etag
				String etag = Integer.toHexString((f.getAbsolutePath() +
						f.lastModified() + f.length()).hashCode());

				// Support (simple) skipping:
				long startFrom = 0;
				long endAt = -1;
				// Read under the lower-case name, because NanoHTTPD stores request header names in
				// lower case.
				String range = (String) header.get("Range".toLowerCase());

				if (range != null) {
					if (range.startsWith("bytes=")) {
						range = range.substring("bytes=".length());
						int minus = range.indexOf('-');
						try {
							// Only the "start-end" and "start-" forms set startFrom. With
							// "bytes=500-", startFrom becomes 500 before the empty end throws, so
							// endAt stays -1. With "bytes=-500", minus is 0, so the whole file is
							// sent as 206.
							if (minus > 0) {
								startFrom = Long.parseLong(range.substring(0, minus));
								endAt = Long.parseLong(range.substring(minus + 1));
							}
						} catch (NumberFormatException ignored) {
						}
					}
				}

				// Change return code and add Content-Range header when skipping is requested
				long fileLen = f.length();
				if (range != null && startFrom >= 0) {
					// A start at or past the end gets 416, reporting the total length in
					// Content-Range.
					if (startFrom >= fileLen) {
						res = newFixedLengthResponse(Status.RANGE_NOT_SATISFIABLE, "text/plain", "");
						res.addHeader("Content-Range", "bytes 0-0/" + fileLen);
						res.addHeader("ETag", etag);
					} else {
						// Example: for a 1000-byte file, "bytes=200-" gives endAt 999 and newLen
						// 800, sent as "bytes 200-999/1000".
						if (endAt < 0 || endAt >= fileLen)
							endAt = fileLen - 1;
						long newLen = endAt - startFrom + 1;
						if (newLen < 0) newLen = 0;

						InputStream fis = f.openInputStream();
						fis.skip(startFrom);

						res = newFixedLengthResponse(Status.PARTIAL_CONTENT, mime, fis, newLen);
						res.addHeader("Content-Length", "" + newLen);
						res.addHeader("Content-Range", "bytes " + startFrom + "-" +
								endAt + "/" + fileLen);
						res.addHeader("ETag", etag);
					}
				} else {
					// Without Range, a matching If-None-Match answers 304 with no body.
					if (etag.equals(header.get("if-none-match")))
						res = newFixedLengthResponse(Status.NOT_MODIFIED, mime, "");
					else {
						res = newFixedLengthResponse(Status.OK, mime, f.openInputStream(), fileLen);
						res.addHeader("Content-Length", "" + fileLen);
						res.addHeader("ETag", etag);
					}
				}
			} catch (IOException ioe) {
				res = newFixedLengthResponse(Status.FORBIDDEN, "text/plain", "403");
			}
		}

		// Added to every response from this method, including redirects and errors.
		res.addHeader("Accept-Ranges", "bytes"); // Announce that the file server accepts partial content requests
		return res;
	}

	public Response serveProxy(String uri, Map header) {
		Response res = null;

		// The last path segment is the key into ResultCache.cache. The cached map holds "url" and,
		// optionally, User-Agent, Cookie and Referer. An unknown id gives 404.
		String id = AppUtils.getLastPathPart(uri);
		Map<String, String> params = (Map<String, String>) ResultCache.cache.get(id);
		try {
			if (params == null) {
				res = newFixedLengthResponse(Status.NOT_FOUND, "text/plain", "404");
			} else {
				String video_url = null;
				String mime = null;
				int dot = id.lastIndexOf('.');
				if (dot >= 0)
					mime = (String) mimeTypes.get(id.substring(dot + 1).toLowerCase());
				if (mime == null) mime = "video/mp4";

				video_url = params.get("url");
				// Client headers are forwarded except host. The client's User-Agent, Cookie and
				// Referer are dropped and replaced by the cached values when those exist.
				HashMap optHeaders = new HashMap(header);
				optHeaders.remove("host");
				optHeaders.remove("User-Agent".toLowerCase());
				if (params.containsKey("User-Agent"))
					optHeaders.put("User-Agent", params.get("User-Agent"));
				optHeaders.remove("Cookie".toLowerCase());
				if (params.containsKey("Cookie"))
					optHeaders.put("Cookie", params.get("Cookie"));
				optHeaders.remove("Referer".toLowerCase());
				if (params.containsKey("Referer"))
					optHeaders.put("Referer", params.get("Referer"));

				Uri videoUri = Uri.parse(video_url);
				HttpURLConnection conn = openConnection(videoUri, optHeaders);
				// A null connection means the URL was not http(s). Only content: URIs are handled
				// here; any other scheme leaves res null for the fallback below.
				if (conn == null) {
					String scheme = videoUri.getScheme();
					if ("content".equals(scheme)) {
						ContentResolver resolver = context.getContentResolver();
						boolean hasRange = (header.containsKey("Range") || header.containsKey("range"));

						AssetFileDescriptor assetFd = resolver.openAssetFileDescriptor(videoUri, "r");
						if (assetFd == null) {
							res = newFixedLengthResponse(Status.INTERNAL_ERROR,
									"text/plain",
									"Could not open file descriptor for: " + uri);
						} else {
							long declaredLength = assetFd.getLength();
							long position = 0;
							long end_byte = -1;
							if (hasRange) {
								String range = (String) header.get("Range");
								if (range == null) range = (String) header.get("range");
								range = range.trim();
								// The start is the number after '='. The end is read only if
								// something follows the first '-', so with "bytes=2000-" end_byte
								// stays -1.
								String startPosition = range.substring(range.indexOf("=") + 1).trim();
								position = AppUtils.parseLeadingLong(startPosition);
								int midIndex = range.indexOf("-");
								if (midIndex >= 0 && midIndex < range.length() - 1) {
									String sEnd = range.substring(midIndex + 1).trim();
									end_byte = AppUtils.parseLeadingLong(sEnd);
								}
							}
							FileInputStream fis = new FileInputStream(assetFd.getFileDescriptor());
							if (declaredLength != -1 && position > declaredLength)
								res = newFixedLengthResponse(Status.INTERNAL_ERROR,
										"text/plain",
										"DataSourceException.POSITION_OUT_OF_RANGE(request)");
							else {
								long offset = assetFd.getStartOffset();
								// The asset begins getStartOffset bytes into the descriptor, so
								// that offset is skipped too. With offset 4096 and position 1000,
								// 5096 bytes are skipped, and subtracting the offset gives the
								// 1000 compared with position.
								long skipped = fis.skip(offset + position) - offset;
								if (skipped != position)
									res = newFixedLengthResponse(Status.INTERNAL_ERROR,
											"text/plain",
											"DataSourceException.POSITION_OUT_OF_RANGE(skip)");
								else {
									if (declaredLength == -1) {
										FileChannel channel = fis.getChannel();
										long channelSize = channel.size();
										if (channelSize != 0 && channelSize - channel.position() < 0)
											res = newFixedLengthResponse(Status.INTERNAL_ERROR,
													"text/plain",
													"DataSourceException.POSITION_OUT_OF_RANGE(bytesRemaining-UNKNOWN_LENGTH)");
									} else if (declaredLength - skipped < 0)
										res = newFixedLengthResponse(Status.INTERNAL_ERROR,
												"text/plain",
												"DataSourceException.POSITION_OUT_OF_RANGE(bytesRemaining)");
								}
								if (res == null) {
									// Example: declared length 10000 and "bytes=2000-" give
									// end_byte 9999, contentLength 8000 and status 206. An unknown
									// length sends 200 with length -1 and no range headers.
									if ((end_byte == -1 || end_byte >= declaredLength) && declaredLength != -1)
										end_byte = declaredLength - 1;
									long contentLength = declaredLength == -1 ? -1 : (end_byte - position + 1);
									res = new DescriptorResponse(declaredLength == -1 ? Status.OK : Status.PARTIAL_CONTENT,
											mime, fis, assetFd, contentLength);
									if (declaredLength != -1) {
										res.addHeader("Accept-Ranges", "bytes");
										res.addHeader("Content-Range", "bytes " + position +
												"-" + end_byte + "/" + declaredLength);
										res.addHeader("Content-Length", "" + contentLength);
									}
								}
							}
							// An error answer does not send the file, so the file and its descriptor are closed here.
							if (!(res instanceof DescriptorResponse)) {
								fis.close();
								assetFd.close();
							}
						}
					}
				} else {
					int responseCode = conn.getResponseCode();
					res = new ConnectionResponse(Status.lookup(responseCode), mime, conn);
					Map<String, List<String>> headers_to_copy = conn.getHeaderFields();
					// HttpURLConnection reports the status line under a null key, which is
					// skipped. Only the listed headers are copied.
					for (String key : headers_to_copy.keySet()) {
						if (key == null) continue;
						String lowerKey = key.toLowerCase();
						if (lowerKey.equals("connection")
								|| lowerKey.equals("date")
								|| lowerKey.equals("last-modified")
								|| lowerKey.equals("content-length")
								|| lowerKey.equals("etag")
								|| lowerKey.equals("content-range")
								|| lowerKey.equals("accept-ranges")) {
							List<String> values = headers_to_copy.get(key);
							for (String value : values) {
								res.addHeader(key, value);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// Any failure, such as an unreadable content URI, gives 500 with the exception class
			// and message.
			res = newFixedLengthResponse(Status.INTERNAL_ERROR,
					"text/plain",
					e.getClass().getName() + "\n" + e.getMessage());

		}
		if (res == null) {
			res = newFixedLengthResponse(Status.INTERNAL_ERROR,
					"text/plain",
					"???");
		}
		return res;
	}

	/**
	 * Makes /~messenger/ and the push-page paths answer 200 while true and 404 while false.
	 */
	public void setOnline(boolean online) {
		this.online = online;
	}

}
