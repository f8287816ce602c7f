/*
 * In the POST_DOMAIN phase for LOCALDOMAIN domains, this rule writes the current domain's robo
 * gateways rows to the file whose path RoboGatewaysTableDumper gives. It skips CLM servers and
 * domains whose file already exists. apply probes the dumper's query with a one-row limit; only if
 * a row comes back does it lift the limit and hand the same query to writeRoboGatewaysToFile.
 * Every normal return is UPGRADE, even when the write fails.
 */
package com.velrino.management.upgradeRules.PrePostRules;

import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.coresvc.CpprodUtilsSvc;
import com.velrino.management.dle.aspects.CPJpaExceptionTranslatorAspect;
import com.velrino.management.dlecommon.ngm_api.DomainType;
import com.velrino.management.dleserver.coresvc.internal.RoboGatewaysTableDumper;
import com.velrino.management.mgmt_blade.objects.DomainServer;
import com.velrino.management.upgrade.anno.RelevantDomainsForUpgradeRule;
import com.velrino.management.upgrade.anno.RunPost;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.itf.UpgradeRulePrePost;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.persistence.Query;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.orm.jpa.aspectj.JpaExceptionTranslatorAspect;

@RelevantDomainsForUpgradeRule(releventDomainsByType = { DomainType.LOCALDOMAIN })
@RunPost(phase = RunPost.RunPostPhase.POST_DOMAIN)
public class RoboGatewaysTableUpgradeRule implements UpgradeRulePrePost {

    // Gives the file path, the query and the writer; it must be set before apply runs.
    private RoboGatewaysTableDumper roboGatewaysTableDumper;
    private CpprodUtilsSvc cpprodUtilsSvc;

    // Log messages, stored scrambled
    private static final String[] STRINGS = {decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars(""))};


    @Override
    public UpgradeRuleAction apply(UpgradeEnvironment upgradeEnvironment) {
        CPUUID currDomain = upgradeEnvironment.getCurrDomain();

        if (DomainServer.ServerType.CLM.equals(upgradeEnvironment.getCurrServerType())) {
            // Nothing is dumped on a CLM server
            TdLog.info(STRINGS[1]);
            return UpgradeRuleAction.UPGRADE;
        }

        String pathToRoboFile = roboGatewaysTableDumper.getPathToRoboFile(currDomain);

        // A file already at the path ends the rule with UPGRADE before any query is built.
        if (new File(pathToRoboFile).exists()) {
            TdLog.info(STRINGS[4], new Object[]{STRINGS[3], currDomain});
            return UpgradeRuleAction.UPGRADE;
        }

        Query query = roboGatewaysTableDumper.createRoboGatewaysQuery(currDomain);

        // First try to fetch one row at least
        Query singleRowQuery;
        try {
            try {
                singleRowQuery = query.setMaxResults(1);
            } catch (Throwable e) {
                // Any Throwable goes to the CP translator aspect, and a RuntimeException then also
                // goes to Spring's translator. Both rethrow, so a query failure leaves apply as an
                // exception, not a return value.
                CPJpaExceptionTranslatorAspect.aspectOf().AfterThrowing(e);
                throw e;
            }
        } catch (RuntimeException e) {
            JpaExceptionTranslatorAspect.aspectOf()
                    .ajc$afterThrowing$org_springframework_orm_jpa_aspectj_JpaExceptionTranslatorAspect$1$18a1ac9(e);
            throw e;
        }
        List resultList;
        try {
            try {
                resultList = singleRowQuery.getResultList();
            } catch (Throwable e) {
                CPJpaExceptionTranslatorAspect.aspectOf().AfterThrowing(e);
                throw e;
            }
        } catch (RuntimeException e) {
            JpaExceptionTranslatorAspect.aspectOf()
                    .ajc$afterThrowing$org_springframework_orm_jpa_aspectj_JpaExceptionTranslatorAspect$1$18a1ac9(e);
            throw e;
        }
        // CollectionUtils.isEmpty also treats null as empty, so a null list takes the no-rows
        // branch.
        boolean isGatewaysFileRowExist = !CollectionUtils.isEmpty(resultList);
        if (isGatewaysFileRowExist) {
            // setMaxResult to a big number so it will return all rows
            try {
                try {
                    // JPA setMaxResults returns the same query instance, so singleRowQuery is
                    // query and still holds the one-row limit; 2147483646 is one below
                    // Integer.MAX_VALUE.
                    query.setMaxResults(2147483646);
                } catch (Throwable e) {
                    CPJpaExceptionTranslatorAspect.aspectOf().AfterThrowing(e);
                    throw e;
                }
            } catch (RuntimeException e) {
                JpaExceptionTranslatorAspect.aspectOf()
                        .ajc$afterThrowing$org_springframework_orm_jpa_aspectj_JpaExceptionTranslatorAspect$1$18a1ac9(e);
                throw e;
            }

            try {
                // The dumper gets the query itself, not the probe's results. Only IOException is
                // caught: it is logged with the path and the rule still returns UPGRADE, while
                // other exceptions propagate.
                roboGatewaysTableDumper.writeRoboGatewaysToFile(pathToRoboFile, query);
                TdLog.info(STRINGS[5], new Object[]{pathToRoboFile});
            } catch (IOException e) {
                TdLog.error(STRINGS[2], new Object[]{pathToRoboFile});
            }
        } else {
            // No rows for the domain: nothing is written and the domain is logged.
            TdLog.info(STRINGS[0], new Object[]{currDomain});
        }

        return UpgradeRuleAction.UPGRADE;
    }

    public void setRoboGatewaysTableDumper(RoboGatewaysTableDumper roboGatewaysTableDumper) {
        this.roboGatewaysTableDumper = roboGatewaysTableDumper;
    }

    public void setCpprodUtilsSvc(CpprodUtilsSvc cpprodUtilsSvc) {
        this.cpprodUtilsSvc = cpprodUtilsSvc;
    }

    // Only a value of exactly one char is changed, by XOR with 0x1f; any other length comes back
    // as its plain char array.
    private static char[] toChars(String value) {
        char[] chars = value.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x1f;
        }
        return chars;
    }

    // Reverses the five-byte XOR scrambling of a stored string
    private static String decode(char[] chars) {
        // Each char is XORed with the key for its position mod 5, so position 6 uses the case 1
        // key, 81. The array is changed in place and the result is interned.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 76;
                    break;
                case 1:
                    key = 81;
                    break;
                case 2:
                    key = 121;
                    break;
                case 3:
                    key = 70;
                    break;
                default:
                    key = 31;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
