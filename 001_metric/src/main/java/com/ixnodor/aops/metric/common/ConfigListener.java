/*
 * Decrypts selected configuration values once the Spring application is prepared and before the
 * context is refreshed. The property encrypt.properties lists, comma separated, the names of
 * properties whose values are RSA-encrypted, and each non-blank value is decrypted with the key
 * held in passwdSecretKey. Successful results go into a new property source placed first, so later
 * lookups of those names see the plain text instead of the encrypted value.
 */
package com.ixnodor.aops.metric.common;

import com.ixnodor.cwop.security.RSAUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationPreparedEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MutablePropertySources;
import org.springframework.core.env.PropertiesPropertySource;

/**
 * @describe: springboot 加载之前，执行配置解密
 */
public class ConfigListener implements ApplicationListener<ApplicationPreparedEvent> {
    private static final Logger log = LoggerFactory.getLogger(ConfigListener.class);

    private static final String DECRYPT_PROP = "encrypt.properties";//待解密属性key，key的值为多个key，通过逗号分隔

    private static final String DECRYPT_KEY = "passwdSecretKey"; //解密需要的密钥key

    private static final String SEPARATOR = ","; // key 的分隔符

    private static final String DECRYPT_PROPERTY_SOURCE = "ixnodor-common-decrypt";

    @Override
    public void onApplicationEvent(ApplicationPreparedEvent applicationPreparedEvent) {
        ConfigurableEnvironment environment = applicationPreparedEvent.getApplicationContext().getEnvironment();
        MutablePropertySources propertySources = environment.getPropertySources();

        //待解密的property key
        Collection<String> processDecryptKeyList = Arrays.asList(environment.getProperty(DECRYPT_PROP, "").split(SEPARATOR));
        log.info("preparedDecryptKeyList : {}", processDecryptKeyList);

        // 1 remove decrypt property source
        propertySources.remove(DECRYPT_PROPERTY_SOURCE);

        // 2 add decrypt property source
        processDecryptProperties(propertySources, environment, processDecryptKeyList);
    }

    /**
     * @description RSA解密
     */
    private String decrypt(String source, String KEY) {
        // A missing or blank secret is passed on as an empty string rather than null.
        KEY = StringUtils.isBlank(KEY) ? "" : KEY;
        String result = null;
        try {
            result = RSAUtils.decrypt(KEY, source);
        } catch (Exception e) {
            log.error("解密失败,source={},e={}", source, e);
        }
        return result;
    }

    private void processRemoveProperties(MutablePropertySources propertySources, @NonNull Collection<String> keys) {
        if (keys == null) {
            throw new NullPointerException("keys is marked non-null but is null");
        }
        Set<String> collect = keys.stream().filter(item -> StringUtils.isNoneBlank(item)).map(String::trim).collect(Collectors.toSet());
        propertySources.forEach(propertySource -> {
        });
    }

    private void processDecryptProperties(MutablePropertySources propertySources, ConfigurableEnvironment environment,
                                          @NonNull Collection<String> keys) {
        if (keys == null) {
            throw new NullPointerException("keys is marked non-null but is null");
        }
        Set<String> collect = keys.stream().filter(item -> StringUtils.isNoneBlank(item)).map(String::trim).collect(Collectors.toSet());
        Properties properties = new Properties();
        collect.forEach(key -> {
            String value = environment.getProperty(key, "");
            // Blank or unset values are skipped, so a listed name without a value adds nothing to
            // the new source.
            if (StringUtils.isNoneBlank(value)) {
                String decrypted = decrypt(value, environment.getProperty(DECRYPT_KEY));
                // When decryption fails the key is left out, so lookups fall through to the
                // original encrypted value.
                if (decrypted != null) {
                    properties.setProperty(key, decrypted);
                }
            }
        });

        PropertiesPropertySource propertiesPropertySource = new PropertiesPropertySource(DECRYPT_PROPERTY_SOURCE, properties);
        // Placing it first gives it precedence over every other property source in the
        // environment.
        propertySources.addFirst(propertiesPropertySource);
    }

}
