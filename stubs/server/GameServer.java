/*
 * GameServer: a plain stand-in for the game's server, for running the MIDlet locally; it is
 * not the real server. It speaks the project's wire protocol on 127.0.0.1 (port 7001, or
 * "-port N"), one thread per client: sign-in, account, contest list, invite, chat echo, and
 * a NEW table on every sit/watch with computer players (bots) that deal, pass and play whole
 * hands. Typed commands on stdin act for the other players at the most recent table ("help").
 * "-fast" removes the pause between bot plays (for tests); "-seed N" shuffles each table's deck
 * with a Random made from N, so every table deals the same hands in the same order (for tests).
 *
 *   javac -d out GameServer.java && java -cp out GameServer [-port N] [-fast] [-seed N]
 */
import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.util.*;

import static java.nio.charset.StandardCharsets.UTF_8;

public class GameServer {
    static int delay = 600;
    static Long seed;                        // "-seed N": each table's deals, else random
    static volatile Table last;              // most recent table, for the console commands
    static volatile boolean botsAgree = true; // how bots answer the user's exit request
    static final int[] DIRS = {1, 3, 2, 0};  // pass left, right, across, hold
    static final String HELP =
        "ask        a bot asks to leave (57355); the user's answer is printed\n" +
        "refuse     bots refuse the user's exit requests from now on (all tables)\n" +
        "agree      bots agree to them from now on (the default)\n" +
        "leave N    bot seat N left (553)        back N   bot seat N is back (554)\n" +
        "hand       send the watched hand, shown  hide     same, hidden (57353)\n" +
        "flag N     send 57354 with N             drop     close the user's socket\n" +
        "error TEXT send 65535 with TEXT and drop the table\n" +
        "help       this list";

    public static void main(String[] args) throws IOException {
        int port = 7001;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-port")) port = Integer.parseInt(args[++i]);
            else if (args[i].equals("-fast")) delay = 0;
            else if (args[i].equals("-seed")) seed = Long.parseLong(args[++i]);
        }
        final ServerSocket ss = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        System.out.println("stand-in game server on 127.0.0.1:" + port + ", type help for commands");
        new Thread(() -> {
            for (int n = 1; ; n++) {
                try { new Client(ss.accept(), n).start(); } catch (IOException e) { return; }
            }
        }).start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String[] w = line.trim().split("\\s+", 2);
            if (w[0].isEmpty()) continue;
            if (w[0].equals("help")) { System.out.println(HELP); continue; }
            if (w[0].equals("agree") || w[0].equals("refuse")) { botsAgree = w[0].equals("agree"); continue; }
            Table t = last;
            if (t == null) System.out.println("no table");
            else t.console(w[0], w.length > 1 ? w[1] : "");
        }
    }

    // ---------- frames ----------
    static ByteBuffer frame(int op, int size) {
        ByteBuffer b = ByteBuffer.allocate(size);
        b.putInt(0, op).putInt(4, size - 8);
        return b;
    }

    static void putStr(ByteBuffer b, int off, int n, String s) {
        byte[] t = s.getBytes(UTF_8);
        for (int i = 0; i < n && i < t.length; i++) b.put(off + i, t[i]);
    }

    static String getStr(ByteBuffer b, int off, int n) {
        int e = off;
        while (e < off + n && e < b.capacity() && b.get(e) != 0) e++;
        return new String(b.array(), off, e - off, UTF_8);
    }

    static ByteBuffer text(int op, int seat, String s) {   // ERROR (no seat) or CHAT
        byte[] t = s.getBytes(UTF_8);
        int at = op == 769 ? 12 : 8;
        ByteBuffer b = frame(op, at + 4 + t.length);
        if (op == 769) b.putInt(8, seat);
        b.putInt(at, t.length);
        System.arraycopy(t, 0, b.array(), at + 4, t.length);
        return b;
    }

    static void log(int no, String dir, byte[] a) {
        StringBuilder s = new StringBuilder();
        for (int i = 8; i < a.length && i < 40; i++)
            s.append(i > 8 && i % 4 == 0 ? " " : "").append(String.format("%02x", a[i]));
        if (a.length > 40) s.append(" ..");
        System.out.println("#" + no + " " + dir + " " + ByteBuffer.wrap(a).getInt(0) + " len " + (a.length - 8) + ": " + s);
    }

    // ---------- one connection ----------
    static class Client extends Thread {
        final Socket sock;
        final int no;
        final OutputStream out;
        String account = "游客";
        boolean chatOn = true;
        volatile Table table;

        Client(Socket s, int no) throws IOException {
            sock = s;
            this.no = no;
            out = s.getOutputStream();
            System.out.println("#" + no + " connected");
        }

        public void run() {
            try {
                DataInputStream in = new DataInputStream(new BufferedInputStream(sock.getInputStream()));
                while (true) {
                    int op = in.readInt(), len = in.readInt();
                    byte[] a = new byte[8 + len];
                    in.readFully(a, 8, len);
                    ByteBuffer b = ByteBuffer.wrap(a).putInt(0, op).putInt(4, len);
                    log(no, "<-", a);
                    try { handle(op, b); } catch (RuntimeException e) { System.out.println("#" + no + " bad frame: " + e); }
                }
            } catch (IOException e) {
                // closed
            } finally {
                Table t = table;
                if (t != null) t.close();
                close();
                System.out.println("#" + no + " gone");
            }
        }

        synchronized void send(ByteBuffer b) {
            log(no, "->", b.array());
            try { out.write(b.array()); out.flush(); } catch (IOException e) { close(); }
        }

        void close() {
            try { sock.close(); } catch (IOException e) { }
        }

        void handle(int op, ByteBuffer b) {
            Table t = table;
            switch (op) {
                case 257: case 258: signIn(op, b); break;
                case 259: {
                    String[] names = {"新手赛", "周末赛", "擂台赛"};
                    ByteBuffer r = frame(0x80000103, 12 + 24 * names.length);
                    r.putInt(8, names.length);
                    for (int i = 0; i < names.length; i++) {
                        r.putInt(12 + 24 * i, i + 1);
                        putStr(r, 16 + 24 * i, 20, names[i]);
                    }
                    send(r);
                    break;
                }
                case 50331708: {
                    String num = getStr(b, 26, 22).trim();
                    boolean ok = num.matches("1\\d{10}");
                    ByteBuffer r = frame(-2097151940, 172);
                    r.putInt(8, ok ? 0 : 1);
                    putStr(r, 12, 20, num);
                    if (ok) putStr(r, 32, 140, account + "邀请您一起玩牌，请用手机访问http://127.0.0.1/");
                    send(r);
                    break;
                }
                case 513:
                    if (t != null) t.close();
                    table = last = new Table(this, b.getInt(8) == 1);
                    table.begin();
                    break;
                case 514: chatOn = b.getInt(8) != 0; break;
                case 769:
                    if (chatOn)
                        send(text(769, t == null ? 0 : t.view, account + ": " + new String(b.array(), 16, b.getInt(12), UTF_8)));
                    break;
                case 57353:
                    System.out.println("#" + no + " status: seat " + b.getShort(8) + " allows watching " + b.getInt(12));
                    break;
                default:
                    if (t != null) t.fromUser(op, b);
                    else System.out.println("#" + no + " no table, op " + op + " ignored");
            }
        }

        void signIn(int op, ByteBuffer b) {
            String phone = getStr(b, 8, 16), key = getStr(b, 24, 32);
            String num = phone.matches("\\d{11}") ? phone : key.matches("K\\d{11}0000") ? key.substring(1, 12) : null;
            System.out.println("#" + no + " sign-in " + phone + " key '" + key + "' contest flag " + b.getInt(56) + " id " + b.getInt(60));
            ByteBuffer r = frame(op | 0x80000000, 136 + SNAPSHOT.length);
            if (num == null) {
                r.putInt(8, 1);
            } else {
                account = "u" + num.substring(5);
                putStr(r, 12, 32, "K" + num + "0000");
                if (op == 258) putStr(r, 44, 20, account);   // the account only answers the inquiry
                r.putInt(64, 1);
                putStr(r, 68, 64, "http://127.0.0.1/");
                r.putInt(132, SNAPSHOT.length);   // the exit prompt's picture: a blank placeholder
                r.position(136);
                r.put(SNAPSHOT);
            }
            send(r);
        }
    }

    static final byte[] SNAPSHOT = blankPng();

    static byte[] blankPng() {
        try {
            java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(128, 150, java.awt.image.BufferedImage.TYPE_INT_RGB);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            javax.imageio.ImageIO.write(image, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            return new byte[0];
        }
    }

    // ---------- one table; its thread plays the bots ----------
    static class Table extends Thread {
        final Client user;
        final boolean watch;
        final int me, view;                   // user's seat (-1 when watching), seat whose hand the client sees
        int asker = -1;                       // the bot whose exit request waits for the user's answer
        final String[] names = new String[4];
        final List<List<Integer>> hands = new ArrayList<>();
        int[][] pass = new int[4][];
        final int[] trick = new int[4], points = new int[4], totals = new int[4];
        int phase;                            // 0 between hands, 1 passing, 2 playing
        int handNo, dir, turn, lead, trickN, tricks;
        boolean broken, closed;
        final Random random = seed == null ? new Random() : new Random(seed);

        Table(Client user, boolean watch) {
            this.user = user;
            this.watch = watch;
            me = watch ? -1 : 1;
            view = watch ? 0 : 1;
            for (int s = 0; s < 4; s++) {
                names[s] = s == me ? user.account : "电脑" + "东南西北".charAt(s);
                hands.add(new ArrayList<>());
            }
        }

        synchronized void begin() {
            ByteBuffer r = frame(0x80000201, 128);
            r.putInt(8, watch ? 4 + view : me);
            for (int s = 0; s < 4; s++) {
                r.putInt(16 + 28 * s, s == me ? 10000 + user.no : 900 + s);
                putStr(r, 20 + 28 * s, 20, names[s]);
                r.putInt(40 + 28 * s, 1);
            }
            user.send(r);
            botsReady();
            start();
        }

        synchronized void close() {
            closed = true;
            if (user.table == this) user.table = null;
            if (last == this) last = null;
            notifyAll();
        }

        public void run() {
            try {
                while (true) {
                    synchronized (this) {
                        while (!closed && !botDue()) wait();
                        if (closed) return;
                    }
                    Thread.sleep(phase == 0 ? 3000 : delay);
                    synchronized (this) {
                        if (closed) return;
                        if (!botDue()) continue;
                        if (phase == 0) deal();
                        else if (phase == 2) play(turn, choose(turn));
                        else {
                            for (int s = 0; s < 4; s++) if (s != me && pass[s] == null) pass[s] = choosePass(s);
                            exchange();
                        }
                    }
                }
            } catch (InterruptedException e) {
                // stop
            }
        }

        boolean botDue() {
            if (phase == 0) return watch;
            if (phase == 2) return turn != me;
            for (int s = 0; s < 4; s++) if (s != me && pass[s] == null) return true;
            return false;
        }

        synchronized void fromUser(int op, ByteBuffer b) {
            if (closed) return;
            if (op == 529) {
                System.out.println("#" + user.no + " left the table, flag " + b.getInt(16));
                close();
                return;
            }
            if (watch) { note("ignored while watching"); return; }
            switch (op) {
                case 57345:
                    if (phase != 0) { note("ready ignored"); break; }
                    user.send(ready(me));
                    deal();
                    break;
                case 57347: {
                    int[] c = {b.get(16), b.get(17), b.get(18)};
                    List<Integer> h = hands.get(me);
                    if (phase == 1 && pass[me] == null && c[0] != c[1] && c[1] != c[2] && c[0] != c[2]
                            && h.contains(c[0]) && h.contains(c[1]) && h.contains(c[2])) {
                        pass[me] = c;
                        exchange();
                    } else note("pass refused");
                    break;
                }
                case 57348: {
                    int c = b.get(12);
                    if (phase == 2 && turn == me && legal(me, c)) play(me, c);
                    else note("play refused");
                    break;
                }
                case 57352:
                    if (phase == 1 && pass[me] == null) { pass[me] = choosePass(me); exchange(); }
                    else if (phase == 2 && turn == me) play(me, choose(me));
                    break;
                case 57355: {
                    ByteBuffer r = frame(57355, 16);
                    r.putInt(8, me);
                    user.send(r);
                    boolean agree = botsAgree;
                    new Thread(() -> {   // the bots answer half a second later
                        try { Thread.sleep(500); } catch (InterruptedException e) { }
                        for (int s = 0; s < 4; s++) if (s != me) user.send(answer(s, agree));
                        if (agree) {
                            user.send(text(65535, 0, "其他玩家同意退出，游戏结束。"));
                            close();
                        }
                    }).start();
                    break;
                }
                case -2147426293:
                    note("exit answer of seat " + b.getInt(12) + ": " + (b.getInt(20) == 1 ? "yes" : "no"));
                    if (asker >= 0) {   // the other bots answer half a second after the user
                        int a = asker;
                        new Thread(() -> {
                            try { Thread.sleep(500); } catch (InterruptedException e) { }
                            for (int s = 0; s < 4; s++) if (s != a && s != me) user.send(answer(s, botsAgree));
                        }).start();
                    }
                    asker = -1;
                    break;
                default:
                    note("unhandled op " + op);
            }
            notifyAll();
        }

        synchronized void console(String cmd, String arg) {
            try {
                switch (cmd) {
                    case "ask": {
                        ByteBuffer r = frame(57355, 16);
                        asker = (view + 1) % 4;   // the other bots answer after the user
                        r.putInt(8, asker);
                        user.send(r);
                        break;
                    }
                    case "leave": case "back": {
                        int n = Integer.parseInt(arg.trim());
                        if (n < 0 || n > 3 || n == me) { System.out.println("not a bot seat"); break; }
                        ByteBuffer r = frame(cmd.equals("leave") ? 553 : 554, 28);
                        putStr(r, 8, 20, names[n]);
                        user.send(r);
                        break;
                    }
                    case "hand": case "hide": sendHand(cmd.equals("hand") ? 1 : 0); break;
                    case "flag": {
                        ByteBuffer r = frame(57354, 12);
                        r.putInt(8, Integer.parseInt(arg.trim()));
                        user.send(r);
                        break;
                    }
                    case "drop": user.close(); break;
                    case "error": user.send(text(65535, 0, arg)); close(); break;
                    default: System.out.println("unknown command, type help");
                }
            } catch (NumberFormatException e) {
                System.out.println("needs a number");
            }
        }

        void note(String s) { System.out.println("#" + user.no + " " + s); }

        // ---------- the game ----------
        static int suit(int c) { return c / 13; }
        static int value(int c) { return suit(c) == 2 ? 1 : c == 49 ? 13 : 0; }

        void deal() {
            List<Integer> deck = new ArrayList<>();
            for (int c = 0; c < 52; c++) deck.add(c);
            Collections.shuffle(deck, random);
            for (int s = 0; s < 4; s++) hands.set(s, new ArrayList<>(deck.subList(13 * s, 13 * s + 13)));
            dir = DIRS[handNo++ % 4];
            pass = new int[4][];
            Arrays.fill(points, 0);
            tricks = trickN = 0;
            broken = false;
            ByteBuffer d = frame(57346, 32);
            d.put(10, (byte) ((view + dir) % 4));
            d.put(12, (byte) holder(13));
            for (int i = 0; i < 13; i++) d.put(16 + i, hands.get(view).get(i).byteValue());
            user.send(d);
            if (watch) sendHand(1);
            if (dir == 0) startPlay();
            else phase = 1;
        }

        void exchange() {
            for (int s = 0; s < 4; s++) if (pass[s] == null) return;
            for (int s = 0; s < 4; s++) for (int c : pass[s]) hands.get(s).remove(Integer.valueOf(c));
            for (int s = 0; s < 4; s++) for (int c : pass[s]) hands.get((s + dir) % 4).add(c);
            int from = (view - dir + 4) % 4;
            ByteBuffer r = frame(57347, 24);
            r.put(13, (byte) holder(13));
            for (int i = 0; i < 3; i++) {
                r.put(16 + i, (byte) pass[view][i]);
                r.put(19 + i, (byte) pass[from][i]);
            }
            user.send(r);
            startPlay();
        }

        void startPlay() {
            phase = 2;
            turn = holder(13);
        }

        int holder(int card) {
            for (int s = 0; s < 4; s++) if (hands.get(s).contains(card)) return s;
            return 0;
        }

        boolean legal(int seat, int c) {
            List<Integer> h = hands.get(seat);
            if (!h.contains(c)) return false;
            if (trickN == 0) {
                if (tricks == 0) return c == 13;
                return suit(c) != 2 || broken || h.stream().allMatch(x -> suit(x) == 2);
            }
            int ls = suit(trick[lead]);
            if (suit(c) != ls && h.stream().anyMatch(x -> suit(x) == ls)) return false;
            return !(tricks == 0 && value(c) > 0 && h.stream().anyMatch(x -> value(x) == 0));
        }

        int choose(int seat) {   // lead low; follow just under the best card, else low; void: dump points, else high
            List<Integer> ok = new ArrayList<>();
            for (int c : hands.get(seat)) if (legal(seat, c)) ok.add(c);
            ok.sort(Comparator.comparingInt(x -> x % 13));
            if (trickN == 0) return ok.get(0);
            int ls = suit(trick[lead]), best = trick[lead];
            for (int s = 0; s < 4; s++) if (s != seat && trickHas(s) && suit(trick[s]) == ls && trick[s] > best) best = trick[s];
            if (suit(ok.get(0)) == ls) {
                int pick = ok.get(0);
                for (int c : ok) if (c < best) pick = c;
                return pick;
            }
            if (ok.contains(49)) return 49;
            int pick = ok.get(ok.size() - 1);
            for (int c : ok) if (suit(c) == 2) pick = c;
            return pick;
        }

        boolean trickHas(int s) { return (s - lead + 4) % 4 < trickN; }

        int[] choosePass(int seat) {
            List<Integer> h = new ArrayList<>(hands.get(seat));
            h.sort(Comparator.comparingInt(x -> -(x % 13)));
            return new int[] {h.get(0), h.get(1), h.get(2)};
        }

        void play(int seat, int c) {
            hands.get(seat).remove(Integer.valueOf(c));
            if (suit(c) == 2) broken = true;
            if (trickN == 0) lead = seat;
            trick[seat] = c;
            if (++trickN < 4) {
                turn = (seat + 1) % 4;
                user.send(played(seat, c, 0, turn));
                return;
            }
            int win = lead, p = 0;
            for (int s = 0; s < 4; s++) {
                if (suit(trick[s]) == suit(trick[lead]) && trick[s] > trick[win]) win = s;
                p += value(trick[s]);
            }
            points[win] += p;
            trickN = 0;
            turn = win;
            user.send(played(seat, c, 1, win));
            if (++tricks < 13) return;
            ByteBuffer r = frame(57356, 52);
            r.put(8, (byte) 1);
            for (int s = 0; s < 4; s++) {
                totals[s] += points[s];
                r.putInt(20 + 4 * s, points[s]);
                r.putInt(36 + 4 * s, totals[s]);
            }
            user.send(r);
            phase = 0;
            botsReady();
        }

        void botsReady() {
            for (int s = 0; s < 4; s++) if (s != me) user.send(ready(s));
        }

        ByteBuffer played(int seat, int c, int done, int next) {
            ByteBuffer r = frame(57348, 16);
            r.putInt(8, seat);
            r.put(12, (byte) c).put(13, (byte) done).put(14, (byte) next);
            return r;
        }

        ByteBuffer ready(int seat) {
            ByteBuffer r = frame(57345, 16);
            r.putInt(8, seat).putInt(12, 1);
            return r;
        }

        ByteBuffer answer(int seat, boolean yes) {
            ByteBuffer r = frame(-2147426293, 24);
            r.putInt(12, seat).putInt(16, 2).putInt(20, yes ? 1 : 0);
            return r;
        }

        void sendHand(int show) {
            List<Integer> h = hands.get(view);
            ByteBuffer r = frame(57353, 33);
            r.putInt(12, show).putInt(16, h.size());
            for (int i = 0; i < h.size(); i++) r.put(20 + i, h.get(i).byteValue());
            user.send(r);
        }
    }
}
