/*
 * Stand-in for the data side of the operations backend (not available here): loads stubs/server/seed.json
 * and computes the app's lists, summaries, filter groups and pages from it for each request.
 */
package backend;

import com.google.gson.Gson;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

final class Data {
    static final int PAGE_SIZE = 10;
    /** List URL -> export type (the page names the screens pass to output/state, output/list and screen). */
    static final Map<String, String> EXPORT_TYPES = Map.of("index", "index", "report/list", "report_list",
            "merchant/list", "merchant", "consumer/list", "consumer", "clerk/list", "clerk_list",
            "clerk/clerklist", "clerk_order", "report/orderlist", "report_order", "clerk/orderlist", "clerk_info");
    private static final String ACCOUNT = "mid:编号,username:账号,nickname:名称,type:会员组,state:状态,lastlogintime:最后登录时间";
    /** List URL -> spreadsheet columns (key:header). */
    static final Map<String, String> COLUMNS = Map.of(
            "index", "mid:会员编号,username:会员账号,nickname:会员名称,type:会员组,total:订单数,amount:销售额",
            "report/list", "mid:会员编号,username:会员账号,nickname:会员名称,type:会员组,total:订单数,amount:销售额",
            "merchant/list", ACCOUNT, "consumer/list", ACCOUNT,
            "clerk/list", ACCOUNT + ",allclerk:分销员数,salesclerk:下单分销员数,total:订单数,money:金额",
            "clerk/clerklist", ACCOUNT + ",total:订单数,money:金额",
            "report/orderlist", "oid:订单编号,consignee:收货人,address:收货地址,money:金额,time:下单时间,state:状态",
            "clerk/orderlist", "oid:订单编号,consignee:收货人,address:收货地址,money:金额,time:下单时间,state:状态");

    static final class Member { String username, password, nickname = "", email = "", qqnumber = ""; List<List<String>> areas = List.of(); }
    static final class Account {
        String mid, username, nickname, type, state, lastlogintime, linkman = "", phone = "", address = "", kind = "", parent = "";
        List<String> addresslist = List.of();
    }
    static final class Product { String sku, name, type, act = "", brandid; BigDecimal price; }
    static final class Line { String sku; int num; }
    static final class Order { String oid, mid, clerk = "", consignee, phone, address, time, state; List<Line> goods = List.of(); }
    static final class Brand { String id, name, initial; }
    static final class Seed {
        List<Member> members; List<Account> merchants, consumers, distributors, clerks;
        List<Brand> brands; List<Product> products; List<Order> orders;
        Map<String, String> types, accountStates, orderStates;
    }

    final Seed seed;
    private final Map<String, Product> products = new LinkedHashMap<>();

    Data(Path file) throws IOException {
        seed = new Gson().fromJson(Files.readString(file), Seed.class);
        for (Product p : seed.products) products.put(p.sku, p);
    }

    Member member(String username) {
        return seed.members.stream().filter(m -> m.username.equals(username)).findFirst().orElse(null);
    }

    // ---- request values and filters ----

    static String get(Map<String, String> p, String key) {
        String v = p.get(key);
        return v == null ? "" : v.trim();
    }

    private static boolean is(Map<String, String> p, String key, String value) {
        String want = get(p, key);
        return want.isEmpty() || want.equals(value);
    }

    private static boolean keyword(Map<String, String> p, String... fields) {
        String k = get(p, "keyword");
        return k.isEmpty() || Arrays.stream(fields).anyMatch(f -> f != null && f.contains(k));
    }

    /** ts/tf are dates (yyyy-MM-dd), both ends inclusive; either may be missing. */
    static boolean inRange(Map<String, String> p, String time) {
        String day = time.length() > 10 ? time.substring(0, 10) : time, ts = get(p, "ts"), tf = get(p, "tf");
        return (ts.isEmpty() || day.compareTo(ts) >= 0) && (tf.isEmpty() || day.compareTo(tf) <= 0);
    }

    private static boolean matches(Account a, Map<String, String> p) {
        return keyword(p, a.mid, a.username, a.nickname) && is(p, "type", a.type) && is(p, "state", a.state)
                && inRange(p, a.lastlogintime);
    }

    /** Money of an order's lines, only those of the brand when one is given. */
    private BigDecimal money(Order o, String brandid) {
        BigDecimal sum = BigDecimal.ZERO;
        for (Line l : o.goods) {
            Product pr = products.get(l.sku);
            if (brandid.isEmpty() || brandid.equals(pr.brandid)) sum = sum.add(pr.price.multiply(BigDecimal.valueOf(l.num)));
        }
        return sum;
    }

    private boolean hasBrand(Order o, String brandid) {
        return brandid.isEmpty() || o.goods.stream().anyMatch(l -> brandid.equals(products.get(l.sku).brandid));
    }

    static String fmt(BigDecimal v) { return v.setScale(2, RoundingMode.HALF_UP).toPlainString(); }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private String type(String code) { return seed.types.getOrDefault(code, code); }

    private Account find(List<Account> list, String mid, String what) {
        return list.stream().filter(a -> a.mid.equals(mid)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException(what + "不存在"));
    }

    // ---- lists ----

    /** All rows of a list URL for this request (not paged); ids (comma separated) keeps only those. */
    List<Map<String, Object>> rows(String path, Map<String, String> p) {
        List<Map<String, Object>> rows = switch (path) {
            case "index", "report/list" -> sales(p);
            case "merchant/list" -> accounts(seed.merchants, p);
            case "consumer/list" -> accounts(seed.consumers.stream()
                    .filter(c -> c.kind.equals(get(p, "pagetype").isEmpty() ? "none" : get(p, "pagetype"))).toList(), p);
            case "clerk/list" -> distributors(p);
            case "clerk/clerklist" -> clerks(p);
            default -> orders(path, p);
        };
        String ids = get(p, "ids");
        if (!ids.isEmpty()) {
            Set<String> keep = new HashSet<>(Arrays.asList(ids.split(",")));
            String key = path.endsWith("orderlist") ? "oid" : "mid";
            rows.removeIf(r -> !keep.contains(String.valueOf(r.get(key))));
        }
        return rows;
    }

    /** Per-member sales summed from the orders in range and of the brand; members without such orders are left out. */
    private List<Map<String, Object>> sales(Map<String, String> p) {
        String brandid = get(p, "brandid");
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Account a : seed.merchants) {
            if (!keyword(p, a.mid, a.username, a.nickname) || !is(p, "type", a.type)) continue;
            int count = 0;
            BigDecimal sum = BigDecimal.ZERO;
            for (Order o : seed.orders) {
                if (!o.mid.equals(a.mid) || !inRange(p, o.time) || !hasBrand(o, brandid)) continue;
                count++;
                sum = sum.add(money(o, brandid));
            }
            if (count > 0) rows.add(obj("mid", a.mid, "username", a.username, "nickname", a.nickname, "type", type(a.type),
                    "amount", fmt(sum), "total", String.valueOf(count), "isSelect", false));
        }
        rows.sort(Comparator.comparing((Map<String, Object> r) -> new BigDecimal((String) r.get("amount"))).reversed());
        return rows;
    }

    private List<Map<String, Object>> accounts(List<Account> list, Map<String, String> p) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Account a : list) if (matches(a, p)) rows.add(accountRow(a, "isSelect", false));
        return rows;
    }

    private Map<String, Object> accountRow(Account a, Object... more) {
        Map<String, Object> row = obj("mid", a.mid, "username", a.username, "nickname", a.nickname,
                "state", seed.accountStates.getOrDefault(a.state, a.state), "lastlogintime", a.lastlogintime, "type", type(a.type));
        row.putAll(obj(more));
        return row;
    }

    private List<Order> ordersOf(String clerk) {
        return seed.orders.stream().filter(o -> o.clerk.equals(clerk)).toList();
    }

    private BigDecimal sum(List<Order> orders) {
        return orders.stream().map(o -> money(o, "")).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    private List<Map<String, Object>> distributors(Map<String, String> p) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Account d : seed.distributors) {
            if (!matches(d, p)) continue;
            List<Account> clerks = seed.clerks.stream().filter(c -> c.parent.equals(d.mid)).toList();
            List<Order> orders = clerks.stream().flatMap(c -> ordersOf(c.mid).stream()).toList();
            long selling = clerks.stream().filter(c -> !ordersOf(c.mid).isEmpty()).count();
            rows.add(accountRow(d, "allclerk", String.valueOf(clerks.size()), "total", String.valueOf(orders.size()),
                    "isSelect", 0, "salesclerk", String.valueOf(selling), "money", fmt(sum(orders))));
        }
        return rows;
    }

    /** Second-level clerks of distributor mid; pagetype sales keeps those with orders. */
    private List<Map<String, Object>> clerks(Map<String, String> p) {
        String mid = find(seed.distributors, get(p, "mid"), "分销商").mid;
        boolean sales = "sales".equals(get(p, "pagetype"));
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Account c : seed.clerks) {
            List<Order> orders = ordersOf(c.mid);
            if (!c.parent.equals(mid) || !matches(c, p) || (sales && orders.isEmpty())) continue;
            rows.add(accountRow(c, "allclerk", "", "total", String.valueOf(orders.size()), "isSelect", 0,
                    "salesclerk", "", "money", fmt(sum(orders))));
        }
        return rows;
    }

    /** Orders of merchant mid (report/orderlist) or of clerk mid (clerk/orderlist), newest first. */
    private List<Map<String, Object>> orders(String path, Map<String, String> p) {
        boolean clerk = path.startsWith("clerk/");
        String mid = owner(path, p).mid, brandid = get(p, "brandid");
        List<Map<String, Object>> rows = new ArrayList<>();
        seed.orders.stream().filter(o -> (clerk ? o.clerk : o.mid).equals(mid))
                .filter(o -> keyword(p, o.oid, o.consignee) && is(p, "state", o.state) && inRange(p, o.time) && hasBrand(o, brandid))
                .sorted(Comparator.comparing((Order o) -> o.time).reversed())
                .forEach(o -> rows.add(obj("oid", o.oid, "consignee", o.consignee, "address", o.address,
                        "money", fmt(money(o, "")), "time", o.time, "state", seed.orderStates.getOrDefault(o.state, o.state),
                        "isSelect", false)));
        return rows;
    }

    private Account owner(String path, Map<String, String> p) {
        return path.startsWith("clerk/") ? find(seed.clerks, get(p, "mid"), "分销员") : find(seed.merchants, get(p, "mid"), "会员");
    }

    /** The answer of a list URL: one page of rows in the shape its bean expects. */
    Map<String, Object> list(String path, Map<String, String> p, Member me) {
        List<Map<String, Object>> all = rows(path, p);
        int page = pageNo(p);
        List<Map<String, Object>> rows = slice(all, page);
        Object data = switch (path) {
            case "index", "report/list" -> obj("base", salesBase(all, me), "list", rows, "brands",
                    seed.brands.stream().map(b -> obj("id", b.id, "name", b.name)).toList());
            case "clerk/clerklist" -> obj("data", rows);
            case "report/orderlist" -> obj("base", orderBase(path, p, all), "list", rows);
            case "clerk/orderlist" -> obj("base", orderBase(path, p, all), "data", rows);
            default -> rows;
        };
        return paged(data, page, all.size());
    }

    static int pageNo(Map<String, String> p) {
        try {
            return Math.max(1, (int) Double.parseDouble(get(p, "page")));
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    static <T> List<T> slice(List<T> all, int page) {
        return all.subList(Math.min(all.size(), (page - 1) * PAGE_SIZE), Math.min(all.size(), page * PAGE_SIZE));
    }

    /** A successful answer with its page block; count is the number of pages (at least 1). */
    static Map<String, Object> paged(Object data, int page, int total) {
        return obj("code", 0, "message", "", "page", obj("current", page, "count", Math.max(1, (total + PAGE_SIZE - 1) / PAGE_SIZE),
                "size", PAGE_SIZE, "total", String.valueOf(total)), "data", data);
    }

    private Map<String, Object> salesBase(List<Map<String, Object>> rows, Member me) {
        BigDecimal sum = BigDecimal.ZERO;
        int count = 0;
        for (Map<String, Object> r : rows) {
            sum = sum.add(new BigDecimal((String) r.get("amount")));
            count += Integer.parseInt((String) r.get("total"));
        }
        long dealers = seed.merchants.stream().filter(a -> a.type.equals("dealer")).count();
        return obj("amount", fmt(sum), "mid", me.username, "nickname", me.nickname, "username", me.username, "type", "运营中心",
                "total", String.valueOf(count), "money", fmt(sum), "franchisees", String.valueOf(seed.merchants.size() - dealers),
                "dealer", String.valueOf(dealers), "arealist", me.areas);
    }

    private Map<String, Object> orderBase(String path, Map<String, String> p, List<Map<String, Object>> rows) {
        Account a = owner(path, p);
        String sum = fmt(rows.stream().map(r -> new BigDecimal((String) r.get("money"))).reduce(BigDecimal.ZERO, BigDecimal::add));
        return obj("amount", sum, "mid", a.mid, "nickname", a.nickname, "username", a.username, "type", type(a.type),
                "total", String.valueOf(rows.size()), "money", sum, "franchisees", "", "dealer", "", "arealist", List.of());
    }

    // ---- details ----

    /** merchant/info, or consumer/info (pagetype given). */
    Map<String, Object> info(String path, Map<String, String> p) {
        Account a = path.startsWith("consumer/") ? find(seed.consumers, get(p, "mid"), "消费者") : find(seed.merchants, get(p, "mid"), "会员");
        return accountRow(a, "addresslist", a.addresslist, "linkman", a.linkman, "phone", a.phone, "address", a.address);
    }

    /** report/orderinfos (any order) or clerk/orderinfos (orders brought by a clerk). */
    Map<String, Object> orderInfo(String path, Map<String, String> p) {
        String id = get(p, "orderid");
        Order o = seed.orders.stream().filter(x -> x.oid.equals(id) && (path.startsWith("report/") || !x.clerk.isEmpty()))
                .findFirst().orElseThrow(() -> new IllegalArgumentException("订单不存在"));
        List<Map<String, Object>> goods = new ArrayList<>();
        for (Line l : o.goods) {
            Product pr = products.get(l.sku);
            goods.add(obj("name", pr.name, "sku", pr.sku, "type", pr.type, "num", String.valueOf(l.num), "price", fmt(pr.price), "act", pr.act));
        }
        return obj("base", obj("oid", o.oid, "money", fmt(money(o, "")), "time", o.time, "consignee", o.consignee, "phone", o.phone,
                "state", seed.orderStates.getOrDefault(o.state, o.state), "address", o.address), "list", goods);
    }

    // ---- filter groups ----

    /** The filter groups of a page type; null for an unknown one. */
    List<Map<String, Object>> screen(String pageType) {
        List<Map<String, Object>> groups = new ArrayList<>();
        switch (pageType) {
            case "index", "report_list" -> {
                groups.add(time("下单时间"));
                groups.add(types(seed.merchants));
                groups.add(brands());
            }
            case "merchant", "consumer", "clerk_list", "clerk_order" -> {
                groups.add(time("最后登录时间"));
                groups.add(types(switch (pageType) {
                    case "merchant" -> seed.merchants;
                    case "consumer" -> seed.consumers;
                    case "clerk_list" -> seed.distributors;
                    default -> seed.clerks;
                }));
                groups.add(group("状态", "state", choices("state", seed.accountStates)));
            }
            case "report_order", "clerk_info" -> {
                groups.add(time("下单时间"));
                groups.add(group("状态", "state", choices("state", seed.orderStates)));
                groups.add(brands());
            }
            case "output" -> groups.add(time("导出时间"));
            default -> { return null; }
        }
        return groups;
    }

    private static Map<String, Object> group(String name, String key, List<Map<String, Object>> choose) {
        return obj("name", name, "key", key, "choose", choose);
    }

    private static Map<String, Object> choice(String key, String group, Object key1, String name, List<?> list) {
        return obj("key", key, "groupKey", group, "key1", key1, "isSelect", 0, "name", name, "list", list);
    }

    private static List<Map<String, Object>> choices(String group, Map<String, String> labels) {
        List<Map<String, Object>> list = new ArrayList<>();
        labels.forEach((k, v) -> list.add(choice(k, group, null, v, List.of())));
        return list;
    }

    private Map<String, Object> types(List<Account> accounts) {
        Map<String, String> labels = new LinkedHashMap<>();
        for (String t : new LinkedHashSet<>(accounts.stream().map(a -> a.type).toList())) labels.put(t, type(t));
        return group("会员组", "type", choices("type", labels));
    }

    /** Brands grouped by initial: each choice is a letter with its brands. */
    private Map<String, Object> brands() {
        Map<String, List<Map<String, Object>>> byLetter = new TreeMap<>();
        for (Brand b : seed.brands) byLetter.computeIfAbsent(b.initial, k -> new ArrayList<>()).add(obj("id", b.id, "name", b.name));
        List<Map<String, Object>> list = new ArrayList<>();
        byLetter.forEach((letter, brands) -> list.add(choice(letter, "brandid", null, letter, brands)));
        return group("品牌", "brandid", list);
    }

    /** Quick ranges, computed from today (the setting backend.today, yyyy-MM-dd, fixes the day, e.g. for tests). */
    private static Map<String, Object> time(String name) {
        LocalDate d = LocalDate.parse(System.getProperty("backend.today", LocalDate.now().toString())), month = d.withDayOfMonth(1), last = month.minusMonths(1);
        Object[][] ranges = {{"today", "今天", d, d}, {"yesterday", "昨天", d.minusDays(1), d.minusDays(1)},
                {"week", "最近7天", d.minusDays(6), d}, {"days30", "最近30天", d.minusDays(29), d},
                {"month", "本月", month, d}, {"lastmonth", "上月", last, month.minusDays(1)}, {"year", "今年", d.withDayOfYear(1), d}};
        List<Map<String, Object>> list = new ArrayList<>();
        for (Object[] r : ranges)
            list.add(choice((String) r[0], "time", obj("ts", r[2].toString(), "tf", r[3].toString()), (String) r[1], List.of()));
        return group(name, "time", list);
    }
}
