// Stand-in for the registration server (https://registration.example/API/...), which can't be had
// here: a small HTTPS server on 127.0.0.1 that knows the tokens it issued, one otpauth:// URL a line
// in a file (the text of their QR codes), and registers them as the app asks.
// Run: java -cp target/classes stubs/registration/RegistrationServer.java TOKENS KEYSTORE.p12 [PORT]
import com.melrara.mobileauth.lib.util.Base32String;
import com.melrara.mobileauth.lib.util.PasscodeGenerator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class RegistrationServer {

    public static void main(String[] args) throws Exception {
        List<Map<String, String>> issued = Files.readAllLines(Paths.get(args[0])).stream()
                .filter(line -> line.startsWith("otpauth://")).map(line -> query(line.substring(line.indexOf('?') + 1)))
                .collect(Collectors.toList());
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(new FileInputStream(args[1]), password);
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        int port = args.length > 2 ? Integer.parseInt(args[2]) : 443;
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/API/tokencheck", exchange -> {
            String system = query(exchange.getRequestURI().getRawQuery()).get("systemName");
            boolean known = issued.stream().anyMatch(token -> Objects.equals(token.get("systemname"), system));
            answer(exchange, known ? "[{\"system_name\": " + json(system) + ", \"url\": "
                    + json("https://" + exchange.getRequestHeaders().getFirst("Host") + "/API/register") + "}]" : "[]");
        });
        server.createContext("/API/register", exchange -> {
            Map<String, String> asked = query(exchange.getRequestURI().getRawQuery());
            Map<String, String> token = issued.stream().filter(t -> Objects.equals(t.get("serial"), asked.get("serial"))
                    && Objects.equals(t.get("loginid"), asked.get("loginid"))).findFirst().orElse(null);
            boolean result = false;
            String message;
            if (token == null) {
                message = "No token with this serial was issued to this login.";
            } else if (!isCurrentCode(token.get("secret"), asked.get("code"))) {
                message = "The code is wrong or has expired.";
            } else {
                result = true;
                message = "Token " + token.get("serial") + " registered for " + token.get("loginid") + ".";
            }
            answer(exchange, "{\"result\": " + result + ", \"message\": " + json(message) + "}");
        });
        server.start();
        System.out.println("Registration stand-in listening on https://127.0.0.1:" + port);
    }

    /**
     * The code of the current or the previous 60-second window, as the app computes it. It signs
     * as AccountDb.getSigningOracle does, which can't be called here: AccountDb needs Android.
     */
    static boolean isCurrentCode(String secret, String code) {
        try {
            Mac mac = Mac.getInstance("HMACSHA256");
            mac.init(new SecretKeySpec(Base32String.decode(secret), ""));
            PasscodeGenerator generator = new PasscodeGenerator(mac::doFinal, 6);
            long window = System.currentTimeMillis() / 1000 / 60;
            return generator.generateResponseCode(window).equals(code)
                    || generator.generateResponseCode(window - 1).equals(code);
        } catch (Exception e) {
            return false;
        }
    }

    static Map<String, String> query(String query) {
        Map<String, String> values = new HashMap<>();
        for (String pair : String.valueOf(query).split("&")) {
            String[] kv = pair.split("=", 2);
            values.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", StandardCharsets.UTF_8));
        }
        return values;
    }

    static String json(String text) {
        return "\"" + String.valueOf(text).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static void answer(HttpExchange exchange, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
