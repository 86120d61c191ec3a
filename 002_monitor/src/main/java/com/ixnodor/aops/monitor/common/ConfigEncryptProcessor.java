/*
 * Decrypts selected configuration values at startup, before the application context is built. The
 * comma-separated names in encrypt.properties say which keys to decrypt. Each property source
 * loaded from a config file (OriginTrackedMapPropertySource) is scanned for those keys, and their
 * values are decrypted with RSAUtils. The source is then swapped for a copy that holds the plain
 * values. A static set of source names makes each source be handled at most once per JVM, even if
 * the processor runs again.
 */
package com.ixnodor.aops.monitor.common;

import com.ixnodor.cwop.security.RSAUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.env.EnvironmentPostProcessor;
import org.springframework.boot.env.OriginTrackedMapPropertySource;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MutablePropertySources;
import org.springframework.core.env.PropertySource;

/**
 * <p>
 * 主要用于在配置文件中加密的信息，在启动时解密,spring的配置类似优先级，所以不是用statck来解密，使用 hashset
 * </p>
 *
 */
@Order(Ordered.LOWEST_PRECEDENCE)
public class ConfigEncryptProcessor implements EnvironmentPostProcessor {

    private static final Logger log = LoggerFactory.getLogger(ConfigEncryptProcessor.class);

    /**
     * 防止配置源被重复解密
     */
    private static Set<String> propertySourcesSet = new HashSet<>();

    @Override
    public void postProcessEnvironment(ConfigurableEnvironment env, SpringApplication application) {
        String[] properties = null;
        String encryptPropertiesNameKey = "encrypt.properties";
        // encrypt.properties is looked up across the whole environment; when it is absent,
        // properties stays null and the next check ends the method with nothing changed.
        if (null == properties && env.containsProperty(encryptPropertiesNameKey)) {
            String property = env.getProperty(encryptPropertiesNameKey);
            properties = property.split(",");
        }
        if (!ArrayUtils.isNotEmpty(properties)) {
            return;
        }
        MutablePropertySources propertySources = env.getPropertySources();
        for (Iterator<PropertySource<?>> iterator = propertySources.iterator(); iterator.hasNext(); ) {
            PropertySource propertySource = iterator.next();
            String sourceName = propertySource.getName();
            if (propertySourcesSet.contains(sourceName)) {
                continue;
            }
            if (propertySource instanceof OriginTrackedMapPropertySource) {
                // Works on a HashMap copy of the source's map: decrypted entries are merged into
                // the copy and a new source of the same name replaces the old one, so the original
                // map is never written to.
                Map<String, Object> sourceMap = new HashMap<>(((OriginTrackedMapPropertySource) propertySource).getSource());
                Map<String, Object> map = new LinkedHashMap<>();
                // Names are used exactly as split, without trimming: for "a, b" the second name is
                // " b", which only matches a key with that leading space.
                for (String propertyName : properties) {
                    if (sourceMap.containsKey(propertyName)) {
                        Object propertyValue = sourceMap.get(propertyName);
                        try {
                            map.put(propertyName, RSAUtils.decrypt(String.valueOf(propertyValue)));
                        } catch (Exception e) {
                            log.error("ConfigEncryptProcessor decrypt propertyName {} propertyValue {} error {}", propertyName, propertyValue, e);
                            // Any listed value that fails to decrypt stops the JVM with exit
                            // status 1, so startup never goes on with that value still encrypted.
                            System.exit(1);
                        }
                    }
                }
                if (MapUtils.isNotEmpty(map)) {
                    sourceMap.putAll(map);
                    // replace keeps the source at its index in the list, so its precedence against
                    // other sources does not change.
                    propertySources.replace(sourceName, new OriginTrackedMapPropertySource(sourceName, sourceMap));
                }
            }
            // Every source seen is recorded, including sources of other types and sources with no
            // matching keys, so a later call skips them all.
            propertySourcesSet.add(sourceName);
        }
    }
}
