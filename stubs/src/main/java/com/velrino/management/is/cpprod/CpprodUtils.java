/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.is.cpprod;

import com.velrino.infrastructure.cpprod.CpprodUtilsIs;
import com.velrino.infrastructure.cpprod.QuestionItf;

/**
 * The management server's view of the registry (see {@link CpprodUtilsIs}), with the questions it
 * asks. A question is kept under its own name; a yes/no question is yes when its value is "true".
 */
public class CpprodUtils extends CpprodUtilsIs {

    /** The registry questions of the management server. */
    public enum Question implements QuestionItf {
        IS_PRIMARY_MANAGEMENT,
        IS_ACTIVE_MANAGEMENT,
        IS_LOG_SERVER,
        IS_MAAS_ON,
        IS_MULTI_DOMAIN,
        NEVER_SYNCED,
        MY_SIC_NAME,
        MY_SIC_PATH,
        REMOTE_SIC_IP;

        @Override
        public String[] getPath() {
            return new String[] {name()};
        }

        @Override
        public String getTrueValue() {
            return "true";
        }

        @Override
        public boolean isCaseSensitiveComparison() {
            return false;
        }

        @Override
        public String getDefaultValue() {
            return null;
        }

        @Override
        public int getType() {
            return -1;
        }

        @Override
        public int getLevel() {
            return -1;
        }

        @Override
        public boolean hasSetParams() {
            return false;
        }

        @Override
        public boolean isFunction() {
            return false;
        }

        @Override
        public String getFunctionParameter() {
            return null;
        }
    }

    private CpprodUtils() {
    }

    /** The product folder of this server: the work folder. */
    public static String getCpDir() {
        return getWorkDir().getAbsolutePath();
    }
}
