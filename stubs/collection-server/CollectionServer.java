/*
 * Stand-in for the collection server, which can't be had here. It keeps collections, their games,
 * comments, likes, favourites and complaints in memory, loaded from a small seed file, and answers
 * the module's requests from that state (JSON: {"code":0,"data":...}; a code other than 0 is a
 * refusal). It also serves the seed's placeholder images under /images/.
 *
 * Start: java stubs/collection-server/CollectionServer.java [port] [seed file]
 * (port 8790 and stubs/collection-server/seed.txt by default). Tests start it in process.
 */
package com.galtenor.collectionserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class CollectionServer {

    static class User {
        long id;
        String nickname;
        String avatar;
    }

    static class Game {
        int id;
        String packageName;
        String name;
        String icon;
    }

    static class Collection {
        long id;
        long ownerId;
        String name;
        String cover;
        String introduction;
        List<Integer> gameIds = new ArrayList<>();
        Set<Long> likes = new HashSet<>();
        Set<Long> favourites = new HashSet<>();
    }

    static class Comment {
        long id;
        long collectionId;
        long userId;
        String content;
        Set<Long> likes = new HashSet<>();
    }

    private final Map<Long, User> users = new HashMap<>();
    private final Map<Integer, Game> games = new LinkedHashMap<>();
    private final Map<Long, Collection> collections = new LinkedHashMap<>();
    private final List<Comment> comments = new ArrayList<>();
    private final List<String> reasons = new ArrayList<>();
    private final List<String> complaints = new ArrayList<>();
    private final Path imageDir;
    private HttpServer server;
    /** http://host:port of the request being answered, for the image links. */
    private String base;
    private long nextCommentId = 1;

    public CollectionServer(Path seed) throws IOException {
        imageDir = seed.toAbsolutePath().getParent().resolve("images");
        for (String line : Files.readAllLines(seed, StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\t", -1);
            switch (f[0]) {
                case "user": {
                    User user = new User();
                    user.id = Long.parseLong(f[1]);
                    user.nickname = f[2];
                    user.avatar = f[3];
                    users.put(user.id, user);
                    break;
                }
                case "game": {
                    Game game = new Game();
                    game.id = Integer.parseInt(f[1]);
                    game.packageName = f[2];
                    game.name = f[3];
                    game.icon = f[4];
                    games.put(game.id, game);
                    break;
                }
                case "collection": {
                    Collection c = new Collection();
                    c.id = Long.parseLong(f[1]);
                    c.ownerId = Long.parseLong(f[2]);
                    c.name = f[3];
                    c.cover = f[4];
                    c.gameIds = ids(f[5]);
                    c.introduction = f[6];
                    collections.put(c.id, c);
                    break;
                }
                case "comment":
                    addComment(Long.parseLong(f[1]), Long.parseLong(f[2]), f[3]);
                    break;
                case "reason":
                    reasons.add(f[1]);
                    break;
                default:
                    throw new IOException("unknown seed line: " + line);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8790;
        Path seed = Paths.get(args.length > 1 ? args[1] : "stubs/collection-server/seed.txt");
        new CollectionServer(seed).start(port);
        System.out.println("collection server on http://localhost:" + port + "/");
    }

    public CollectionServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** What was complained about, one "cid/commentId/uid/reason/extra" line each. */
    public synchronized List<String> complaints() {
        return new ArrayList<>(complaints);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.startsWith("/images/")) {
                Path file = imageDir.resolve(path.substring("/images/".length())).normalize();
                if (!file.startsWith(imageDir) || !Files.isRegularFile(file)) {
                    reply(exchange, 404, "text/plain", "no such image".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                reply(exchange, 200, "image/png", Files.readAllBytes(file));
                return;
            }
            Map<String, String> p = params(exchange);
            String json;
            synchronized (this) {
                base = "http://" + exchange.getRequestHeaders().getFirst("Host");
                json = answer(path, p);
            }
            reply(exchange, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            reply(exchange, 400, "application/json; charset=utf-8", result(400, quote(String.valueOf(e))).getBytes(StandardCharsets.UTF_8));
        }
    }

    private String answer(String path, Map<String, String> p) {
        long uid = p.containsKey("uid") ? Long.parseLong(p.get("uid")) : -1;
        boolean cancel = "1".equals(p.get("cancel"));
        switch (path) {
            case "/collection/detail": {
                Collection c = collections.get(Long.parseLong(p.get("cid")));
                return c == null ? result(404, "null") : result(0, collectionJson(c, uid, true));
            }
            case "/collection/comments": {
                long cid = Long.parseLong(p.get("cid"));
                int page = Integer.parseInt(p.get("page"));
                int size = Integer.parseInt(p.get("size"));
                List<Comment> list = new ArrayList<>();
                for (int i = comments.size() - 1; i >= 0; i--) {
                    if (comments.get(i).collectionId == cid) {
                        list.add(comments.get(i));
                    }
                }
                StringBuilder sb = new StringBuilder("[");
                for (int i = (page - 1) * size; i >= 0 && i < Math.min(list.size(), page * size); i++) {
                    Comment comment = list.get(i);
                    User user = users.get(comment.userId);
                    sb.append(sb.length() > 1 ? "," : "").append("{\"id\":").append(comment.id)
                            .append(",\"userId\":").append(comment.userId)
                            .append(",\"userName\":").append(quote(user == null ? "" : user.nickname))
                            .append(",\"avatarUrl\":").append(quote(user == null ? "" : image(user.avatar)))
                            .append(",\"content\":").append(quote(comment.content))
                            .append(",\"likeCount\":").append(comment.likes.size())
                            .append(",\"liked\":").append(comment.likes.contains(uid)).append("}");
                }
                return result(0, sb.append("]").toString());
            }
            case "/collection/like":
                return toggle(collection(p).likes, uid, cancel);
            case "/collection/favourite": {
                Collection c = collection(p);
                return c.ownerId == uid ? result(403, "null") : toggle(c.favourites, uid, cancel);
            }
            case "/collection/comment": {
                Collection c = collection(p);
                String content = p.get("content");
                if (uid <= 0 || content == null || content.trim().isEmpty()) {
                    return result(400, "null");
                }
                return result(0, String.valueOf(addComment(c.id, uid, content).id));
            }
            case "/collection/games": {
                Collection c = collection(p);
                if (c.ownerId != uid) {
                    return result(403, "null");
                }
                List<Integer> ids = ids(p.get("ids"));
                for (Integer id : ids) {
                    if (!games.containsKey(id)) {
                        return result(404, "null");
                    }
                }
                c.gameIds = ids;
                return result(0, "null");
            }
            case "/collection/addGame": {
                Collection c = collection(p);
                int gid = Integer.parseInt(p.get("gid"));
                if (c.ownerId != uid || !games.containsKey(gid)) {
                    return result(403, "null");
                }
                if (c.gameIds.contains(gid)) {
                    return result(2, "null");
                }
                c.gameIds.add(gid);
                return result(0, "null");
            }
            case "/collection/edit": {
                Collection c = collection(p);
                String name = p.get("name");
                if (c.ownerId != uid || name == null || name.trim().isEmpty()) {
                    return result(403, "null");
                }
                c.name = name;
                c.introduction = p.containsKey("introduction") ? p.get("introduction") : c.introduction;
                return result(0, "null");
            }
            case "/user/collections": {
                StringBuilder sb = new StringBuilder("[");
                for (Collection c : collections.values()) {
                    if (c.ownerId == uid) {
                        sb.append(sb.length() > 1 ? "," : "").append(collectionJson(c, uid, false));
                    }
                }
                return result(0, sb.append("]").toString());
            }
            case "/comment/like": {
                Comment comment = comment(p);
                return comment == null ? result(404, "null") : toggle(comment.likes, uid, cancel);
            }
            case "/comment/delete": {
                Comment comment = comment(p);
                if (comment == null || comment.userId != uid) {
                    return result(403, "null");
                }
                comments.remove(comment);
                return result(0, "null");
            }
            case "/games/search": {
                String kw = p.containsKey("kw") ? p.get("kw").toLowerCase(Locale.ROOT) : "";
                int page = p.containsKey("page") ? Integer.parseInt(p.get("page")) : 1;
                int size = p.containsKey("size") ? Integer.parseInt(p.get("size")) : 20;
                List<Game> found = new ArrayList<>();
                for (Game game : games.values()) {
                    if (!kw.isEmpty() && (game.name.toLowerCase(Locale.ROOT).contains(kw)
                            || game.packageName.toLowerCase(Locale.ROOT).contains(kw))) {
                        found.add(game);
                    }
                }
                StringBuilder sb = new StringBuilder("[");
                for (int i = (page - 1) * size; i >= 0 && i < Math.min(found.size(), page * size); i++) {
                    sb.append(sb.length() > 1 ? "," : "").append(gameJson(found.get(i)));
                }
                return result(0, sb.append("]").toString());
            }
            case "/complain/reasons": {
                StringBuilder sb = new StringBuilder("[");
                for (String reason : reasons) {
                    sb.append(sb.length() > 1 ? "," : "").append(quote(reason));
                }
                return result(0, sb.append("]").toString());
            }
            case "/complain": {
                Collection c = collection(p);
                String reason = p.get("reason");
                if (reason == null || reason.isEmpty()) {
                    return result(400, "null");
                }
                complaints.add(c.id + "/" + p.get("commentId") + "/" + uid + "/" + reason + "/" + p.get("extra"));
                return result(0, "null");
            }
            default:
                return result(404, "null");
        }
    }

    private Comment addComment(long collectionId, long userId, String content) {
        Comment comment = new Comment();
        comment.id = nextCommentId++;
        comment.collectionId = collectionId;
        comment.userId = userId;
        comment.content = content;
        comments.add(comment);
        return comment;
    }

    private Collection collection(Map<String, String> p) {
        Collection c = collections.get(Long.parseLong(p.get("cid")));
        if (c == null) {
            throw new IllegalArgumentException("no collection " + p.get("cid"));
        }
        return c;
    }

    private Comment comment(Map<String, String> p) {
        long id = Long.parseLong(p.get("commentId"));
        for (Comment comment : comments) {
            if (comment.id == id) {
                return comment;
            }
        }
        return null;
    }

    /** A like or favourite: one per user, taken back by cancel. */
    private static String toggle(Set<Long> set, long uid, boolean cancel) {
        if (uid <= 0 || (cancel ? !set.remove(uid) : !set.add(uid))) {
            return result(409, "null");
        }
        return result(0, "null");
    }

    private String collectionJson(Collection c, long uid, boolean full) {
        int commentCount = 0;
        for (Comment comment : comments) {
            commentCount += comment.collectionId == c.id ? 1 : 0;
        }
        User owner = users.get(c.ownerId);
        StringBuilder sb = new StringBuilder("{\"id\":").append(c.id)
                .append(",\"userId\":").append(c.ownerId)
                .append(",\"name\":").append(quote(c.name))
                .append(",\"cover\":").append(quote(image(c.cover)))
                .append(",\"introduction\":").append(quote(c.introduction))
                .append(",\"commentCount\":").append(commentCount)
                .append(",\"likeCount\":").append(c.likes.size())
                .append(",\"favouriteCount\":").append(c.favourites.size())
                .append(",\"likeState\":").append(c.likes.contains(uid) ? 1 : 0)
                .append(",\"favouriteState\":").append(c.favourites.contains(uid) ? 1 : 0)
                .append(",\"author\":");
        sb.append(owner == null ? "null" : "{\"id\":" + owner.id + ",\"nickname\":" + quote(owner.nickname)
                + ",\"avatar\":" + quote(image(owner.avatar)) + "}");
        sb.append(",\"games\":[");
        for (int i = 0; i < c.gameIds.size(); i++) {
            Game game = games.get(c.gameIds.get(i));
            sb.append(i > 0 ? "," : "").append(full ? gameJson(game) : String.valueOf(game.id));
        }
        return sb.append("]}").toString();
    }

    private String gameJson(Game game) {
        return "{\"id\":" + game.id + ",\"packageName\":" + quote(game.packageName) + ",\"name\":" + quote(game.name)
                + ",\"icon\":" + quote(image(game.icon)) + "}";
    }

    private String image(String path) {
        return path.startsWith("/") ? base + path : path;
    }

    private static List<Integer> ids(String text) {
        List<Integer> ids = new ArrayList<>();
        for (String id : text == null ? new String[0] : text.split(",")) {
            if (!id.trim().isEmpty()) {
                ids.add(Integer.parseInt(id.trim()));
            }
        }
        return ids;
    }

    private static String result(int code, String data) {
        return "{\"code\":" + code + ",\"data\":" + data + "}";
    }

    private static String quote(String text) {
        if (text == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder("\"");
        for (char ch : text.toCharArray()) {
            if (ch == '"' || ch == '\\') {
                sb.append('\\').append(ch);
            } else if (ch < 0x20) {
                sb.append(String.format("\\u%04x", (int) ch));
            } else {
                sb.append(ch);
            }
        }
        return sb.append('"').toString();
    }

    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        parse(exchange.getRequestURI().getRawQuery(), params);
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            parse(new String(body.toByteArray(), StandardCharsets.UTF_8), params);
        }
        return params;
    }

    private static void parse(String form, Map<String, String> into) throws IOException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            into.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
