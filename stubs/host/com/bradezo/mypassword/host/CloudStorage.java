/*
 * A replacement for the cloud storage APIs the app's CloudStorageClient calls (Dropbox
 * /2/files/upload and /2/files/download; Google Drive v2 list, children, media, delete, folder
 * creation and multipart upload), used by the start and the tests through AppServer, which hands
 * it those paths. Files are kept in memory, per access token (Authorization: Bearer TOKEN).
 */
package com.bradezo.mypassword.host;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves an in-memory imitation of Dropbox upload and download and of Google Drive v2 file calls,
 * with a separate empty store for each bearer token. Any non-empty token that has not been passed
 * to revoke is accepted, unlike the real services, which reject unknown tokens. dropboxFile,
 * driveFile and revoke have no counterpart in either API: they read stored content by path, or by
 * folder and file title, and withdraw a token.
 */
final class CloudStorage {
    private static final String FOLDER = "application/vnd.google-apps.folder";
    private static final String JSON = "application/json; charset=utf-8";

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Map<String, DropboxFile>> dropbox = new HashMap<String, Map<String, DropboxFile>>();
    private final Map<String, Map<String, DriveFile>> drive = new HashMap<String, Map<String, DriveFile>>();
    private final Set<String> revoked = new HashSet<String>();

    private static final class DropboxFile {
        String path;
        String id;
        long modified;
        int rev;
        byte[] content;
    }

    private static final class DriveFile {
        String id;
        String title;
        String mimeType;
        List<String> parents = new ArrayList<String>();
        long modified;
        byte[] content;
    }

    private static final class Part {
        final String headers;
        final byte[] content;

        Part(String headers, byte[] content) {
            this.headers = headers;
            this.content = content;
        }

        String header(String name) {
            for (String line : headers.split("\r\n")) {
                int colon = line.indexOf(':');
                if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
                    return line.substring(colon + 1).trim();
                }
            }
            return "";
        }
    }

    static boolean handles(String path) {
        return path.startsWith("/2/files/") || path.startsWith("/drive/v2/") || path.startsWith("/upload/drive/v2/");
    }

    synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        String query = exchange.getRequestURI().getRawQuery();
        String method = exchange.getRequestMethod();
        byte[] body = AppServer.readAll(exchange.getRequestBody());
        String token = revoked.contains(bearer(exchange)) ? null : bearer(exchange);
        try {
            if (path.startsWith("/2/files/")) {
                if (token == null) {
                    send(exchange, 401, dropboxError("invalid_access_token/", new JSONObject().put(".tag", "invalid_access_token")));
                } else if ("/2/files/upload".equals(path) && "POST".equals(method)) {
                    dropboxUpload(exchange, token, body);
                } else if ("/2/files/download".equals(path) && "POST".equals(method)) {
                    dropboxDownload(exchange, token);
                } else {
                    AppServer.send(exchange, 404, "text/plain", "Unknown API function".getBytes(StandardCharsets.UTF_8));
                }
            } else if (token == null) {
                send(exchange, 401, driveError(401, "Login Required"));
            } else {
                driveCall(exchange, token, method, path, query == null ? "" : query, body);
            }
        } catch (JSONException e) {
            send(exchange, 400, driveError(400, "Parse Error: " + e.getMessage()));
        }
    }

    // ---- Dropbox ---------------------------------------------------------------------------

    private void dropboxUpload(HttpExchange exchange, String token, byte[] body) throws IOException, JSONException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType == null || !contentType.startsWith("application/octet-stream")) {
            AppServer.send(exchange, 400, "text/plain",
                    "Bad HTTP \"Content-Type\" header: expecting application/octet-stream".getBytes(StandardCharsets.UTF_8));
            return;
        }
        // Only path and mode are read from the argument; client_modified, autorename and mute are
        // ignored, so both times in the returned metadata come from the server clock.
        JSONObject arg = dropboxArg(exchange);
        String path = arg == null ? "" : arg.optString("path");
        if (!path.startsWith("/") || path.endsWith("/")) {
            send(exchange, 400, dropboxError("path/malformed_path/", new JSONObject().put(".tag", "path")));
            return;
        }
        Object mode = arg.opt("mode");
        String modeTag = mode instanceof JSONObject ? ((JSONObject) mode).optString(".tag") : arg.optString("mode", "add");
        Map<String, DropboxFile> files = dropboxOf(token);
        DropboxFile file = files.get(path.toLowerCase(Locale.ROOT));
        if (file != null && !"overwrite".equals(modeTag)) {
            JSONObject reason = new JSONObject().put(".tag", "conflict").put("conflict", new JSONObject().put(".tag", "file"));
            send(exchange, 409, dropboxError("path/conflict/file/", new JSONObject().put(".tag", "path").put("reason", reason)));
            return;
        }
        if (file == null) {
            file = new DropboxFile();
            file.id = "id:" + id(16);
            files.put(path.toLowerCase(Locale.ROOT), file);
        }
        file.path = path;
        file.content = body;
        file.modified = System.currentTimeMillis();
        file.rev++;
        send(exchange, 200, dropboxMetadata(file));
    }

    private void dropboxDownload(HttpExchange exchange, String token) throws IOException, JSONException {
        JSONObject arg = dropboxArg(exchange);
        String path = arg == null ? "" : arg.optString("path");
        // Paths are matched only as lower-cased text, so the "id:" and "rev:" forms that Dropbox
        // accepts as paths find nothing here and give not_found.
        DropboxFile file = dropboxOf(token).get(path.toLowerCase(Locale.ROOT));
        if (file == null) {
            JSONObject error = new JSONObject().put(".tag", "path").put("path", new JSONObject().put(".tag", "not_found"));
            send(exchange, 409, dropboxError("path/not_found/", error));
            return;
        }
        exchange.getResponseHeaders().set("Dropbox-API-Result", dropboxMetadata(file).toString());
        AppServer.send(exchange, 200, "application/octet-stream", file.content);
    }

    private static JSONObject dropboxArg(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Dropbox-API-Arg");
        try {
            return header == null ? null : new JSONObject(header);
        } catch (JSONException e) {
            return null;
        }
    }

    private static JSONObject dropboxMetadata(DropboxFile file) throws JSONException {
        String name = file.path.substring(file.path.lastIndexOf('/') + 1);
        return new JSONObject().put(".tag", "file").put("name", name).put("id", file.id)
                .put("path_lower", file.path.toLowerCase(Locale.ROOT)).put("path_display", file.path)
                .put("client_modified", date(file.modified, "yyyy-MM-dd'T'HH:mm:ss'Z'"))
                .put("server_modified", date(file.modified, "yyyy-MM-dd'T'HH:mm:ss'Z'"))
                .put("rev", String.format("%09x", file.rev)).put("size", file.content.length);
    }

    private static JSONObject dropboxError(String summary, JSONObject error) throws JSONException {
        return new JSONObject().put("error_summary", summary).put("error", error);
    }

    private Map<String, DropboxFile> dropboxOf(String token) {
        Map<String, DropboxFile> files = dropbox.get(token);
        if (files == null) {
            files = new HashMap<String, DropboxFile>();
            dropbox.put(token, files);
        }
        return files;
    }

    synchronized byte[] dropboxFile(String token, String path) {
        DropboxFile file = dropboxOf(token).get(path.toLowerCase(Locale.ROOT));
        return file == null ? null : file.content.clone();
    }

    // ---- Google Drive v2 -------------------------------------------------------------------

    private void driveCall(HttpExchange exchange, String token, String method, String path, String query, byte[] body)
            throws IOException, JSONException {
        Map<String, DriveFile> files = driveOf(token);
        String[] segments = path.split("/");   // "", "drive", "v2", "files", id, "children"
        boolean upload = path.startsWith("/upload/");
        int at = upload ? 4 : 3;
        if (segments.length <= at || !"files".equals(segments[at])) {
            send(exchange, 404, driveError(404, "Not Found"));
            return;
        }
        String id = segments.length > at + 1 ? segments[at + 1] : null;
        String sub = segments.length > at + 2 ? segments[at + 2] : null;
        // Uploads are told apart only by path, method and Content-Type, and the uploadType query
        // parameter is ignored. A resumable request is handled as a plain insert that returns
        // metadata, not a session location.
        if (upload && id == null && "POST".equals(method)) {
            DriveFile file = new DriveFile();
            file.id = id(28);
            if (write(exchange, files, file, body)) {
                files.put(file.id, file);
                send(exchange, 200, driveMetadata(file));
            }
        } else if (!upload && id == null && "GET".equals(method)) {
            // The q filter, maxResults and paging are ignored: every file of the token comes back
            // in one page. Of orderBy, only a "folder" key is honoured (folders first); otherwise
            // files come in insertion order.
            JSONArray items = new JSONArray();
            boolean foldersFirst = query.contains("orderBy=folder");
            for (int pass = 0; pass < 2; pass++) {
                for (DriveFile file : files.values()) {
                    boolean folder = FOLDER.equals(file.mimeType);
                    if (!foldersFirst ? pass == 0 : (pass == 0) == folder) {
                        items.put(driveMetadata(file));
                    }
                }
            }
            send(exchange, 200, new JSONObject().put("kind", "drive#fileList").put("items", items));
        } else if (id == null || sub != null && !"children".equals(sub)) {
            send(exchange, 404, driveError(404, "Not Found"));
        } else if (!files.containsKey(id)) {
            send(exchange, 404, driveError(404, "File not found: " + id));
        } else if (upload && "PUT".equals(method)) {
            DriveFile file = files.get(id);
            if (write(exchange, files, file, body)) {
                send(exchange, 200, driveMetadata(file));
            }
        } else if ("children".equals(sub) && "GET".equals(method)) {
            JSONArray items = new JSONArray();
            for (DriveFile file : files.values()) {
                if (file.parents.contains(id)) {
                    items.put(new JSONObject().put("kind", "drive#childReference").put("id", file.id));
                }
            }
            send(exchange, 200, new JSONObject().put("kind", "drive#childList").put("items", items));
        } else if (sub == null && "GET".equals(method)) {
            DriveFile file = files.get(id);
            if (!query.contains("alt=media")) {
                send(exchange, 200, driveMetadata(file));
            } else if (file.content == null) {
                send(exchange, 403, driveError(403, "Only files with binary content can be downloaded."));
            } else {
                AppServer.send(exchange, 200, file.mimeType, file.content);
            }
        } else if (sub == null && "DELETE".equals(method)) {
            delete(files, id);
            AppServer.send(exchange, 204, null, new byte[0]);
        } else {
            // Metadata updates sent without the upload path, such as PUT on /drive/v2/files/ID,
            // end here with 405, though Drive supports them.
            send(exchange, 405, driveError(405, "Method Not Allowed"));
        }
    }

    /**
     * Takes the metadata and the content of an upload: multipart/related (first part JSON
     * metadata, second part, if any, the content), JSON metadata alone, or the content alone.
     */
    private boolean write(HttpExchange exchange, Map<String, DriveFile> files, DriveFile file, byte[] body)
            throws IOException, JSONException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        contentType = contentType == null ? "" : contentType;
        JSONObject metadata = new JSONObject();
        byte[] content = null;
        String mediaType = null;
        if (contentType.startsWith("multipart/")) {
            List<Part> parts = parseMultipart(contentType, body);
            if (parts.isEmpty()) {
                send(exchange, 400, driveError(400, "Bad multipart request"));
                return false;
            }
            metadata = new JSONObject(new String(parts.get(0).content, StandardCharsets.UTF_8));
            if (parts.size() > 1) {
                content = parts.get(1).content;
                mediaType = parts.get(1).header("Content-Type");
            }
        } else if (contentType.startsWith("application/json")) {
            metadata = new JSONObject(new String(body, StandardCharsets.UTF_8));
        } else {
            content = body;
            mediaType = contentType;
        }
        List<String> parents = new ArrayList<String>();
        JSONArray parentArray = metadata.optJSONArray("parents");
        for (int i = 0; parentArray != null && i < parentArray.length(); i++) {
            String parent = parentArray.getJSONObject(i).getString("id");
            DriveFile folder = files.get(parent);
            // Only ids of folders stored here count as parents. Drive's "root" alias therefore
            // gives 404, and a file inserted without parents keeps none instead of being placed in
            // the root folder.
            if (folder == null || !FOLDER.equals(folder.mimeType)) {
                send(exchange, 404, driveError(404, "File not found: " + parent));
                return false;
            }
            parents.add(parent);
        }
        if (metadata.has("title") || file.title == null) {
            file.title = metadata.optString("title", "Untitled");
        }
        if (metadata.has("mimeType")) {
            file.mimeType = metadata.getString("mimeType");
        } else if (mediaType != null && !mediaType.isEmpty() && !mediaType.startsWith("*/*")) {
            file.mimeType = mediaType;
        } else if (file.mimeType == null) {
            file.mimeType = "application/octet-stream";
        }
        if (parentArray != null) {
            file.parents = parents;
        }
        if (content != null) {
            file.content = content;
        }
        if (file.content == null && !FOLDER.equals(file.mimeType)) {
            file.content = new byte[0];
        }
        file.modified = System.currentTimeMillis();
        return true;
    }

    private static void delete(Map<String, DriveFile> files, String id) {
        files.remove(id);
        for (DriveFile child : new ArrayList<DriveFile>(files.values())) {
            if (child.parents.contains(id) && files.containsKey(child.id)) {
                delete(files, child.id);
            }
        }
    }

    private static JSONObject driveMetadata(DriveFile file) throws JSONException {
        JSONArray parents = new JSONArray();
        for (String parent : file.parents) {
            parents.put(new JSONObject().put("kind", "drive#parentReference").put("id", parent));
        }
        JSONObject metadata = new JSONObject().put("kind", "drive#file").put("id", file.id)
                .put("title", file.title).put("mimeType", file.mimeType).put("parents", parents)
                .put("modifiedDate", date(file.modified, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"))
                .put("labels", new JSONObject().put("trashed", false));
        if (file.content != null) {
            metadata.put("fileSize", String.valueOf(file.content.length));
        }
        return metadata;
    }

    private static JSONObject driveError(int code, String message) {
        try {
            JSONObject error = new JSONObject().put("code", code).put("message", message);
            return new JSONObject().put("error", error);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private Map<String, DriveFile> driveOf(String token) {
        Map<String, DriveFile> files = drive.get(token);
        if (files == null) {
            files = new LinkedHashMap<String, DriveFile>();
            drive.put(token, files);
        }
        return files;
    }

    synchronized byte[] driveFile(String token, String folderTitle, String fileTitle) {
        Map<String, DriveFile> files = driveOf(token);
        for (DriveFile file : files.values()) {
            for (String parent : file.parents) {
                DriveFile folder = files.get(parent);
                if (file.title.equals(fileTitle) && folder != null && folder.title.equals(folderTitle)) {
                    return file.content == null ? null : file.content.clone();
                }
            }
        }
        return null;
    }

    /** The user withdrew the app's access: the token is refused from now on, as no token at all. */
    synchronized void revoke(String token) {
        revoked.add(token);
    }

    // ---- Helpers ---------------------------------------------------------------------------

    private static String bearer(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.regionMatches(true, 0, "Bearer ", 0, 7)) {
            return null;
        }
        String token = header.substring(7).trim();
        return token.isEmpty() ? null : token;
    }

    /** The parts of a multipart body, split at "--boundary" lines; headers end at a blank line. */
    private static List<Part> parseMultipart(String contentType, byte[] body) {
        List<Part> parts = new ArrayList<Part>();
        String boundary = null;
        for (String parameter : contentType.split(";")) {
            String[] nameValue = parameter.trim().split("=", 2);
            if (nameValue.length == 2 && nameValue[0].trim().equalsIgnoreCase("boundary")) {
                boundary = nameValue[1].trim().replace("\"", "");
            }
        }
        if (boundary == null) {
            return parts;
        }
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start = indexOf(body, new byte[] {'\r', '\n'}, start) + 2;
            int end = indexOf(body, next, start);
            if (start < 2 || end < 0) {
                break;
            }
            byte[] part = Arrays.copyOfRange(body, start, end);
            int blank = part.length >= 2 && part[0] == '\r' && part[1] == '\n'
                    ? 0 : indexOf(part, new byte[] {'\r', '\n', '\r', '\n'}, 0);
            if (blank < 0) {
                break;
            }
            String headers = new String(part, 0, blank, StandardCharsets.ISO_8859_1);
            int contentStart = blank == 0 ? 2 : blank + 4;
            parts.add(new Part(headers, Arrays.copyOfRange(part, contentStart, part.length)));
            at = end + 2;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private String id(int length) {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < length; i++) {
            id.append(alphabet.charAt(random.nextInt(alphabet.length())));
        }
        return id.toString();
    }

    private static String date(long millis, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    private static void send(HttpExchange exchange, int status, JSONObject body) throws IOException {
        AppServer.send(exchange, status, JSON, body.toString().getBytes(StandardCharsets.UTF_8));
    }
}
