/*
 * Decrypts the RSA-encrypted Nacos config and discovery passwords before the Spring context
 * refreshes, when encrypt.nacos.enable is set to "true". Each non-blank password goes through
 * RSAUtils.decrypt, and the plaintext is collected into a property source that is added first.
 * That source then shadows the encrypted values for every later lookup. A key that fails to
 * decrypt is logged and keeps its original value.
 */
package com.ixnodor.aops.metric.common;

import com.ixnodor.cwop.security.RSAUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.Ordered;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.PropertiesPropertySource;

public class NacosDecryptPropertiesInitiallizer implements ApplicationContextInitializer<ConfigurableApplicationContext>,
    Ordered {

    private final static Logger log = LoggerFactory.getLogger(NacosDecryptPropertiesInitiallizer.class);

    /**
     * nacos 密码相关的key
     */
    private final static List<String> NACOS_PASSWORD_SET = Arrays.asList("spring.cloud.nacos.config.password",
        "spring.cloud.nacos.discovery" +
            ".password");

    /**
     * 设置property的name
     */
    private final static String NACOS_PASSWORD_DECRYPT = "nacos-password-decrypt";

    /**
     * Only the exact string "true" turns decryption on, so a missing value or "TRUE" leaves the
     * environment untouched.
     */
    private final static String NACOS_ENCRYPT_ENABLE = "encrypt.nacos.enable";

    @Override
    public void initialize(ConfigurableApplicationContext applicationContext) {
        // 获取当前环境上下文
        ConfigurableEnvironment environment = applicationContext.getEnvironment();
        // 获取开关配置信息，如果存在并且值为true，将修改相关的配置属性
        if ("true".equals(environment.getProperty(NACOS_ENCRYPT_ENABLE))) {
            // 移除相关的配置
            environment.getPropertySources().remove(NACOS_PASSWORD_DECRYPT);
            // 初始化properties
            Properties properties = new Properties();
            // 解密密码相关配置
            NACOS_PASSWORD_SET.forEach(key -> {
                // The empty default lets a missing key fall through the blank check below instead
                // of being passed to decrypt.
                String value = environment.getProperty(key, "");
                if (StringUtils.isNotBlank(value)) {
                    try {
                        String decrypt = RSAUtils.decrypt(value);
                        properties.put(key, decrypt);
                    } catch (Exception e) {
                        // Only the innermost cause's text is logged, not the ciphertext or the
                        // stack trace, and the key is left out of the new source.
                        Throwable rootCause = ExceptionUtils.getRootCause(e);
                        log.error("解密失败 {}", (rootCause != null ? rootCause : e).toString());
                    }
                }
            });

            // The source is built even when every key was skipped, so an empty source can still be
            // added.
            PropertiesPropertySource propertiesPropertySource = new PropertiesPropertySource(NACOS_PASSWORD_DECRYPT,
                properties);

            //设置第一property到source中，保证相关property在这组属性中能被第一个找到
            environment.getPropertySources().addFirst(propertiesPropertySource);
        }
    }

    @Override
    public int getOrder() {
        // Highest precedence sorts this initializer ahead of lower-precedence ones, so the
        // decrypted passwords are in place before those run.
        return Ordered.HIGHEST_PRECEDENCE;
    }
}
