/*
 * erstellen signs the base64url header and payload with HMAC-SHA256, and pruefen recomputes that
 * signature and returns the payload only when both match.
 */
package elvato.stub;

/*
 * Stand-in for the central server: JWT-shaped tokens (HS256 over header.payload with a fixed
 * stand-in secret, so saved tokens stay valid when the stand-in restarts).
 */

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class Token {

    private static final byte[] GEHEIM = "elvato-stand-in-geheimnis".getBytes(StandardCharsets.UTF_8);
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final Base64.Encoder B64 = Base64.getUrlEncoder().withoutPadding();

    private Token() {}

    static String erstellen(Map<String, Object> payload) throws Exception {
        String kopf = B64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));
        String inhalt = B64.encodeToString(MAPPER.writeValueAsBytes(payload));
        return kopf + "." + inhalt + "." + signatur(kopf + "." + inhalt);
    }

    /** The payload of a token with a valid signature, else null. */
    static Map<String, Object> pruefen(String token) {
        try {
            String[] teile = token.split("\\.");
            if (teile.length != 3) return null;
            byte[] erwartet = signatur(teile[0] + "." + teile[1]).getBytes(StandardCharsets.US_ASCII);
            if (!MessageDigest.isEqual(erwartet, teile[2].getBytes(StandardCharsets.US_ASCII))) return null;
            return MAPPER.readValue(Base64.getUrlDecoder().decode(teile[1]), new TypeReference<Map<String, Object>>() {});
        } catch (Exception e) {
            return null;
        }
    }

    private static String signatur(String daten) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(GEHEIM, "HmacSHA256"));
        return B64.encodeToString(mac.doFinal(daten.getBytes(StandardCharsets.UTF_8)));
    }
}
