/*
 * Exercises the plugins manager as its users start it: the static main prints each manifest, each
 * loaded Spring file and each wired bean to standard output, start() returns a
 * GenericApplicationContext, and run(verb, args) dispatches one command verb against it. Tests
 * that start a context always close it in a finally block. The printed output is caught by
 * swapping System.out for an in-memory stream. Command results are judged by the text a JSON store
 * file keeps, or by the innermost cause of the thrown exception.
 */
package com.velrino.management.plugins_manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.springframework.context.support.GenericApplicationContext;

import com.velrino.management.upgrade.VersionIndependentInterface;

/** The start as its users run it: the manifests, their Spring files, the wired beans and the verbs. */
public class StartTest {

    @Test
    public void startLoadsEveryManifestAndSpringFileAndListsTheBeans() throws Exception {
        // Keep the real stream so the finally block can put it back even if main throws; otherwise
        // every later test would print into this buffer.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush makes each println reach the buffer, so toString below sees all of main's
        // output.
        System.setOut(new PrintStream(printed, true));
        try {
            PluginsManager.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        String text = printed.toString();
        // Each entry of MANIFESTS must show up in the output as "manifest: " followed by its name.
        for (String manifest : PluginsManager.MANIFESTS) {
            assertTrue(manifest, text.contains("manifest: " + manifest));
        }
        assertTrue(text.contains("loaded classpath:com/velrino/management/upgrade/ngmImport/upgrade-import-config.xml"));
        assertTrue(text.contains("bean importMain: com.velrino.management.upgrade.ngmImport.ImportMain"));
        assertTrue(!text.contains("not there yet"));
    }

    @Test
    public void everyEagerBeanIsCreatedAndWiredUnderTheHostContext() {
        PluginsManager manager = new PluginsManager();
        GenericApplicationContext context = manager.start();
        try {
            assertTrue(manager.getMissingFiles().isEmpty());
            // With no file missing, exactly 12 Spring files must load; adding or removing a file
            // from the manifests changes this number.
            assertEquals(12, manager.getLoadedFiles().size());
            for (String name : context.getBeanDefinitionNames()) {
                // Lazy beans are skipped because the factory creates them only on their first
                // getBean, so containsSingleton would be false for them even when they are wired
                // correctly.
                if (!context.getBeanDefinition(name).isLazyInit()) {
                    assertTrue(name, context.getBeanFactory().containsSingleton(name));
                }
            }
            // Lookup by type needs exactly one bean of this type in the context, or Spring throws.
            VersionIndependentInterface vipi = context.getBean(VersionIndependentInterface.class);
            assertTrue(vipi.getObjectsPackages().contains("com.velrino.management.upgrade.objects"));
            assertNotNull(context.getBean("domainMigrateSvc"));
        } finally {
            context.close();
        }
    }

    @Test
    public void importMainLogsInToAReadOnlyPublicSessionThatTheHostStoreKeeps() throws Exception {
        // The store starts as an empty JSON array, so main begins with no kept session and
        // whatever the file holds afterwards was written by this login.
        File store = File.createTempFile("store", ".json");
        store.deleteOnExit();
        Files.write(store.toPath(), "[]".getBytes("UTF-8"));
        // The options come before the verb: "--store" and its path, then the verb "import-login"
        // and a JSON argument with the domain id, application name and timeout in seconds.
        PluginsManager.main(new String[]{"--store", store.getPath(), "import-login",
                "{\"domainId\":\"00000000-0000-0000-0000-000000000101\",\"applicationName\":\"cli\",\"timeout\":60}"});
        String kept = new String(Files.readAllBytes(store.toPath()), "UTF-8");
        // The expected fragments have a space on both sides of the colon, so this check depends on
        // the store being written in an indented layout.
        assertTrue(kept, kept.contains("\"applicationName\" : \"cli\"") && kept.contains("\"state\" : \"OPEN\""));

        PluginsManager manager = new PluginsManager();
        GenericApplicationContext context = manager.start();
        try {
            manager.run("import-logout", Collections.<String>emptyList());
            try {
                // An unknown verb must raise IllegalArgumentException, and its message must name
                // "import-login".
                manager.run("no-such-verb", Collections.<String>emptyList());
                fail();
            } catch (IllegalArgumentException expected) {
                assertTrue(expected.getMessage().contains("import-login"));
            }
        } finally {
            context.close();
        }
    }

    @Test
    public void exportVerbsReachTheWebServiceAndStopAtTheBlankVersionsResource() throws Exception {
        PluginsManager manager = new PluginsManager();
        GenericApplicationContext context = manager.start();
        try {
            // Each row holds a verb followed by its arguments; subList(1, length) passes only the
            // arguments, and every verb is expected to throw.
            for (String[] verb : new String[][]{{"login", "-", "cli", "60"}, {"verify", "R82"}, {"export-domain", "{}"}}) {
                try {
                    manager.run(verb[0], Arrays.asList(verb).subList(1, verb.length));
                    fail(verb[0]);
                } catch (Exception e) {
                    // Follow getCause to the innermost exception, so the check holds however many
                    // layers wrap the XML parse error.
                    Throwable root = e;
                    while (root.getCause() != null) {
                        root = root.getCause();
                    }
                    assertTrue(verb[0] + ": " + root, root instanceof org.xml.sax.SAXParseException);
                }
            }
        } finally {
            context.close();
        }
    }
}
