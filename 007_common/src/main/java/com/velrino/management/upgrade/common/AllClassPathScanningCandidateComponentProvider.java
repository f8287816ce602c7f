/*
 * Classpath scanner whose final candidate check accepts every class the include filters match, so
 * interfaces and abstract classes come back as well.
 */
package com.velrino.management.upgrade.common;

import org.springframework.beans.factory.annotation.AnnotatedBeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;

/**
 * Class extending ClassPathScanningCandidateComponentProvider that accepts every scanned class as a candidate.
 *
 */
class AllClassPathScanningCandidateComponentProvider extends ClassPathScanningCandidateComponentProvider {

    public AllClassPathScanningCandidateComponentProvider(boolean useDefaultFilters) {
        super(useDefaultFilters);
    }

    /**
     * The default check rejects classes that are not concrete and independent; returning true
     * leaves the include filters as the only selection step.
     */
    protected boolean isCandidateComponent(AnnotatedBeanDefinition beanDefinition) {
        return true;
    }
}
