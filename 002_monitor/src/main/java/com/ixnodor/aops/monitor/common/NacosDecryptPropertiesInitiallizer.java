/*
 * When encrypt.nacos.enable is exactly "true", decrypts the Nacos config and discovery passwords
 * with RSAUtils. The plain values go into a properties source named nacos-password-decrypt, which
 * is placed first so it overrides the encrypted values. The class runs as an
 * ApplicationContextInitializer with highest precedence.
 */
package com.ixnodor.aops.monitor.common;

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
import org.springframework.core.env.PropertySource;

/**
 * <p>
 * 配置中心配置文件解密
 * </p>
 *
 */
public class NacosDecryptPropertiesInitiallizer implements ApplicationContextInitializer<ConfigurableApplicationContext>, Ordered {

    private static final Logger log = LoggerFactory.getLogger(NacosDecryptPropertiesInitiallizer.class);

    private static final List<String> NACOS_PASSWORD_SET = Arrays.asList("spring.cloud.nacos.config.password", "spring.cloud.nacos.discovery.password");
    private static final String NACOS_PASSWORD_DECRYPT = "nacos-password-decrypt";
    private static final String NACOS_ENCRYPT_ENABLE = "encrypt.nacos.enable";
    @Override
    public void initialize(ConfigurableApplicationContext applicationContext) {
        ConfigurableEnvironment environment = applicationContext.getEnvironment();
        // The comparison is case-sensitive, so "TRUE" or "yes" leaves the passwords untouched.
        // Dropping any earlier nacos-password-decrypt source first means values are read from the
        // encrypted originals, not from a previous decrypted copy.
        if ("true".equals(environment.getProperty(NACOS_ENCRYPT_ENABLE))) {
            // 移除上次解密
            environment.getPropertySources().remove(NACOS_PASSWORD_DECRYPT);
            Properties properties = new Properties();
            NACOS_PASSWORD_SET.forEach(key -> {
                String value = environment.getProperty(key, "");
                if (StringUtils.isNotBlank(value)) {
                    try {
                        String decrypt = RSAUtils.decrypt(value);
                        properties.put(key, decrypt);
                    } catch (Exception e) {
                        // Logs only the root cause's text, or the exception itself when it has no
                        // cause; the key is then skipped and keeps its encrypted value.
                        Throwable rootCause = ExceptionUtils.getRootCause(e);
                        log.error("解密失败 {}", (rootCause != null ? rootCause : e).toString());
                    }
                }
            });
            PropertiesPropertySource propertiesPropertySource = new PropertiesPropertySource(NACOS_PASSWORD_DECRYPT, properties);
            // The source is added even when both decryptions failed or both passwords were blank,
            // in which case it is empty.
            environment.getPropertySources().addFirst(propertiesPropertySource);
        }
    }

    @Override
    public int getOrder() {
        // The lowest order value, so among initializers sorted by Ordered this one runs first.
        return Ordered.HIGHEST_PRECEDENCE;
    }
}
