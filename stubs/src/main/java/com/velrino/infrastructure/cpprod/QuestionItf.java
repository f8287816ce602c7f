/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.infrastructure.cpprod;

/** A question put to the registry: where its value is kept and how the value is read. */
public interface QuestionItf {

    String[] getPath();

    /** The value that counts as "yes" for {@link CpprodUtilsIs#isTrue}. */
    String getTrueValue();

    boolean isCaseSensitiveComparison();

    /** The answer when the registry holds no value, or null when a missing value is an error. */
    String getDefaultValue();

    int getType();

    int getLevel();

    boolean hasSetParams();

    /**
     * Whether the value is the result of a registry function called with the function parameter.
     */
    boolean isFunction();

    String getFunctionParameter();
}
