package com.velrino.management.upgrade.common;

import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.utils.ClassPathUtils;

import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.Collection;
import java.util.HashSet;
import java.util.InputMismatchException;
import java.util.Set;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.TypeFilter;

/**
 * Utility class for getting classes that reside under specific packages.
 *
 */
public class ClassScanner
{
    private final static String[] messages = {
            decodeChars(stringToChars("")),
            decodeChars(stringToChars("")),
            decodeChars(stringToChars(""))
    };

    /**
     * The method receives a collection of packages and a TypeFilter to scan.
     * Then it returns a set of all classes that match the TypeFilter, and are under the given packages.
     *
     * @return a set of classes that matches the provided TypeFilter
     */
    public static Set<Class<?>> scanPackages(Collection<String> packagesToScan, TypeFilter filter)
    {
        return scanPackages(packagesToScan, new TypeFilter[]{filter});
    }

    /**
     * The method receives a collection of packages and an array of TypeFilters to scan.
     * Then it returns a set of all classes that match any of the TypeFilters, and are under the given packages.
     *
     * @return a set of classes that matches the provided TypeFilters
     */
    public static Set<Class<?>> scanPackages(Collection<String> packagesToScan, TypeFilter[] typeFilters)
    {
        Set<Class<?>> classes = new HashSet<Class<?>>();
        ClassPathScanningCandidateComponentProvider scanner = new AllClassPathScanningCandidateComponentProvider(false);

        for(TypeFilter filter : typeFilters)
        {
            scanner.addIncludeFilter(filter);
        }

        for( String pckg : packagesToScan )
        {
            Set<BeanDefinition> bds = scanner.findCandidateComponents(pckg);
            for( BeanDefinition bd : bds )
            {
                try
                {
                    classes.add(Class.forName(bd.getBeanClassName()));
                }
                catch (ClassNotFoundException e)
                {
                    TdLog.error(messages[1], bd.getBeanClassName(), e);
                    throw new InputMismatchException(messages[2] + bd.getBeanClassName());
                }
            }
        }


        return classes;
    }

    public static String findClassJar(Class<?> clazz) {
        String jarPath = null;

        ProtectionDomain pDomain = clazz.getProtectionDomain();
        CodeSource cSource = pDomain.getCodeSource();

        if( cSource != null ) {
            jarPath = cSource.getLocation().getPath();
            if( jarPath != null ) {
                if( jarPath.startsWith("") ) {
                    jarPath = jarPath.substring(1);
                }

                return jarPath;
            }
        }

        TdLog.error(messages[0], clazz.getName(), ClassPathUtils.getClassPath());

        return null;
    }

    private static char[] stringToChars(final String strRef) {
        final char[] chars = strRef.toCharArray();
        if( chars.length == 1 ) { chars[0] ^= 75; }

        return chars;
    }

    private static String decodeChars(final char[] chars) {
        for (int len = chars.length, i = 0; i < len; ++i) {
            switch (i % 5) {
                case 0: chars[i] ^= 10; break;
                case 1: chars[i] ^= 116; break;
                case 2: chars[i] ^= 29; break;
                case 3: chars[i] ^= 8; break;
                default: chars[i] ^= 75; break;
            }
        }

        return new String(chars).intern();
    }
}
