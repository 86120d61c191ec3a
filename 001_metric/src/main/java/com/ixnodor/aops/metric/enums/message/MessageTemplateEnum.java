/*
 * Ties each alert message kind to an integer type, a list of numeric parameter codes and a default
 * template code, and renders message text from template strings with the Beetl engine. Each
 * constant builds its own string-backed GroupTemplate while the enum initializes, so a
 * configuration failure there surfaces as an ExceptionInInitializerError on first use of the enum.
 * getByType finds a constant by its integer type through a map built once from all constants.
 * render then compiles a template string and binds the alert message as the variable a.
 */
package com.ixnodor.aops.metric.enums.message;

import com.ixnodor.aops.metric.entity.message.AlertMessageTemplate;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.beetl.core.Configuration;
import org.beetl.core.GroupTemplate;
import org.beetl.core.Template;
import org.beetl.core.resource.StringTemplateResourceLoader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * template config
 *
 */
public enum MessageTemplateEnum {
    THRESHOLD(1, Lists.newArrayList(
            1110001L, 1110002L, 1110003L,
            1110004L, 1110005L, 1110006L,
            1110028L, 1110029L)

    ),
    COMPARISON(2, Lists.newArrayList(
            1110001L, 1110002L, 1110007L,
            1110008L, 1110009L, 1110010L,
            1110011L, 1110012L, 1110003L,
            1110013L, 1110006L, 1110028L,
            1110029L)

    ),
    ALGORITHM(3, Lists.newArrayList(
            1110001L, 1110002L, 1110003L,
            1110004L, 1110005L, 1110006L,
            1110028L, 1110029L)

    ),
    RELEVANT(4, Lists.newArrayList(
            1110001L, 1110002L, 1110003L,
            1110012L, 1110013L, 1110018L,
            1110014L, 1110015L, 1110016L,
            1110006L, 1110028L, 1110029L

    )),
    NODATA(5, Lists.newArrayList(
            1110001L, 1110002L, 1110003L,
            1110006L, 1110028L, 1110029L,
            1110030L)

    ),
    NODATA_RECOVERY(6, Lists.newArrayList(
            1110001L, 1110002L, 1110006L,
            1110028L, 1110029L)

    ),
    RECOVERY(7, Lists.newArrayList(
            1110001L, 1110002L, 1110003L,
            1110028L, 1110029L)

    ),
    RELEVANT_RECOVERY(8, Lists.newArrayList(
            1110001L, 1110002L, 1110003L,
            1110018L, 1110017L, 1110028L,
            1110029L)
    ),
    COMPARISON_RECOVERY(9, Lists.newArrayList(
            1110001L, 1110002L, 1110007L,
            1110008L, 1110003L, 1110009L,
            1110011L, 1110012L, 1110013L,
            1110010L)
    );

    private static final Logger log = LoggerFactory.getLogger(MessageTemplateEnum.class);

    private int type;

    private GroupTemplate template;

    private List params;


    /**
     * Runs once per constant during class initialization, so every constant owns a separate engine
     * rather than sharing one.
     */
    MessageTemplateEnum(int type, List params) {
        this.type = type;
        this.params = params;
        this.template = getTemplateInstance();
    }

    /**
     * Each of the nine constants has its own case, so the default code is reached only by a
     * constant without one; passing null throws NullPointerException from the switch.
     */
    public static long getDefaultTemplate(MessageTemplateEnum messageTemplateEnum) {
        switch (messageTemplateEnum) {
            case NODATA:
                return 1110019L;
            case COMPARISON:
                return 1110020L;
            case RECOVERY:
                return 1110021L;
            case ALGORITHM:
                return 1110022L;
            case NODATA_RECOVERY:
                return 1110023L;
            case RELEVANT_RECOVERY:
                return 1110024L;
            case RELEVANT:
                return 1110025L;
            case THRESHOLD:
                return 1110026L;
            case COMPARISON_RECOVERY:
                return 1110033L;
            default:
                return 1110027L;

        }
    }

    public int getType() {
        return type;
    }

    /**
     * Returns null for a type no constant carries, for example 10; type 3 yields ALGORITHM.
     */
    public static MessageTemplateEnum getByType(int type) {
        return valueMap.get(type);
    }

    /**
     * Declared after the constants, so it is filled once they all exist; the types are distinct,
     * so no entry overwrites another.
     */
    private static final Map<Integer, MessageTemplateEnum> valueMap = Collections.unmodifiableMap(
            initializeValueMap());

    private static Map<Integer, MessageTemplateEnum> initializeValueMap() {
        Map<Integer, MessageTemplateEnum> valueMap = new HashMap<>();
        for (final MessageTemplateEnum e : EnumSet.allOf(MessageTemplateEnum.class)) {
            valueMap.put(e.getType(), e);
        }
        return valueMap;
    }

    /**
     * Returns the list the constant was built with, not a copy, so a change made by one caller is
     * seen by every later caller.
     */
    public List getParams() {
        return params;
    }

    /**
     * Loads a template from the given string, sharing the given variables if any.
     */
    public Template getTemplate(String templateString,Map<String,Object> vars) {

        // The variables are stored on this constant's engine rather than on the returned template,
        // so they also reach later calls on the same constant; a null or empty map leaves the
        // engine as it is.
        if(vars != null && vars.size()>0) {
            template.setSharedVars(vars);
        }
        return template.getTemplate(templateString);
    }

    /**
     * Builds an engine that reads templates from strings. If the default configuration fails to
     * load, an IllegalStateException carrying the cause is thrown.
     */
    public GroupTemplate getTemplateInstance() {
        Configuration cfg = null;
        try {
            cfg = Configuration.defaultConfiguration();
            cfg.setErrorHandlerClass("org.beetl.core.ReThrowConsoleErrorHandler");
        } catch (IOException e) {
            throw new IllegalStateException("template config init error", e);
        }
        // Templates come from the string passed to getTemplate itself, not from files.
        StringTemplateResourceLoader resourceLoader = new StringTemplateResourceLoader();
        GroupTemplate template = new GroupTemplate(resourceLoader, cfg);
        return template;
    }

    public  String render(String templateString,AlertMessageTemplate alertMessage){
        // Passes no shared variables, so the template sees the binding a plus whatever shared
        // variables an earlier getTemplate call left on this engine.
        Template template = getTemplate(templateString,null);
        template.binding("a",alertMessage);
        return template.render();

    }

    /**
     * Copies the strings in list order into a new array; an empty list gives an empty array and a
     * null list throws NullPointerException.
     */
    public static String[] buildTemplateParams(List<String> elements) {
        return elements.stream().toArray(String[]::new);
    }


}
