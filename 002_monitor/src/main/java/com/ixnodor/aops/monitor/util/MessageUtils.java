package com.ixnodor.aops.monitor.util;

import com.google.common.collect.Lists;

import java.util.List;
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
     * Set by the constructor of the Spring-created bean; the static methods throw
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

    /**
     * 获取国际化内容， 多个参数
     * @param msgKeys
     * @return
     */
    public static String[] getMoreByConfig(List<Long> msgKeys) {

         // 从连接中获取locale
        Locale locale = LocaleContextHolder.getLocale();
        List<String> messages = Lists.newArrayList();
        // Each key falls back on its own. The result keeps the input order and length.
        msgKeys.forEach(obj -> {
            String message = "";
            String messageCode = String.valueOf(obj);
            try {
                message = messageSource.getMessage(messageCode, null, locale);
            } catch (Exception e) {
                message = messageSource.getMessage(messageCode, null, Locale.getDefault());
            }
            messages.add(message);
        });
        return  messages.stream().toArray(String[]::new);
    }

}
