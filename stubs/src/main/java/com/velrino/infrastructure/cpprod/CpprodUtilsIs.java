/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.infrastructure.cpprod;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Properties;

/**
 * The server's registry of settings: a plain key/value store kept in the properties file
 * "registry.properties" of the work folder (system property host.work.dir, default
 * target/host-work), read if present. A value is found by the ip of the server whose registry is
 * asked ("" for this server) and its path; the key is the ip and the path elements joined by ":".
 * A function value is kept under its path followed by the function parameter in brackets.
 */
public class CpprodUtilsIs {

    /** Thrown when the registry holds no value for a question. */
    public static class ValueNotFoundException extends Exception {

        private static final long serialVersionUID = 1L;

        public ValueNotFoundException(String message) {
            super(message);
        }
    }

    private static Properties store;

    protected CpprodUtilsIs() {
    }

    public static File getWorkDir() {
        return new File(System.getProperty("host.work.dir", "target/host-work"));
    }

    private static synchronized Properties store() {
        if (store == null) {
            store = new Properties();
            File file = registryFile();
            if (file.isFile()) {
                try (InputStream in = Files.newInputStream(file.toPath())) {
                    store.load(in);
                } catch (IOException e) {
                    throw new IllegalStateException("cannot read " + file, e);
                }
            }
        }
        return store;
    }

    private static File registryFile() {
        return new File(getWorkDir(), "registry.properties");
    }

    private static String key(String ip, String... path) {
        String key = String.join("/", path);
        return ip == null || ip.isEmpty() ? key : ip + "/" + key;
    }

    public static String cpProdGetValue(String ip, String... path) throws ValueNotFoundException {
        String value = store().getProperty(key(ip, path));
        if (value == null) {
            throw new ValueNotFoundException("no registry value for " + key(ip, path));
        }
        return value;
    }

    public static String cpProdGetValue(String ip, QuestionItf question) throws ValueNotFoundException {
        String key = question.isFunction()
                ? key(ip, question.getPath()) + "(" + question.getFunctionParameter() + ")"
                : key(ip, question.getPath());
        String value = store().getProperty(key);
        if (value == null) {
            value = question.getDefaultValue();
        }
        if (value == null) {
            throw new ValueNotFoundException("no registry value for " + key);
        }
        return value;
    }

    public static String cpProdFunction(String ip, QuestionItf question) throws ValueNotFoundException {
        return cpProdGetValue(ip, question);
    }

    public static boolean isTrue(String ip, QuestionItf question) throws ValueNotFoundException {
        String value = cpProdGetValue(ip, question);
        return question.isCaseSensitiveComparison()
                ? value.equals(question.getTrueValue())
                : value.equalsIgnoreCase(question.getTrueValue());
    }

    /** Sets a value and writes the registry file back. */
    public static synchronized void cpProdSetValue(String ip, QuestionItf question, String value) {
        store().setProperty(key(ip, question.getPath()), value);
        File file = registryFile();
        file.getParentFile().mkdirs();
        try (OutputStream out = Files.newOutputStream(file.toPath())) {
            store.store(out, null);
        } catch (IOException e) {
            throw new IllegalStateException("cannot write " + file, e);
        }
    }
}
