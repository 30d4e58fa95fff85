package stubs;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.*;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.*;
import java.util.stream.Stream;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.scp.server.ScpCommandFactory;
import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

/**
 * Stand-in for a pfSense / OPNsense / SelleZaFirewall device: SSH (host key kept in the folder's etc/ssh; root by password or by
 * root/.ssh/authorized_keys, scp, other commands run by /bin/sh in a folder standing for the device's
 * disk, absolute paths moved into it; its tools are small scripts from the firewall/ templates) and the
 * web UI's login form, pages and logout over plain HTTP (serveHttps adds HTTPS), all on 127.0.0.1.
 * Usage: FirewallStub OS SSH_PORT HTTP_PORT [PASSWORD, default pfsense] [FOLDER, default a new temp dir]
 */
public final class FirewallStub {
    private static final String DELETED = "PHPSESSID=deleted; expires=Thu, 01-Jan-1970 00:00:01 GMT; Max-Age=0; path=/";
    private static final Pattern ABS = Pattern.compile("(^|[\\s'\"<>(=;&|])/(?!dev/)");
    private static final SecureRandom RND = new SecureRandom();
    private final boolean pf;
    private final String password;
    private final Path root;
    private final Map<String, Boolean> sessions = new ConcurrentHashMap<>();
    private final String csrfName;
    private final String csrfValue;
    private SshServer ssh;
    private HttpServer http;

    private FirewallStub(boolean pf, String password, Path root) {
        this.pf = pf;
        this.password = password;
        this.root = root;
        csrfName = pf ? "__csrf_magic" : "c" + hex(8);
        csrfValue = pf ? "sid:" + hex(20) + "," + System.currentTimeMillis() / 1000 : hex(16);
    }

    public static FirewallStub start(String os, int sshPort, int httpPort, String password, Path folder) throws Exception {
        boolean pf = os.equalsIgnoreCase("pfSense");
        if (!pf && !os.equalsIgnoreCase("OPNsense") && !os.equalsIgnoreCase("SelleZaFirewall")) {
            throw new IllegalArgumentException("Unknown OS " + os);
        }
        Path dir = folder == null ? Files.createTempDirectory("firewall") : Files.createDirectories(folder);
        try (Stream<Path> s = Files.list(dir)) {
            if (s.findAny().isEmpty()) {
                fill(dir, pf ? "pfSense" : "OPNsense");
            }
        }
        Files.createDirectories(dir.resolve("tmp"));
        Files.createDirectories(dir.resolve("root/.ssh"));
        Files.createDirectories(dir.resolve("etc/ssh"));
        FirewallStub f = new FirewallStub(pf, password, dir.toRealPath());
        f.startSsh(sshPort);
        f.startHttp(httpPort);
        return f;
    }

    public Path root() {
        return root;
    }

    public int sessions() {
        return ssh.getActiveSessions().size();
    }

    public void stop() throws Exception {
        ssh.stop(true);
        http.stop(0);
    }

    public static void main(String[] args) throws Exception {
        FirewallStub f = start(args[0], Integer.parseInt(args[1]), Integer.parseInt(args[2]),
                args.length > 3 ? args[3] : "pfsense", args.length > 4 ? Path.of(args[4]) : null);
        System.out.println(args[0] + " stand-in: SSH on 127.0.0.1:" + args[1] + ", web UI on http://127.0.0.1:"
                + args[2] + "/, disk " + f.root());
        Thread.currentThread().join();
    }

    /** Copies the templates firewall/common then firewall/OS into dir; makes bin, sbin, usr, etc executable. */
    private static void fill(Path dir, String os) throws Exception {
        Path base = Path.of(FirewallStub.class.getResource("/firewall").toURI());
        for (String t : List.of("common", os)) {
            Path src = base.resolve(t);
            try (Stream<Path> s = Files.walk(src)) {
                for (Path p : (Iterable<Path>) s::iterator) {
                    Path to = dir.resolve(src.relativize(p).toString());
                    if (Files.isDirectory(p)) {
                        Files.createDirectories(to);
                    } else {
                        Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
        try (Stream<Path> s = Files.walk(dir)) {
            s.filter(p -> Files.isRegularFile(p) && dir.relativize(p).getName(0).toString().matches("bin|sbin|usr|etc"))
                    .forEach(p -> p.toFile().setExecutable(true));
        }
    }

    private void startSsh(int port) throws IOException {
        ssh = SshServer.setUpDefaultServer();
        ssh.setHost("127.0.0.1");
        ssh.setPort(port);
        ssh.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(root.resolve("etc/ssh/ssh_host_key")));
        ssh.setPasswordAuthenticator((u, p, s) -> "root".equals(u) && password.equals(p));
        ssh.setPublickeyAuthenticator((u, k, s) -> {
            try {
                String b = PublicKeyEntry.toString(k).split(" ")[1];
                return "root".equals(u) && Files.readAllLines(root.resolve("root/.ssh/authorized_keys")).stream().anyMatch(l -> l.contains(b));
            } catch (Exception e) {
                return false;
            }
        });
        ssh.setFileSystemFactory(new VirtualFileSystemFactory(root));
        ssh.setCommandFactory(new ScpCommandFactory.Builder().withDelegate((ch, cmd) -> new Exec(cmd)).build());
        ssh.start();
    }

    /** Runs a command by /bin/sh inside the folder, absolute paths (but /dev/...) moved into it. */
    private final class Exec implements Command {
        private final String cmd;
        private InputStream in;
        private OutputStream out;
        private OutputStream err;
        private ExitCallback exit;
        private Process p;

        Exec(String cmd) {
            this.cmd = cmd;
        }

        public void setInputStream(InputStream i) {
            in = i;
        }

        public void setOutputStream(OutputStream o) {
            out = o;
        }

        public void setErrorStream(OutputStream e) {
            err = e;
        }

        public void setExitCallback(ExitCallback c) {
            exit = c;
        }

        public void destroy(ChannelSession c) {
            if (p != null) {
                p.destroyForcibly();
            }
        }

        public void start(ChannelSession c, Environment env) throws IOException {
            String r = root.toString();
            ProcessBuilder b = new ProcessBuilder("/bin/sh", "-c",
                    ABS.matcher(cmd).replaceAll("$1" + Matcher.quoteReplacement(r + "/"))).directory(root.toFile());
            b.environment().put("PATH", r + "/bin:" + r + "/sbin:" + r + "/usr/local/bin:" + r + "/usr/sbin:" + System.getenv("PATH"));
            b.environment().put("FW_ROOT", r);
            p = b.start();
            pump(in, p.getOutputStream(), true);
            Thread o = pump(p.getInputStream(), out, false);
            Thread e = pump(p.getErrorStream(), err, false);
            new Thread(() -> {
                int code = 255;
                try {
                    code = p.waitFor();
                    o.join();
                    e.join();
                } catch (InterruptedException x) {
                    Thread.currentThread().interrupt();
                }
                exit.onExit(code);
            }).start();
        }
    }

    private static Thread pump(InputStream i, OutputStream o, boolean close) {
        Thread t = new Thread(() -> {
            byte[] b = new byte[8192];
            try {
                for (int n; (n = i.read(b)) >= 0; o.flush()) {
                    o.write(b, 0, n);
                }
                if (close) {
                    o.close();
                }
            } catch (IOException e) {
                // the other side went away
            }
        });
        t.setDaemon(true);
        t.start();
        return t;
    }

    private void startHttp(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        serveUi(http);
    }

    /** Serves the web UI over HTTPS too, with the vendor stand-in's certificate (for vendor.example). */
    public void serveHttps(int port) throws Exception {
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(VendorStub.ssl()));
        serveUi(https);
    }

    private void serveUi(HttpServer server) {
        server.createContext("/", x -> {
            try (x) {
                web(x);
            }
        });
        server.start();
    }

    private void web(HttpExchange x) throws IOException {
        Matcher m = Pattern.compile("PHPSESSID=(\\w+)").matcher(String.valueOf(x.getRequestHeaders().getFirst("Cookie")));
        String sid = m.find() && sessions.containsKey(m.group(1)) ? m.group(1) : null;
        boolean in = sid != null && Boolean.TRUE.equals(sessions.get(sid));
        Map<String, String> form = new HashMap<>();
        if ("POST".equals(x.getRequestMethod())) {
            for (String kv : new String(x.getRequestBody().readAllBytes(), UTF_8).split("&")) {
                String[] a = kv.split("=", 2);
                form.put(URLDecoder.decode(a[0], UTF_8), a.length > 1 ? URLDecoder.decode(a[1], UTF_8) : "");
            }
        }
        String q = x.getRequestURI().getRawQuery();
        boolean csrf = form.containsKey(csrfName);
        if (in && (pf ? csrf && form.containsKey("logout") : q != null && q.contains("logout"))) {
            sessions.remove(sid);
            redirect(x, DELETED);
            return;
        }
        if (csrf && "admin".equals(form.get("usernamefld")) && password.equals(form.get("passwordfld"))) {
            sid = sid == null ? hex(16) : sid;
            sessions.put(sid, true);
            redirect(x, "PHPSESSID=" + sid + "; path=/");
            return;
        }
        String os = pf ? "pfSense" : "OPNsense";
        String script = pf ? "<script>var csrfMagicToken = \"" + csrfValue + "\";var csrfMagicName = \"__csrf_magic\";</script>" : "";
        String hidden = "<input type=\"hidden\" name=\"" + csrfName + "\" value=\"" + csrfValue + "\""
                + (pf ? "" : " autocomplete=\"new-password\"") + " />";
        String page;
        if (in) {
            page = "<!DOCTYPE html><html><head><title>" + os + " - Dashboard</title>" + script
                    + "<link rel=\"stylesheet\" href=\"/css/main.css\"></head><body><h1>" + os + "</h1><p id=\"path\">"
                    + x.getRequestURI().getRawPath() + "</p><a href=\"/firewall_rules.php\">Rules</a> <img src=\"/logo.png\">"
                    + "<form action=\"/index.php\" method=\"post\">" + hidden + "<button name=\"logout\" value=\"1\">Logout</button></form>"
                    + "<a href=\"/index.php?logout\">Logout</a></body></html>";
        } else {
            if (sid == null) {
                sid = hex(16);
                sessions.put(sid, false);
            }
            x.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + sid + "; path=/");
            page = "<!DOCTYPE html><html><head><title>" + os + " - Login</title>" + script + "</head>"
                    + (pf ? "<body id=\"login\" >" : "<body class=\"page-login\">") + "<form method=\"post\" action=\"" + (pf ? "/index.php" : "/") + "\">" + hidden
                    + "<input type=\"text\" name=\"usernamefld\"><input type=\"password\" name=\"passwordfld\">"
                    + "<button type=\"submit\" name=\"login\" value=\"1\">Sign In</button></form></body></html>";
        }
        byte[] b = page.getBytes(UTF_8);
        x.getResponseHeaders().add("Content-Type", "text/html; charset=UTF-8");
        x.sendResponseHeaders(200, b.length);
        x.getResponseBody().write(b);
    }

    private void redirect(HttpExchange x, String cookie) throws IOException {
        x.getResponseHeaders().add("Location", pf ? "/index.php" : "/");
        x.getResponseHeaders().add("Set-Cookie", cookie);
        x.getResponseHeaders().add("Content-Type", "text/html; charset=UTF-8");
        x.sendResponseHeaders(302, -1);
    }

    private static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RND.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }
}
