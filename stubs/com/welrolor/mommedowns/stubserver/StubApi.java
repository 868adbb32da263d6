// Stand-in for the app's server: its endpoints over in-memory users, sessions, products, watchlists, follows, ratings and messages.
package com.welrolor.mommedowns.stubserver;

import com.welrolor.mommedowns.stubserver.StubServer.Call;
import com.welrolor.mommedowns.stubserver.StubServer.Upload;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class StubApi {

    static final int PAGE_SIZE = 20;
    private static final long THIRTY_DAYS = 30L * 24 * 60 * 60 * 1000;
    // FilterAgeGroup titles by ordinal: a product stores the ordinal, the filter sends the title.
    private static final List<String> AGE_GROUPS = Arrays.asList("NONE", "0-12Mos", "13-24Mos", "2T-3T",
            "4T-5T", "4_10", "Pre-Teen", "Teen+", "All Ages", "Multi-stages");
    private static final List<String> OPEN = Arrays.asList("signup", "login", "forget_password");

    interface Route {
        Object answer(User me, Call c) throws IOException;
    }

    static class User {
        int id, notification = 1;
        String username, email, password, firstName, lastName, shoppingAs, phone, kids, aboutMe, profilePic, coverPic;
        long created = System.currentTimeMillis();
    }

    static class Product {
        int id, userId, fixedPrice, upForSwap, removeAfter30Days, imageStatus;
        Integer buyerId;
        double price, latitude, longitude;
        String title, description, itemFor, range, itemType, userLevel, zipCode;
        final List<String> images = new ArrayList<>();
        long created = System.currentTimeMillis(), updated = created;
    }

    static class Message {
        int id, from, to;
        Integer productId;
        String text, image;
        boolean read, clearedBySender, clearedByReceiver;
        long created = System.currentTimeMillis();
    }

    static class Rating {
        int from, to, productId;
        double welcoming, described, overall;
    }

    private final File filesDir;
    private final Map<String, Route> routes = new HashMap<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    private final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<Integer, Product> products = new LinkedHashMap<>();
    private final List<Message> messages = new ArrayList<>();
    private final List<Rating> ratings = new ArrayList<>();
    private final Set<String> follows = new LinkedHashSet<>();   // "follower:followed"
    private final Set<String> watchlist = new LinkedHashSet<>(); // "user:product"
    private final SecureRandom random = new SecureRandom();
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private int fileCount;

    StubApi(File filesDir) {
        this.filesDir = filesDir;
        routes.put("signup", this::signup);
        routes.put("login", this::login);
        routes.put("forget_password", this::forgetPassword);
        routes.put("getallproduct", this::getAllProducts);
        routes.put("getswapingproducts", this::getSwappingProducts);
        routes.put("getsingleproduct", this::getSingleProduct);
        routes.put("addtowatchlist", this::addToWatchlist);
        routes.put("clearwatchlist", this::clearWatchlist);
        routes.put("getwatchlist", this::getWatchlist);
        routes.put("userdetail", this::userDetail);
        routes.put("updateprofile", this::updateProfile);
        routes.put("followuser", this::followUser);
        routes.put("getiamfollowing", this::getFollowing);
        routes.put("getmyfollowers", this::getFollowers);
        routes.put("getownproduct", this::getOwnProducts);
        routes.put("userproductlist", this::userProductList);
        routes.put("archiveimage", this::archiveImage);
        routes.put("addsoldout", this::addSoldOut);
        routes.put("giverating", this::giveRating);
        routes.put("addeditproduct", this::addEditProduct);
        routes.put("sendmessage", this::sendMessage);
        routes.put("getmessagehistory", this::getMessageHistory);
        routes.put("clearchat", this::clearChat);
        routes.put("recentconnectusers", this::recentUsers);
        routes.put("recentconnectuserswithcheckmessagedeleted", this::recentUsersNotCleared);
        routes.put("searchuser", this::searchUser);
    }

    /** The answer to a call, or the HTTP status 404 (unknown name) or 401 (no valid token). */
    Object call(String name, String token, Call c) throws IOException {
        Route route = routes.get(name);
        if (route == null) return 404;
        Integer userId = token == null ? null : tokens.get(token);
        User me = userId == null ? null : users.get(userId);
        if (me == null && !OPEN.contains(name)) return 401;
        return route.answer(me, c);
    }

    // ---- account

    private Object signup(User me, Call c) {
        Map<String, Object> errors = new LinkedHashMap<>();
        for (String field : new String[]{"username", "email", "password"}) {
            if (c.get(field).trim().isEmpty()) {
                errors.put(field, list("The " + field + " field is required."));
            } else if (!field.equals("password") && findUser(c.get(field).trim()) != null) {
                errors.put(field, list("The " + field + " has already been taken."));
            }
        }
        if (!errors.containsKey("password") && !c.get("password").equals(c.get("password_confirmation"))) {
            errors.put("password", list("The password confirmation does not match."));
        }
        if (!errors.isEmpty()) return map("errors", errors);

        User u = new User();
        u.id = users.size() + 1;
        u.username = c.get("username").trim();
        u.email = c.get("email").trim();
        u.password = c.get("password");
        u.firstName = c.get("first_name");
        u.lastName = c.get("last_name");
        u.shoppingAs = c.get("shopping_as");
        users.put(u.id, u);
        return session(u);
    }

    private Object login(User me, Call c) {
        User u = findUser(c.get("email").trim());
        if (u == null || !u.password.equals(c.get("password"))) {
            return error("These credentials do not match our records.");
        }
        return session(u);
    }

    private Object forgetPassword(User me, Call c) {
        User u = findUser(c.get("email").trim());
        if (u == null || !u.email.equalsIgnoreCase(c.get("email").trim())) {
            return error("We can't find a user with that e-mail address.");
        }
        return message("We have e-mailed your password reset link to " + u.email + ".");
    }

    private Map<String, Object> session(User u) {
        String token = new BigInteger(160, random).toString(32);
        tokens.put(token, u.id);
        return map("access_token", token, "user", user(u));
    }

    private Object userDetail(User me, Call c) {
        User u = c.get("user_id").isEmpty() ? me : user(c.get("user_id"));
        if (u == null) return error("User not found.");
        Map<String, Object> detail = user(u);
        detail.put("me_following", follows.contains(me.id + ":" + u.id) ? 1 : 0);
        List<Object> list = new ArrayList<>();
        for (Product p : newestFirst()) {
            if (p.userId == u.id && listed(p)) list.add(product(p, me));
        }
        detail.put("userproductinfo", list);
        return map("user_detail", list(detail));
    }

    private Object updateProfile(User me, Call c) throws IOException {
        String password = c.get("password");
        String email = c.get("email").trim();
        if (!password.isEmpty() && !me.password.equals(c.get("old_password"))) {
            return error("Your old password is incorrect.");
        }
        User owner = email.isEmpty() ? null : findUser(email);
        if (owner != null && owner != me) return error("The email has already been taken.");

        if (!password.isEmpty()) me.password = password;
        if (!email.isEmpty()) me.email = email;
        if (!c.get("phone_number").isEmpty()) me.phone = c.get("phone_number");
        if (!c.get("shopping_as").isEmpty()) me.shoppingAs = c.get("shopping_as");
        if (!c.get("kids").isEmpty()) me.kids = c.get("kids");
        if (c.params.containsKey("about_me")) me.aboutMe = c.get("about_me");
        if (c.params.containsKey("notification")) me.notification = "1".equals(c.get("notification")) ? 1 : 0;
        if (c.file("profile_pic") != null) me.profilePic = store("profilepics", c.file("profile_pic"));
        if (c.file("cover_pic") != null) me.coverPic = store("coverpics", c.file("cover_pic"));
        return map("message", "success", "profile_image", me.profilePic, "cover_image", me.coverPic);
    }

    private Object searchUser(User me, Call c) {
        String keyword = c.get("keyword").trim().toLowerCase();
        List<Object> list = new ArrayList<>();
        for (User u : users.values()) {
            String names = (u.username + "\n" + u.firstName + " " + u.lastName).toLowerCase();
            if (u != me && names.contains(keyword)) list.add(user(u));
        }
        return map("users", list);
    }

    // ---- follows and ratings

    private Object followUser(User me, Call c) {
        User u = user(c.get("followed_id"));
        if (u == null) return error("User not found.");
        if (u == me) return error("You cannot follow yourself.");
        if ("1".equals(c.get("status"))) {
            follows.add(me.id + ":" + u.id);
            return message("Follwed");
        }
        follows.remove(me.id + ":" + u.id);
        return message("Unfollowed");
    }

    private Object getFollowing(User me, Call c) {
        List<Object> list = new ArrayList<>();
        for (int id : followIds(me.id, true)) list.add(map("followingusers", user(users.get(id))));
        return map("data", list);
    }

    private Object getFollowers(User me, Call c) {
        List<Object> list = new ArrayList<>();
        for (int id : followIds(me.id, false)) list.add(map("userinfo", user(users.get(id))));
        return map("data", list);
    }

    /** The users id follows (following true) or the users following id. */
    private List<Integer> followIds(int id, boolean following) {
        List<Integer> ids = new ArrayList<>();
        for (String pair : follows) {
            String[] ends = pair.split(":");
            if (Integer.parseInt(ends[following ? 0 : 1]) == id) ids.add(Integer.parseInt(ends[following ? 1 : 0]));
        }
        return ids;
    }

    private Object giveRating(User me, Call c) {
        User u = user(c.get("rated_to"));
        if (u == null) return error("User not found.");
        if (u == me) return error("You cannot rate yourself.");
        Rating r = new Rating();
        r.from = me.id;
        r.to = u.id;
        r.productId = (int) number(c.get("product_id"), 0);
        r.welcoming = number(c.get("welcoming_ratings"), Double.NaN);
        r.described = number(c.get("description_matched"), Double.NaN);
        r.overall = number(c.get("overall"), Double.NaN);
        for (double score : new double[]{r.welcoming, r.described, r.overall}) {
            if (!(score >= 0 && score <= 5)) return error("Each rating must be a number from 0 to 5.");
        }
        for (Rating old : new ArrayList<>(ratings)) {
            if (old.from == r.from && old.to == r.to && old.productId == r.productId) ratings.remove(old);
        }
        ratings.add(r);
        return message("Rating saved successfully.");
    }

    /** The mean of the three scores of every rating the user received, 0 when none. */
    private double averageRating(User u) {
        double sum = 0;
        int count = 0;
        for (Rating r : ratings) {
            if (r.to == u.id) {
                sum += (r.welcoming + r.described + r.overall) / 3;
                count++;
            }
        }
        return count == 0 ? 0.0 : Math.round(sum / count * 100) / 100.0;
    }

    // ---- products

    private Object addEditProduct(User me, Call c) throws IOException {
        List<Upload> images = new ArrayList<>(c.files("product_image[]"));
        images.addAll(c.files("product_image"));
        double price = number(c.get("price"), Double.NaN);
        if (c.get("item_title").trim().isEmpty()) return error("The item title field is required.");
        if (!(price >= 0 && price < Double.POSITIVE_INFINITY)) return error("The price must be a number.");
        if (images.isEmpty()) return error("The product image field is required.");

        Product p = new Product();
        p.id = products.size() + 1;
        p.userId = me.id;
        p.title = c.get("item_title").trim();
        p.description = c.get("description");
        p.price = price;
        p.fixedPrice = (int) number(c.get("fixed_price"), 0);
        p.upForSwap = (int) number(c.get("up_for_swap"), 0);
        p.removeAfter30Days = (int) number(c.get("remove_after_30_days"), 0);
        p.itemFor = c.get("item_for");
        p.range = c.get("range");
        p.itemType = c.get("item_type");
        p.userLevel = c.get("user_level");
        p.zipCode = c.get("zip_code");
        p.latitude = number(c.get("latitude"), 0);
        p.longitude = number(c.get("longitude"), 0);
        for (Upload image : images) p.images.add(store("productimages", image));
        products.put(p.id, p);
        return message("success");
    }

    private Object getAllProducts(User me, Call c) {
        List<Product> found = new ArrayList<>();
        for (Product p : newestFirst()) {
            if (listed(p) && matches(p, c)) found.add(p);
        }
        int page = Math.max(1, (int) number(c.get("page"), 1));
        int from = Math.min((page - 1) * PAGE_SIZE, found.size());
        int to = Math.min(from + PAGE_SIZE, found.size());
        Map<String, Object> data = map("current_page", page, "per_page", PAGE_SIZE,
                "next_page_url", to < found.size() ? c.url + "?page=" + (page + 1) : null,
                "prev_page_url", page > 1 ? c.url + "?page=" + (page - 1) : null,
                "data", products(found.subList(from, to), me));
        return map("Data", data);
    }

    /** The search words (all must appear in title or description) and the filter. */
    private boolean matches(Product p, Call c) {
        String text = (p.title + "\n" + p.description).toLowerCase();
        for (String word : c.get("key").trim().toLowerCase().split("\\s+")) {
            if (!text.contains(word)) return false;
        }
        if (p.price < number(c.get("min_price"), Double.NaN) || p.price > number(c.get("max_price"), Double.NaN)) {
            return false;
        }
        if (miles(p.latitude, p.longitude, number(c.get("latitude"), Double.NaN),
                number(c.get("longitude"), Double.NaN)) > number(c.get("miles"), Double.NaN)) {
            return false;
        }
        String range = c.get("range");
        if (!range.isEmpty() && !range.equalsIgnoreCase(p.range)
                && !String.valueOf(AGE_GROUPS.indexOf(range)).equals(p.range)) {
            return false;
        }
        return same(c.get("item_type"), p.itemType) && same(c.get("item_for"), p.itemFor)
                && same(c.get("user_level"), p.userLevel);
    }

    private static boolean same(String wanted, String value) {
        return wanted.isEmpty() || wanted.equalsIgnoreCase(value);
    }

    /** Haversine distance in miles. */
    static double miles(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 3958.8 * Math.asin(Math.sqrt(a));
    }

    private Object getSwappingProducts(User me, Call c) {
        List<Product> found = new ArrayList<>();
        for (Product p : newestFirst()) {
            if (listed(p) && p.upForSwap == 1) found.add(p);
        }
        return map("products", products(found, me));
    }

    private Object getSingleProduct(User me, Call c) {
        Product p = product(c.get("product_id"));
        return p == null ? error("Product not found.") : map("message", list(product(p, me)));
    }

    private Object getOwnProducts(User me, Call c) {
        List<Product> found = new ArrayList<>();
        for (Product p : newestFirst()) {
            if (p.userId == me.id && p.imageStatus != 0) found.add(p);
        }
        return map("Data", map("data", products(found, me)));
    }

    private Object userProductList(User me, Call c) {
        List<Product> found = new ArrayList<>();
        for (Product p : newestFirst()) {
            if (p.userId == me.id && listed(p)) found.add(p);
        }
        return map("products", products(found, me));
    }

    private Object archiveImage(User me, Call c) {
        Product p = product(c.get("product_id"));
        int status = (int) number(c.get("image_status"), 0);
        if (p == null || p.userId != me.id) return error("Product not found.");
        if (status != 1 && status != 2) return error("The image status must be 1 (sold) or 2 (archived).");
        p.imageStatus = status;
        p.updated = System.currentTimeMillis();
        return message("Product is successfully removed");
    }

    private Object addSoldOut(User me, Call c) {
        Product p = product(c.get("product_id"));
        User buyer = user(c.get("buyer_id"));
        if (p == null || p.userId != me.id) return error("Product not found.");
        if (buyer == null || buyer == me) return error("Buyer not found.");
        p.buyerId = buyer.id;
        p.imageStatus = 1;
        p.updated = System.currentTimeMillis();
        return message("Details saved");
    }

    private Object addToWatchlist(User me, Call c) {
        Product p = product(c.get("product_id"));
        if (p == null) return error("Product not found.");
        if (p.userId == me.id) return error("You cannot add your own product to your watchlist.");
        watchlist.add(me.id + ":" + p.id);
        return message("Product added to your watchlist.");
    }

    private Object clearWatchlist(User me, Call c) {
        Product p = product(c.get("product_id"));
        if (p == null) return error("Product not found.");
        watchlist.remove(me.id + ":" + p.id);
        return message("Product removed from your watchlist.");
    }

    private Object getWatchlist(User me, Call c) {
        List<Object> list = new ArrayList<>();
        for (String pair : watchlist) {
            String[] ends = pair.split(":");
            if (Integer.parseInt(ends[0]) == me.id) {
                list.add(0, map("productinfo", product(products.get(Integer.parseInt(ends[1])), me)));
            }
        }
        return map("userinfo", list(user(me)), "watchlist", list);
    }

    /** On sale, and not past 30 days when posted with remove_after_30_days. */
    private static boolean listed(Product p) {
        return p.imageStatus == 0
                && !(p.removeAfter30Days == 1 && System.currentTimeMillis() - p.created > THIRTY_DAYS);
    }

    private List<Product> newestFirst() {
        List<Product> list = new ArrayList<>(products.values());
        Collections.reverse(list);
        return list;
    }

    // ---- messages

    private Object sendMessage(User me, Call c) throws IOException {
        User other = user(c.get("other_user_id"));
        Upload image = c.file("image");
        if (other == null) return error("User not found.");
        if (other == me) return error("You cannot send a message to yourself.");
        if (c.get("message").trim().isEmpty() && image == null) return error("The message field is required.");
        Message m = new Message();
        m.id = messages.size() + 1;
        m.from = me.id;
        m.to = other.id;
        m.text = c.get("message").trim().isEmpty() ? null : c.get("message");
        m.image = image == null ? null : store("messageimages", image);
        Product p = product(c.get("product_id"));
        m.productId = p == null ? null : p.id;
        messages.add(m);
        return message("success");
    }

    private Object getMessageHistory(User me, Call c) {
        User other = user(c.get("other_user_id"));
        if (other == null) return error("User not found.");
        List<Object> list = new ArrayList<>();
        for (Message m : messages) {
            if (m.from == other.id && m.to == me.id) m.read = true;
            if (between(m, me.id, other.id) && visible(m, me)) list.add(chat(m, true));
        }
        return map("Data", map("data", list));
    }

    private Object clearChat(User me, Call c) {
        User other = user(c.get("other_user_id"));
        if (other == null) return error("User not found.");
        for (Message m : messages) {
            if (m.from == me.id && m.to == other.id) m.clearedBySender = true;
            if (m.to == me.id && m.from == other.id) m.clearedByReceiver = true;
        }
        return message("Chat cleared successfully.");
    }

    private Object recentUsers(User me, Call c) {
        return recent(me, false);
    }

    private Object recentUsersNotCleared(User me, Call c) {
        return recent(me, true);
    }

    /** The caller's conversations, latest first, each as the other user with its last message. */
    private Object recent(User me, boolean visibleOnly) {
        Map<Integer, Message> last = new LinkedHashMap<>();
        for (Message m : messages) {
            if ((m.from == me.id || m.to == me.id) && (!visibleOnly || visible(m, me))) {
                int other = m.from == me.id ? m.to : m.from;
                last.remove(other);
                last.put(other, m);
            }
        }
        List<Object> list = new ArrayList<>();
        for (Map.Entry<Integer, Message> entry : last.entrySet()) {
            Map<String, Object> u = user(users.get(entry.getKey()));
            u.put("lastmessage", chat(entry.getValue(), false));
            list.add(0, u);
        }
        return map("Data", list);
    }

    private static boolean between(Message m, int a, int b) {
        return (m.from == a && m.to == b) || (m.from == b && m.to == a);
    }

    private static boolean visible(Message m, User me) {
        return m.from == me.id ? !m.clearedBySender : !m.clearedByReceiver;
    }

    // ---- JSON shapes

    private Map<String, Object> user(User u) {
        return map("id", u.id, "username", u.username, "first_name", u.firstName, "last_name", u.lastName,
                "email", u.email, "profile_pic", u.profilePic, "cover_pic", u.coverPic, "about_me", u.aboutMe,
                "average_rating", averageRating(u), "followers_count", followIds(u.id, false).size(),
                "following_count", followIds(u.id, true).size(), "phone_number", u.phone,
                "shopping_as", u.shoppingAs, "kids", u.kids, "notification", u.notification,
                "facebook_id", null, "role", 0, "created_at", time(u.created));
    }

    private Map<String, Object> product(Product p, User me) {
        List<Object> images = new ArrayList<>();
        for (String image : p.images) images.add(map("image", image));
        // The first image is the cover; as an {"image": name} object ProductInfo resolves it under productimages.
        return map("id", p.id, "user_id", p.userId, "item_title", p.title, "description", p.description,
                "price", p.price, "fixed_price", p.fixedPrice, "up_for_swap", p.upForSwap,
                "remove_after_30_days", p.removeAfter30Days, "item_for", p.itemFor, "range", p.range,
                "item_type", p.itemType, "user_level", p.userLevel, "zip_code", p.zipCode,
                "latitude", p.latitude, "longitude", p.longitude, "image_status", p.imageStatus,
                "status", listed(p) ? 1 : 0, "buyer_id", p.buyerId, "images", images,
                "coverimage", images.isEmpty() ? null : images.get(0), "ownerinfo", user(users.get(p.userId)),
                "is_added_to_watchlist", watchlist.contains(me.id + ":" + p.id) ? 1 : 0,
                "created_at", time(p.created), "updated_at", time(p.updated));
    }

    private List<Object> products(List<Product> list, User me) {
        List<Object> result = new ArrayList<>();
        for (Product p : list) result.add(product(p, me));
        return result;
    }

    private Map<String, Object> chat(Message m, boolean withUsers) {
        Map<String, Object> item = map("id", m.id, "user_id", m.from, "other_user_id", m.to, "message", m.text,
                "image", m.image, "product_id", m.productId, "status", m.read ? 1 : 0,
                "created_at", time(m.created), "updated_at", time(m.created));
        if (withUsers) {
            item.put("sendby", user(users.get(m.from)));
            item.put("receiveby", user(users.get(m.to)));
        }
        return item;
    }

    // ---- helpers

    private User findUser(String nameOrEmail) {
        for (User u : users.values()) {
            if (u.username.equalsIgnoreCase(nameOrEmail) || u.email.equalsIgnoreCase(nameOrEmail)) return u;
        }
        return null;
    }

    private User user(String id) {
        return users.get((int) number(id, -1));
    }

    private Product product(String id) {
        return products.get((int) number(id, -1));
    }

    private String store(String folder, Upload upload) throws IOException {
        String name = upload.name == null ? "" : upload.name;
        String extension = name.substring(name.lastIndexOf('.') + 1).replaceAll("[^A-Za-z0-9]", "").toLowerCase();
        String fileName = System.currentTimeMillis() + "_" + (++fileCount) + "."
                + (name.contains(".") && !extension.isEmpty() ? extension : "jpg");
        File dir = new File(filesDir, folder);
        dir.mkdirs();
        Files.write(new File(dir, fileName).toPath(), upload.data);
        return fileName;
    }

    private String time(long millis) {
        return dateFormat.format(new Date(millis));
    }

    static double number(String text, double defValue) {
        try {
            return Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static List<Object> list(Object... items) {
        return new ArrayList<>(Arrays.asList(items));
    }

    static Map<String, Object> error(String text) {
        return map("error", text);
    }

    private static Map<String, Object> message(String text) {
        return map("message", text);
    }
}
