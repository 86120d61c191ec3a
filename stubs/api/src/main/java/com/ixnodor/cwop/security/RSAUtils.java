// Stand-in for the operation-log / security library (com.ixnodor.cwop), which no registry serves: only the members the services call.
package com.ixnodor.cwop.security;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * RSA 解密 (JDK): 私钥为 Base64 的 PKCS#8, 密文为 Base64。
 */
public final class RSAUtils {

    private RSAUtils() {
    }

    /**
     * 用给定私钥解密。
     */
    public static String decrypt(String privateKey, String value) throws Exception {
        PrivateKey key = KeyFactory.getInstance("RSA")
                .generatePrivate(new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(privateKey)));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, key);
        return new String(cipher.doFinal(Base64.getMimeDecoder().decode(value)), StandardCharsets.UTF_8);
    }

    /**
     * 原库用其内置私钥解密; 这里没有内置私钥。
     */
    public static String decrypt(String value) throws Exception {
        throw new UnsupportedOperationException("RSAUtils stand-in has no built-in key; use decrypt(key, value)");
    }
}
