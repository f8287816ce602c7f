/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 * It is also the start: it loads the plug-in manifests and their Spring files under a parent context
 * of host stand-in beans, then calls the plug-in's own entry for the verb given on the command line.
 */
package com.velrino.management.plugins_manager;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.dlecommon.ngm_api.DleObject;
import com.velrino.management.object_store.ObjectStoreSessionImpl;

import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.io.ClassPathResource;

public class PluginsManager {

    static final String[] MANIFESTS = {
            "com.velrino.management.upgrade.common.manifest.UpgradePackageManifest",
            "com.velrino.management.access.upgrade_import.manifest.AccessUpgradeImportManifest",
            "com.velrino.management.parsers.upgrade_import.manifest.ParsersUpgradeImportManifest",
            "com.velrino.management.threat.upgrade_import.manifest.ThreatUpgradeImportManifest",
    };

    static final String HOST_CONTEXT = "com/velrino/management/plugins_manager/host-context.xml";

    /** verb -> the plug-in type whose bean answers it, and the method called (the server's tools' entries). */
    static final Map<String, String[]> VERBS = new LinkedHashMap<String, String[]>();

    static {
        String exportWs = "com.velrino.management.upgrade.common.web_services.UpgradeExportSvcRemote";
        VERBS.put("login", new String[]{exportWs, "loginAsApplicationReadOnlyPublicSession"});
        VERBS.put("verify", new String[]{exportWs, "verifyRestart"});
        VERBS.put("export", new String[]{exportWs, "exportRestart"});
        VERBS.put("logout", new String[]{exportWs, "logout"});
        String upgradeSvc = "com.velrino.management.upgrade.itf.UpgradeSvc";
        VERBS.put("export-domain", new String[]{upgradeSvc, "exportDomain"});
        VERBS.put("export-domain-smc-backup", new String[]{upgradeSvc, "exportDomainForSMCBackup"});
        String importMain = "com.velrino.management.upgrade.ngmImport.ImportMain";
        VERBS.put("import-login", new String[]{importMain, "loginAsApplicationInToPublicSession"});
        VERBS.put("import", new String[]{importMain, "startImport"});
        VERBS.put("import-domain", new String[]{importMain, "startMigrateImportDomain"});
        VERBS.put("import-smc-backup", new String[]{importMain, "startMigrateImportToSMCBackup"});
        VERBS.put("import-verify", new String[]{importMain, "verifyDb"});
        VERBS.put("import-logout", new String[]{importMain, "logout"});
        VERBS.put("multi-site-sync", new String[]{"com.velrino.management.upgrade.ngmImport.MultiSiteNewUpgradeSvc", "syncSystemDomain"});
        VERBS.put("fix-sic-fqdn", new String[]{"com.velrino.management.upgrade.ngmImport.FixSicCertificateFqdnSvc", "fixSicCertificateOnActive"});
    }

    private final List<PluginManifestBase> manifests = new ArrayList<PluginManifestBase>();
    private final List<String> loadedFiles = new ArrayList<String>();
    private final List<String> missingFiles = new ArrayList<String>();
    private GenericApplicationContext context;

    /** Loads the manifests found in the build and builds the plug-ins' context under the host's. */
    public GenericApplicationContext start() {
        GenericApplicationContext host = new GenericApplicationContext();
        host.getBeanFactory().registerSingleton("pluginsManager", this);
        new XmlBeanDefinitionReader(host).loadBeanDefinitions(new ClassPathResource(HOST_CONTEXT));
        host.refresh();
        context = new GenericApplicationContext(host);
        XmlBeanDefinitionReader reader = new XmlBeanDefinitionReader(context);
        for (String name : MANIFESTS) {
            PluginManifestBase manifest;
            try {
                manifest = (PluginManifestBase) Class.forName(name).newInstance();
            } catch (ReflectiveOperationException e) {
                System.out.println("manifest not in the build: " + name);
                continue;
            }
            manifests.add(manifest);
            System.out.println("manifest: " + name);
            List<String> files = new ArrayList<String>(Arrays.asList(manifest.getSpringConfigurationFiles()));
            files.addAll(Arrays.asList(manifest.getWebServiceConfigurationFiles()));
            for (String file : files) {
                ClassPathResource resource = new ClassPathResource(file.replaceFirst("^classpath:", ""));
                if (resource.exists()) {
                    reader.loadBeanDefinitions(resource);
                    loadedFiles.add(file);
                    System.out.println("  loaded " + file);
                } else {
                    missingFiles.add(file);
                    System.out.println("  not there yet: " + file);
                }
            }
        }
        context.refresh();
        return context;
    }

    public Set<String> getObjectsPackages() {
        Set<String> packages = new LinkedHashSet<String>();
        for (PluginManifestBase manifest : manifests) {
            packages.addAll(Arrays.asList(manifest.getObjectsPackages()));
        }
        return packages;
    }

    public List<String> getLoadedFiles() {
        return loadedFiles;
    }

    public List<String> getMissingFiles() {
        return missingFiles;
    }

    /** Calls the entry of a verb with its arguments, converted to the method's parameter types. */
    public Object run(String verb, List<String> args) throws Exception {
        String[] entry = VERBS.get(verb);
        if (entry == null) {
            throw new IllegalArgumentException("unknown verb " + verb + "; verbs: " + VERBS.keySet());
        }
        Object bean = context.getBean(Class.forName(entry[0]));
        for (Method method : bean.getClass().getMethods()) {
            if (method.getName().equals(entry[1]) && method.getParameterTypes().length == args.size()) {
                Object[] values = new Object[args.size()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = convert(args.get(i), method.getParameterTypes()[i]);
                }
                try {
                    return method.invoke(bean, values);
                } catch (InvocationTargetException e) {
                    if (e.getCause() instanceof Error) {
                        throw (Error) e.getCause();
                    }
                    throw (Exception) e.getCause();
                }
            }
        }
        throw new IllegalArgumentException(verb + " takes other arguments than " + args);
    }

    private static Object convert(String value, Class<?> type) throws Exception {
        if (value.equals("-")) {
            return null;
        }
        if (type == int.class || type == Integer.class) {
            return Integer.valueOf(value);
        }
        if (type == boolean.class || type == Boolean.class) {
            return Boolean.valueOf(value);
        }
        if (type == String.class) {
            return value;
        }
        if (type == CPUUID.class) {
            return CPUUID.fromString(value);
        }
        return new ObjectMapper().readValue(value, type);
    }

    /** Seeds the host store from a JSON array of objects, each naming its class under "@class". */
    static void loadStore(ObjectStoreSessionImpl store, File file) throws Exception {
        ObjectMapper mapper = new ObjectMapper().disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        for (JsonNode node : mapper.readTree(file)) {
            Class<?> type = Class.forName(((ObjectNode) node).remove("@class").asText());
            store.add((DleObject) mapper.treeToValue(node, type));
        }
    }

    /** Writes the host store back out in the form that loadStore reads. */
    static void saveStore(ObjectStoreSessionImpl store, File file) throws Exception {
        ObjectMapper mapper = new ObjectMapper().disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
        ArrayNode objects = mapper.createArrayNode();
        for (DleObject object : store.allObjects()) {
            ObjectNode node = mapper.valueToTree(object);
            node.put("@class", object.getClass().getName());
            objects.add(node);
        }
        mapper.writerWithDefaultPrettyPrinter().writeValue(file, objects);
    }

    /** Usage: [--store FILE] [verb [arguments...]]; with no verb it loads the plug-ins and lists their beans. */
    public static void main(String[] args) throws Exception {
        File work = new File(System.getProperty("host.work.dir", "target/host-work"));
        work.mkdirs();
        System.setProperty("host.work.dir", work.getAbsolutePath());
        File storeFile = args.length > 1 && args[0].equals("--store") ? new File(args[1]) : null;
        List<String> words = Arrays.asList(args).subList(storeFile == null ? 0 : 2, args.length);
        PluginsManager manager = new PluginsManager();
        GenericApplicationContext context = manager.start();
        ObjectStoreSessionImpl store = context.getBean(ObjectStoreSessionImpl.class);
        if (storeFile != null && storeFile.exists()) {
            loadStore(store, storeFile);
        }
        try {
            if (words.isEmpty()) {
                for (String name : context.getBeanDefinitionNames()) {
                    boolean lazy = context.getBeanDefinition(name).isLazyInit();
                    System.out.println("bean " + name + ": " + context.getType(name).getName() + (lazy ? " (lazy)" : ""));
                }
            } else {
                Object result = manager.run(words.get(0), words.subList(1, words.size()));
                System.out.println(words.get(0) + ": " + result);
            }
        } finally {
            if (storeFile != null) {
                saveStore(store, storeFile);
            }
            context.close();
        }
    }
}
