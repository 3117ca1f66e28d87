/*
 * Stand-in for Alibaba Cloud's SMS API (action SendSms) and voice-call API (action
 * SingleCallByTts), for this project's tests and example only: an HTTPS server on
 * https://localhost:8443 that checks the fields as the real service does, answers in its JSON
 * form, and "delivers" an accepted message or call as one line per number on its output.
 * Request signatures are not checked. Run: java stubs/AliyunStub.java KEYSTORE PASSWORD
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AliyunStub {

  /** A JSON object of string members, the form of template and TTS params. */
  private static final String STRING = "\"(?:[^\"\\\\]|\\\\.)*\"";
  private static final String OBJECT = "\\{\\s*(?:" + STRING + "\\s*:\\s*" + STRING + "\\s*(?:,\\s*" + STRING + "\\s*:\\s*" + STRING + "\\s*)*)?\\}";

  public static void main(String[] args) throws Exception {
    char[] password = args[1].toCharArray();
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(args[0])) {
      keyStore.load(in, password);
    }
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(keyStore, password);
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(keys.getKeyManagers(), null, null);
    HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    server.createContext("/", AliyunStub::handle);
    server.start();
    System.out.println("AliyunStub listening on https://localhost:8443");
  }

  private static void handle(HttpExchange exchange) throws IOException {
    Map<String, String> q = new HashMap<>();
    String raw = exchange.getRequestURI().getRawQuery();
    for (String pair : raw == null ? new String[0] : raw.split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0) {
        q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
      }
    }
    String action = exchange.getRequestHeaders().getFirst("x-acs-action");
    String id = UUID.randomUUID().toString();
    String answer;
    int status = 200;
    if ("SendSms".equals(action)) {
      answer = check(q.get("PhoneNumbers"), q.get("TemplateCode"), q.get("TemplateParam"), "isv.SMS_TEMPLATE_ILLEGAL");
      // Any non-blank SignName passes, as does any non-blank template code in check; the real
      // service also requires an approved signature and template of the calling account.
      if (answer == null && blank(q.get("SignName"))) {
        answer = refuse("isv.SMS_SIGNATURE_ILLEGAL", "SignName is blank");
      }
      if (answer == null) {
        // Accepts any count of comma-separated numbers, unlike the real SendSms, which takes at
        // most 1000 per request.
        for (String phone : q.get("PhoneNumbers").split(",")) {
          System.out.printf("SMS to %s sign=%s template=%s params=%s%n", phone, q.get("SignName"), q.get("TemplateCode"), q.get("TemplateParam"));
        }
        answer = "{\"Code\":\"OK\",\"Message\":\"OK\",\"BizId\":\"" + id.substring(0, 8) + "\"";
      }
    } else if ("SingleCallByTts".equals(action)) {
      String number = q.get("CalledNumber");
      answer = check(number, q.get("TtsCode"), q.get("TtsParam"), "isv.TTS_TEMPLATE_ILLEGAL");
      String playTimes = q.getOrDefault("PlayTimes", "3");
      if (answer == null && !playTimes.matches("[1-3]")) {
        answer = refuse("isv.PLAY_TIMES_ILLEGAL", "PlayTimes must be 1 to 3: " + playTimes);
      }
      if (answer == null && number.contains(",")) {
        answer = refuse("isv.MOBILE_NUMBER_ILLEGAL", "CalledNumber takes one number");
      }
      if (answer == null) {
        System.out.printf("CALL to %s playTimes=%s template=%s params=%s%n", number, playTimes, q.get("TtsCode"), q.get("TtsParam"));
        answer = "{\"Code\":\"OK\",\"Message\":\"OK\",\"CallId\":\"" + id.substring(0, 8) + "\"";
      }
    } else {
      status = 404;
      answer = refuse("InvalidAction.NotFound", "Unknown action: " + action);
    }
    byte[] body = (answer + ",\"RequestId\":\"" + id + "\"}").getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
    exchange.sendResponseHeaders(status, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  /** The checks both actions share; null when the fields pass. */
  private static String check(String numbers, String templateCode, String params, String templateError) {
    if (numbers == null || !numbers.matches("\\d+(,\\d+)*")) {
      return refuse("isv.MOBILE_NUMBER_ILLEGAL", "Illegal number: " + numbers);
    }
    if (blank(templateCode)) {
      return refuse(templateError, "Template code is blank");
    }
    if (params != null && !params.matches(OBJECT)) {
      return refuse("isv.INVALID_JSON_PARAM", "Params are not a JSON object of strings");
    }
    return null;
  }

  private static boolean blank(String s) {
    return s == null || s.isBlank();
  }

  /** The answer's fields but the closing RequestId. */
  private static String refuse(String code, String message) {
    return "{\"Code\":\"" + code + "\",\"Message\":\"" + message.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
  }
}
