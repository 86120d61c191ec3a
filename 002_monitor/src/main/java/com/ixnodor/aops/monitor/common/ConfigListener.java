/*
 * On ApplicationPreparedEvent, decrypts the values of the keys listed in encrypt.properties and
 * layers the plain values over the encrypted ones. Keys are split, trimmed and deduplicated. Each
 * non-blank value is decrypted with the value of passwdSecretKey as the key. The results go into a
 * properties source named ixnodor-common-decrypt, which is placed first in the environment.
 * Because the source from any earlier run is removed before values are read, a repeated event
 * starts again from the encrypted values.
 */
package com.ixnodor.aops.monitor.common;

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
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MutablePropertySources;
import org.springframework.core.env.PropertiesPropertySource;
import org.springframework.core.env.PropertySource;

/**
 * <p>
 * application context prepared, before bean definitions are loaded,startup earliest application listener
 * </p>
 *
 */
public class ConfigListener implements ApplicationListener<ApplicationPreparedEvent> {

    private final static Logger log = LoggerFactory.getLogger(ConfigListener.class);

    private final static String DECRYPT_PROP = "encrypt.properties";
    private final static String DECRYPT_KEY = "passwdSecretKey";
    private final static String SEPARATOR = ",";

    /**
     * Name of the source this listener adds; onApplicationEvent removes any source with this name
     * before a fresh one is added.
     */
    private final static String DECRYPT_PROPERTY_SOURCE = "ixnodor-common-decrypt";

    @Override
    public void onApplicationEvent(ApplicationPreparedEvent applicationPreparedEvent) {
        ConfigurableApplicationContext applicationContext = applicationPreparedEvent.getApplicationContext();
        ConfigurableEnvironment environment = applicationContext.getEnvironment();
        MutablePropertySources propertySources = environment.getPropertySources();

        // 待解密列表
        Collection<String> processDecryptKeyList = Arrays.asList(environment.getProperty(DECRYPT_PROP, "").split(SEPARATOR));
        // Logs the raw split list, before blank names are dropped and the rest trimmed.
        log.info("preparedDecryptKeyList : {}", processDecryptKeyList);

        // 移除上次解密
        propertySources.remove(DECRYPT_PROPERTY_SOURCE);

        // 处理待解密参数
        processDecryptProperties(propertySources, environment, processDecryptKeyList);
    }

    /**
     * 解密
     *
     * @param source
     * @param key
     * @return
     */
    private String decrypt(String source, String key) {
        // A blank or missing passwdSecretKey value is passed on as an empty string rather than as
        // null.
        if (StringUtils.isBlank(key)) {
            key = "";
        }
        String result = null;
        // A failure is logged and yields null; the caller then adds no entry, so the encrypted
        // value in the original source stays the one the environment returns.
        try {
            result = RSAUtils.decrypt(key, source);
        } catch (Exception e) {
            log.error("解密失败,source={},e={}", source, e);
        }
        return result;
    }

    /**
     * 删除待移除参数
     *
     * @param propertySources
     * @param keys
     */
    private void processRemoveProperties(MutablePropertySources propertySources, @NonNull Collection<String> keys) {
        Set<String> collect = keys.stream().filter(key -> StringUtils.isNoneBlank(key)).map(String::trim).collect(Collectors.toSet());
        propertySources.forEach(propertySource -> {
        });
    }

    /**
     * 解密参数
     *
     * @param propertySources
     * @param environment
     * @param keys
     */
    private void processDecryptProperties(MutablePropertySources propertySources, ConfigurableEnvironment environment,
                                          @NonNull Collection<String> keys) {
        // 待解密参数 去重 去空
        Set<String> collect = keys.stream().filter(key -> StringUtils.isNoneBlank(key)).map(String::trim).collect(Collectors.toSet());
        // Example: encrypt.properties = "a, b,,a" splits into [a, " b", "", a]. The blank name is
        // dropped and the rest are trimmed into the set {a, b}. Keys whose value is blank, or
        // whose value fails to decrypt, get no entry.
        Properties properties = new Properties();
        collect.forEach(key -> {
            String value = environment.getProperty(key, "");
            if (StringUtils.isNoneBlank(value)) {
                String decrypted = decrypt(value, environment.getProperty(DECRYPT_KEY));
                if (decrypted != null) {
                    properties.setProperty(key, decrypted);
                }
            }
        });

        // 新数据配置加入原配置
        PropertiesPropertySource propertiesPropertySource = new PropertiesPropertySource(DECRYPT_PROPERTY_SOURCE, properties);
        // addFirst gives the decrypted values top precedence, so getProperty for a listed key
        // returns the plain value while the encrypted one stays in its own source. The source is
        // added even when it is empty.
        propertySources.addFirst(propertiesPropertySource);
    }

}
