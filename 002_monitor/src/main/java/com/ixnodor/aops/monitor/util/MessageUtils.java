package com.ixnodor.aops.monitor.util;

import java.util.Locale;

import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Component;

/**
 * 获取i18n资源文件
 */
@Component
public class MessageUtils {

    /**
     * Set by the constructor of the Spring-created bean; the static get throws
     * NullPointerException if called before that bean exists.
     */
    private static MessageSource messageSource;

    public MessageUtils(MessageSource messageSource) {
        MessageUtils.messageSource = messageSource;
    }

    /**
     * 根据消息键获取消息 委托给spring messageSource
     * 
     * @param msgKey 消息键
     * @return 获取国际化翻译值
     */
    public static String get(String msgKey) {

        // Any failure with the request locale, such as a key missing for it, is retried once with
        // the JVM default locale. A key missing there too (or a null key, as from a BaseException
        // without code) gives null, which LogUtils treats as "no localized text".
        try {
            // 从连接中获取locale
            Locale locale = LocaleContextHolder.getLocale();
            return messageSource.getMessage(msgKey, null, locale);
        } catch (Exception e) {
            return messageSource.getMessage(msgKey, null, null, Locale.getDefault());
        }
    }

}
