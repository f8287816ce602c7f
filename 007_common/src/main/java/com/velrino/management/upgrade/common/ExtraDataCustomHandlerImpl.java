/*
 * Routes export and import of one custom extra-data entry to a handler bean that is chosen by
 * class name. Both paths cast the ExtraData to ExtraDataCustom. They then resolve the handler
 * through getExtraDataCustomHandler, which loads the class named by getCustomHandler, checks that
 * it implements ExtraDataCustomHandler and fetches a bean of that type from the Spring
 * ApplicationContext. Each path passes the handler a path made of the given directory, a separator
 * and the entry's file name. setApplicationContext must run before either path, since the bean
 * lookup and the class-loader switch both read the context.
 */
package com.velrino.management.upgrade.common;

import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.upgrade.itf.ExportExtraDataHandler;
import com.velrino.management.upgrade.itf.ExtraDataCustomHandler;
import com.velrino.management.upgrade.itf.ImportExtraDataHandler;
import com.velrino.management.upgrade.objects.ExtraData;
import com.velrino.management.upgrade.objects.ExtraDataCustom;
import com.velrino.management.upgrade.objects.ExtraDataInputObject;
import com.velrino.management.upgrade.objects.ExtraDataObject;

import java.io.File;

import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Handler that should be used when using the extra data custom schema.
 * It retrieves the correct custom handler, according to the extra data given: the extra data handler (type: {@link ExtraDataCustomHandler})
 * must be a spring bean, otherwise an exception is thrown.
 * This handler is used only for export and import.
 */
public class ExtraDataCustomHandlerImpl implements ExportExtraDataHandler, ImportExtraDataHandler, ApplicationContextAware {


    /**
     * Injected by Spring through setApplicationContext; subclasses read it too, for bean lookup
     * and for its class loader.
     */
    protected ApplicationContext applicationContext;


    @Override
    public <T extends ExtraDataInputObject> void extraDataHandler(ExtraData extraData, String dest,
            CPUUID domainGuid, T input) {
        // On export a wrong ExtraData type is only logged, and nothing is written; import throws
        // for the same case.
        if (!(extraData instanceof ExtraDataCustom)) {
            TdLog.error(messages[14], extraData.getClass().getName());
            return;
        }
        ExtraDataCustom extraDataCustom = (ExtraDataCustom) extraData;
        ExtraDataCustomHandler extraDataCustomHandler = getExtraDataCustomHandler(extraDataCustom);
        // For example, dest "/out" and file name "a.json" give "/out/a.json" on a system whose
        // separator is "/".
        extraDataCustomHandler.exportHandler(dest + File.separator + extraDataCustom.getFileName(), domainGuid, input);
    }


    @Override
    public <T extends ExtraDataObject> T importHandler(ExtraData extraData, String src, CPUUID domainGuid) {

        if (!(extraData instanceof ExtraDataCustom)) {
            throw new CpmGeneralException(messages[12], null,  String.format(messages[13], extraData.getClass().getName()));
        }

        ExtraDataCustom extraDataCustom = (ExtraDataCustom) extraData;
        ExtraDataCustomHandler extraDataCustomHandler = getExtraDataCustomHandler(extraDataCustom);

        // The caller's context class loader is saved and the application context's loader is
        // installed, so the handler's code sees the context's classes through the thread loader;
        // the finally block restores the caller's loader even when the handler throws.
        ClassLoader currentClassLoader = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(applicationContext.getClassLoader());
        try {
            return (T) extraDataCustomHandler.importHandler(src + File.separator + extraDataCustom.getFileName(), domainGuid);
        } finally {
            Thread.currentThread().setContextClassLoader(currentClassLoader);
        }
    }

    /**
     * The File argument is ignored here and only the string path is used; the tar subclass
     * overrides this overload to use it.
     */
    @Override
    public <T extends ExtraDataObject> T importHandler(ExtraData extraData, File source, String src, CPUUID domainGuid) {
        return importHandler(extraData, src, domainGuid);
    }

    /**
     * Each failure becomes a CpmGeneralException: an unknown class name, a class that is not a
     * handler, no matching bean, or a null bean. The outer catch only wraps
     * ClassNotFoundException, so the exceptions thrown inside the try pass through unchanged.
     */
    protected ExtraDataCustomHandler getExtraDataCustomHandler(ExtraDataCustom extraData) {
        try {
            Class<?> extraDataHandlerClass = Class.forName(extraData.getCustomHandler());
            // The type is checked before getBean, so a name that points at a non-handler class
            // fails here with its own message instead of a ClassCastException in the cast below.
            if (!ExtraDataCustomHandler.class.isAssignableFrom(extraDataHandlerClass)) {
                throw new CpmGeneralException(messages[0], null,
                        messages[7] + extraData.getCustomHandler() + messages[8]);
            }

            ExtraDataCustomHandler bean;
            try {
                // The lookup is by type. In Spring, NoUniqueBeanDefinitionException extends
                // NoSuchBeanDefinitionException, so finding several matching beans also lands in
                // this catch.
                bean = (ExtraDataCustomHandler) this.applicationContext.getBean(extraDataHandlerClass);
            } catch (NoSuchBeanDefinitionException e) {
                TdLog.error(messages[9], extraDataHandlerClass.getSimpleName());
                throw new CpmGeneralException(messages[3], null,
                        String.format(messages[1], extraDataHandlerClass.getSimpleName()));
            }
            if (bean == null) {
                TdLog.error(messages[4], extraDataHandlerClass.getSimpleName());
                throw new CpmGeneralException(messages[10], null,
                        String.format(messages[11], extraDataHandlerClass.getSimpleName()));
            }
            return bean;
        } catch (ClassNotFoundException e) {
            throw new CpmGeneralException(messages[2], null,
                    messages[5] + extraData.getCustomHandler() + messages[6], e);
        }
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }
    /**
     * Built once at class initialisation, and every log and exception text in this class is picked
     * by index, so the order of the entries matters.
     */
    private static final String[] messages = {xorDecode(stringToChars("")),
            xorDecode(stringToChars("")),
            xorDecode(stringToChars("")),
            xorDecode(stringToChars("")),
            xorDecode(stringToChars("")),
            xorDecode(stringToChars("")), xorDecode(stringToChars("")),
            xorDecode(stringToChars("")),
            xorDecode(stringToChars("")),
            xorDecode(stringToChars("")),
            xorDecode(stringToChars("")),
            xorDecode(stringToChars("")),
            xorDecode(stringToChars("")),
            xorDecode(stringToChars("")),
            xorDecode(stringToChars(""))};
    /**
     * A one-character input gets an extra XOR with 0x76 before xorDecode applies its own key to
     * that same character.
     */
    private static char[] stringToChars(String string) {
        final char[] chars = string.toCharArray();
        if (chars.length == 1)
            chars[0] ^= 0x76;
        return chars;
    }
    /**
     * Each character is XORed with a key picked by its position modulo 5, so positions 0, 5 and 10
     * share a key, and so do positions 2 and 7.
     */
    private static String xorDecode(char[] chars) {
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5) {
                case 0:
                    key = 24;
                    break;
                case 1:
                    key = 58;
                    break;
                case 2:
                    key = 95;
                    break;
                case 3:
                    key = 86;
                    break;
                default:
                    key = 118;
                    break;
            }
            chars[i] ^= key;
        }

        return new String(chars).intern();
    }
}
