// Stand-in for the workflow engine's API (not the engine itself): only what the trigger plug-ins call.
package prisato;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/** A password kept in clear text, shown in an encrypted form (AES, with a key made per run). */
public class Password implements Serializable {
    private static SecretKey key;

    private final String clearText;

    private Password(String clearText) {
        this.clearText = clearText;
    }

    public static Password makePassword(String clearText) {
        return new Password(clearText);
    }

    public String getClearTextPassword() {
        return clearText;
    }

    public String getEncryptedPassword() {
        try {
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, key());
            return Base64.getEncoder().encodeToString(cipher.doFinal(clearText.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static synchronized SecretKey key() throws GeneralSecurityException {
        if (key == null) {
            key = KeyGenerator.getInstance("AES").generateKey();
        }
        return key;
    }
}
