package com.velrino.management.upgrade.export.internal;

import com.velrino.infrastructure.logging.TdLog;
import com.velrino.management.coresvc.ngm_api.db_sync.DbSyncStatus;
import com.velrino.management.dle.annotations.DleType;
import com.velrino.management.dlecommon.ngm_api.AggregatorBase;
import com.velrino.management.dlecommon.ngm_api.Cpowned;
import com.velrino.management.dlecommon.ngm_api.OverviewObject;
import com.velrino.management.object_store.entities.NonOsObject;
import com.velrino.management.upgrade.VersionIndependentInterface;
import com.velrino.management.upgrade.anno.UpgradeExclude;
import com.velrino.objects.DleObjectDeref;
import com.velrino.objects.GroupMetaData;
import com.velrino.objects.rulebase.RulebaseEntity;
import com.velrino.objects.rulebase.RulebaseEntityLocalInstance;
import com.google.common.collect.Sets;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.core.type.filter.TypeFilter;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class ExclusionClasses {
    private Set<String> deltaExcludedClasses = new HashSet<>();
    private Set<String> fullExcludedClasses = new HashSet<>();
    private Set<String> configExcludedClasses;
    private HashMap<String, Class<?>> exclusionClasses = new HashMap<>();
    private HashMap<String, ExclusionStrategy> exclusionStrategies = new HashMap<>();
    private Set<String> configExcludedPackages;
    private Set<String> fullExcludedPackages = new HashSet<>();
    private Set<String> deltaExcludedPackages = new HashSet<>();
    private VersionIndependentInterface versionIndependentInterface;
    private String configFileName;
    private static final String[] STRINGS = {
            decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars(""))
    };

    public List<String> getExcludedClassesForDeltaExport() {
        return new ArrayList<>(deltaExcludedClasses);
    }

    public boolean isRelevantForFullExport(String className) {
        if(fullExcludedClasses.contains(className)) {
            TdLog.info(STRINGS[6], className);
            return false;
        }

        Class<?> cls;
        try {
            cls = Class.forName(className);
        }
        catch (Exception e) {
            TdLog.error(STRINGS[5], className, e.getMessage());
            return false;
        }

        for(String excludedClassName: exclusionClasses.keySet()) {
            if(exclusionClasses.get(excludedClassName).isAssignableFrom(cls)) {
                TdLog.info(STRINGS[4], className, excludedClassName);
                return false;
            }
        }

        if(fullExcludedPackages.contains(cls.getPackage().getName())) {
            TdLog.info(STRINGS[3], className, cls.getPackage().getName());
            return false;
        }

        return true;
    }

    public boolean isRelevantForDeltaExport(String className)
    {
        if(deltaExcludedClasses.contains(className))
        {
            TdLog.info(STRINGS[8], className);
            return false;
        }
        Class<?> cls;
        try {
            cls = Class.forName(className);
        } catch (Exception ex) {
            TdLog.error(STRINGS[9], className, ex.getMessage());
            return false;
        }

        DleType dleTypeAnno = cls.getAnnotation(DleType.class);
        if (dleTypeAnno != null && !dleTypeAnno.tableType().equals(DleType.TableType.NON_OS)) 
        {
            if(deltaExcludedPackages.contains(cls.getPackage().getName()))
            {
                TdLog.info(STRINGS[7], className, cls.getPackage().getName());
                return false;
            }
            else
                return true;
        }
        else {
            TdLog.info(STRINGS[10], className, cls.getPackage().getName());
            return false;
        }

    } 

    public void init()
    {
        TdLog.info(STRINGS[2]);
        loadExclusionClasses();
        initExcludedFromDeltaExport();
        initExcludedFromFullExport();
    }

    private void initExcludedFromDeltaExport()
    {
        if (configExcludedClasses != null && !configExcludedClasses.isEmpty()) {
            deltaExcludedClasses.addAll(configExcludedClasses);
        }

        if (configExcludedPackages != null && !configExcludedPackages.isEmpty()) {
            deltaExcludedPackages.addAll(configExcludedPackages);
        }

        deltaExcludedPackages.add(STRINGS[1]);
        deltaExcludedPackages.add(STRINGS[0]);
    }

    private void initExcludedFromFullExport()
    {
        if (configExcludedClasses != null && !configExcludedClasses.isEmpty()) {
            fullExcludedClasses.addAll(configExcludedClasses);
        }

        if (configExcludedPackages != null && !configExcludedPackages.isEmpty()) {
            fullExcludedPackages.addAll(configExcludedPackages);
        }

    }



    private void loadExclusionClasses()
    {
        loadFromStringConfig();
    }

    private void loadFromStringConfig() {
        final Set<Class<?>> classesToExclude = Sets.newHashSet(
                RulebaseEntity.class,
                RulebaseEntityLocalInstance.class,
                NonOsObject.class,
                Cpowned.class,
                OverviewObject.class,
                DleObjectDeref.class,
                GroupMetaData.class,
                AggregatorBase.class,
                DbSyncStatus.class
        );
        try {
            for (Class<?> cls : classesToExclude) {
                this.exclusionClasses.put(cls.getCanonicalName(), cls);
            }
        } catch (Exception ex) {
            TdLog.error(STRINGS[22], ex);
            throw new RuntimeException(STRINGS[21] + ex.getMessage());
        }
    }

    private void loadByAnnotation()
    {
        Set<String> objectsPackages = versionIndependentInterface.getObjectsPackages();
        Set<Class<?>> exclusions = versionIndependentInterface.scanPackages(objectsPackages, new TypeFilter[]{new AnnotationTypeFilter(UpgradeExclude.class)});
        for(Class<?> exclusion: exclusions){
            this.exclusionClasses.put(exclusion.getCanonicalName(), exclusion);
        }
    }

    private void loadFromFile() throws IOException, ParserConfigurationException, SAXException
    {
        FileInputStream fileStream = new FileInputStream(configFileName);
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        dbFactory.setAttribute(STRINGS[17], "");
        dbFactory.setAttribute(STRINGS[18], "");

        DocumentBuilder dBuilder;

        dBuilder = dbFactory.newDocumentBuilder();
        Document doc;
        doc = dBuilder.parse(fileStream);
        fileStream.close();

        doc.normalize();

        // Loading exclusion class name=class pairs
        Node root = doc.getElementById(STRINGS[15]);
        if (root == null) {
            throw new NoSuchElementException(STRINGS[13] + configFileName + STRINGS[11]);
        }
        Node node;
        for (int i = 0; i < root.getChildNodes().getLength(); i++) {
            node = root.getChildNodes().item(i);
            try {
                this.exclusionClasses.put(node.getNodeName(), Class.forName(node.getNodeName()));
            } catch (IllegalArgumentException | ClassNotFoundException ex) {
                throw new RuntimeException(STRINGS[12] + ex.getMessage());
            }
        }

        // Loading exclusion class name=specific exclusion strategy pairs
        Node strategiesRoot = doc.getElementById(STRINGS[19]);
        if (strategiesRoot == null) {
            throw new NoSuchElementException(STRINGS[14] + configFileName + STRINGS[16]);
        }
        for (int i = 0; i < strategiesRoot.getChildNodes().getLength(); i++) {
            node = strategiesRoot.getChildNodes().item(i);
            try {
                String className = node.getNodeName();
                ExclusionStrategy instance = (ExclusionStrategy) Class.forName("").newInstance();
                this.exclusionStrategies.put(className, instance);
            } catch (IllegalArgumentException | ClassNotFoundException | InstantiationException | IllegalAccessException ex) {
                throw new RuntimeException(STRINGS[20] + ex.getMessage());
            }
        }
    }

    public <T> boolean isExcluded(T objectToCheck)
    {
        ExclusionStrategy strategy = exclusionStrategies.get(objectToCheck.getClass().getCanonicalName());
        return strategy != null && strategy.isExcluded(objectToCheck);
    }

    public void setVersionIndependentInterface(VersionIndependentInterface versionIndependentInterface) {
        this.versionIndependentInterface = versionIndependentInterface;
    }

    public void setConfigExcludedClassesFromExport(Set<String> configExcludedClassesFromExport) {
        this.configExcludedClasses = configExcludedClassesFromExport;
    }

    public void setExcludedPackages(Set<String> excludedPackages) {
        this.configExcludedPackages = excludedPackages;
    }

    public void setConfigFileName(String configFileName)
    {
        this.configFileName = configFileName;
    }

    private static char[] decodeChars(String str) {
        char[] c = str.toCharArray();
        if (c.length == 1)
            c[0] ^= '\u0015';
        return c;
    }

    private static String decodeString(char[] cArray) {
        int len = cArray.length;
        char enc;
        for (int i = 0; len > i; i++) {
            switch (i % 5) {
                case 0:
                    enc = 'V';
                    break;
                case 1:
                    enc = '\u0005';
                    break;
                case 2:
                    enc = '\u000b';
                    break;
                case 3:
                    enc = 'C';
                    break;
                default:
                    enc = '\u0015';
                    break;
            }
            cArray[i] = (char) (cArray[i] ^ enc);
        }
        return new String(cArray).intern();
    }
}
