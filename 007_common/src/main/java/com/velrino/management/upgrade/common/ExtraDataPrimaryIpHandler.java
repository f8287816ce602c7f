/*
 * Exports and imports the primary management IP as one JSON line per record in a file.
 * exportHandler wraps its body in an AspectJ closure and hands it to TransactionRetryAspect, and
 * the body runs between Spring's transaction aspect callbacks. The body writes an empty record
 * when the domain is null. For the SMC user domain on a non-multi-domain setup, it writes one
 * record per object returned by a named query. Import reads the file back and returns only the
 * first record, or an empty record when there is nothing to read. ajc$preClinit must set up the
 * join-point static part before any export call.
 */
package com.velrino.management.upgrade.common;

import com.velrino.infrastructure.jackson_context.JacksonContext;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.dle.aspects.TransactionRetryAspect;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.objects_constants.ObjectsConstants;
import com.velrino.management.upgrade.VersionIndependentInterface;
import com.velrino.management.upgrade.itf.ExtraDataCustomHandler;
import com.velrino.management.upgrade.objects.ExtraDataInputObject;
import com.velrino.management.upgrade.objects.JsonUtils;
import com.velrino.management.upgrade.objects.UpgradePrimaryIpData;
import com.velrino.objects.classes.CpmiObjectCkpInt;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.aspectj.AnnotationTransactionAspect;

public class ExtraDataPrimaryIpHandler implements ExtraDataCustomHandler
{
    
    /**
     * Used for the multi-domain check on both paths, and for the query, object parsing and cursor
     * closing on export.
     */
    private VersionIndependentInterface versionIndependentInterface;
    
    /**
     * Set only by ajc$preClinit during class initialization, and shared by every export call for
     * its join point and transaction callbacks.
     */
    private static JoinPoint.StaticPart exportHandlerStaticPart;

    @Transactional
    @Override
    public <T extends ExtraDataInputObject > void exportHandler(String exportFolderPath, CPUUID domainCpuuid, T inputObj)
    {
        // * the body runs inside the transaction retry advice
        Object[] joinPointArgs = new Object[3];
        // The three arguments are exposed to the join point in the method's parameter order.
        joinPointArgs[0] = exportFolderPath;
        joinPointArgs[1] = domainCpuuid;
        joinPointArgs[2] = inputObj;
        JoinPoint joinPoint = Factory.makeJP(exportHandlerStaticPart, this, this, joinPointArgs);
        TransactionRetryAspect retryAspect = TransactionRetryAspect.aspectOf();
        // The order of this array must match the indexes cast in
        // ExtraDataPrimaryIpHandler$AjcClosure1.run, which are this, the path, the domain, the
        // input and the join point.
        Object[] closureState = new Object[5];
        closureState[0] = this;
        closureState[1] = exportFolderPath;
        closureState[2] = domainCpuuid;
        closureState[3] = inputObj;
        closureState[4] = joinPoint;
        retryAspect.aroundOperation(new ExtraDataPrimaryIpHandler$AjcClosure1(closureState)
                .linkClosureAndJoinPoint(69648));
    }

    /**
     * Opens the target in append mode, so each call adds one JSON line after any lines already
     * there.
     */
    private void exportDataToFile(String targetFilePath, UpgradePrimaryIpData ipData)
    {
        TdLog.info(stringTable[11], ipData.getPrimaryIp(), targetFilePath);
        
        PrintWriter pw = null;
        try
        {
            try
            {
                pw = new PrintWriter(new BufferedWriter(new FileWriter(targetFilePath,
                        true)));
                
                String serializedObject = JacksonContext.getObjectMapper().writeValueAsString(ipData);
                pw.println(serializedObject);
                pw.flush();
            }
            catch(IOException e)
            {
                e.printStackTrace();
                
                // The IOException is rethrown wrapped in a CpmGeneralException. The outer catch
                // below then closes the writer and rethrows it again.
                throw new CpmGeneralException(stringTable[9], null, stringTable[12], e); // throw
            }
        }
        catch(Throwable thr)
        {
            if(pw != null)
            {
                pw.close();
            }
            TdLog.info(stringTable[13], targetFilePath);
            throw thr;
        }
        // On the success path the writer is closed here instead of in a finally block, and the
        // completion message is logged after that.
        if(pw != null)
        {
            pw.close();
        }
        TdLog.info(stringTable[10], targetFilePath);
    }

    @Override
    public UpgradePrimaryIpData importHandler(String importFolderPath, CPUUID domainCpuuid)
    {
        // Multi-domain setups always get an empty record without reading the file.
        if(versionIndependentInterface.isMultiDomain())
        {
            return new UpgradePrimaryIpData(); // ->
        }
        
        TdLog.info(stringTable[0]);
        UpgradePrimaryIpData dataToImport = new UpgradePrimaryIpData();
        
        File moveFrom = new File(importFolderPath);
        
        if(!moveFrom.exists())
        {
        	TdLog.warn(stringTable[1], moveFrom);
            return new UpgradePrimaryIpData(); // ->
        }
        
        // Lines after the first record in the list are ignored, since only element 0 is returned.
        List< UpgradePrimaryIpData > listToImport = JsonUtils.deserializeJsonFile(moveFrom, UpgradePrimaryIpData.class);
        
        if(listToImport == null  ||  listToImport.isEmpty())
        {
            return new UpgradePrimaryIpData();
        }
        
        dataToImport = listToImport.get(0);
        return dataToImport;
    }

    public void setVersionIndependentInterface(VersionIndependentInterface versionIndependentInterface)
    {
        this.versionIndependentInterface = versionIndependentInterface;
    }

    // * body of exportHandler, wrapped by the transaction advice
    static final void exportHandler_aroundBody0(ExtraDataPrimaryIpHandler handler, String exportFolderPath,
            CPUUID domainCpuuid, ExtraDataInputObject inputObj, JoinPoint joinPoint)
    {
        try
        {
            try
            {
                AnnotationTransactionAspect.aspectOf()
                        .ajc$before$org_springframework_transaction_aspectj_AbstractTransactionAspect$1$2a73e96c(handler,
                        exportHandlerStaticPart);
                if(domainCpuuid == null)
                {
                    UpgradePrimaryIpData primaryIpData = new UpgradePrimaryIpData();
                    handler.exportDataToFile(exportFolderPath, primaryIpData);
                }
                else if(!handler.versionIndependentInterface.isMultiDomain()
                        && domainCpuuid.equals(ObjectsConstants.Domains.SMC_USER_DOMAIN))
                {
                	TdLog.info(stringTable[14]);
                    Iterable< String > cursor = null;
                    try
                    {
                        Map< String, Object > vars = new HashMap< String, Object >();
                        
                        // The empty variable map means the named query takes no parameters here.
                        cursor = handler.versionIndependentInterface.buildNamedQueryByDomainAndReturnCursor(String.class,
                                stringTable[16],
                                vars,
                                true);
                        if(cursor != null)
                        {
                            // Each result string is turned into an object whose ipaddr becomes one
                            // appended record, so N results give N lines in the file.
                            for(String nextString : cursor)
                            {
                                CpmiObjectCkpInt objCkpInt = (CpmiObjectCkpInt)handler.versionIndependentInterface.fromSetString(nextString);
                                String primaryMgmtIpAddr = objCkpInt.getIpaddr();
                                TdLog.info(stringTable[15],
                                        objCkpInt.getObjId(),
                                        objCkpInt.isManagement(),
                                        objCkpInt.isPrimaryManagement(),
                                        primaryMgmtIpAddr);
                                
                                UpgradePrimaryIpData primaryIpData = new UpgradePrimaryIpData();
                                primaryIpData.setPrimaryIp(primaryMgmtIpAddr);
                                handler.exportDataToFile(exportFolderPath, primaryIpData);
                            }
                        }
                    }
                    finally
                    {
                        // The cursor is closed even when parsing or writing throws partway through
                        // the loop.
                        if(cursor != null)
                        {
                            handler.versionIndependentInterface.closeCursor(cursor);
                        }
                    }
                }
            }
            catch(Throwable thr)
            {
                AnnotationTransactionAspect.aspectOf()
                        .ajc$afterThrowing$org_springframework_transaction_aspectj_AbstractTransactionAspect$2$2a73e96c(handler,
                        thr);
                throw thr;
            }
            AnnotationTransactionAspect.aspectOf()
                    .ajc$afterReturning$org_springframework_transaction_aspectj_AbstractTransactionAspect$3$2a73e96c(handler);
        }
        finally
        {
            AnnotationTransactionAspect.aspectOf()
                    .ajc$after$org_springframework_transaction_aspectj_AbstractTransactionAspect$4$2a73e96c(handler);
        }
    }

    /**
     * Runs from the static block, which comes after stringTable in the source. Java runs static
     * initializers in textual order, so the string entries exist before this method reads them.
     */
    private static void ajc$preClinit()
    {
        Factory factory = new Factory(stringTable[2], ExtraDataPrimaryIpHandler.class);
        exportHandlerStaticPart = factory.makeSJP(stringTable[6],
                factory.makeMethodSig("", stringTable[8], stringTable[4], stringTable[5], stringTable[3], "", stringTable[7]),
                28);
    }

    private static final String stringTable[] =
        { decodeString(prepareChars(""))
        , decodeString(prepareChars(""))
        , decodeString(prepareChars(""))
        , decodeString(prepareChars(""))
        , decodeString(prepareChars(""))
        , decodeString(prepareChars(""))
        , decodeString(prepareChars(""))
        , decodeString(prepareChars(""))
        , decodeString(prepareChars(""))
        , decodeString(prepareChars(""))
        , decodeString(prepareChars(""))
        , decodeString(prepareChars(""))
        , decodeString(prepareChars(""))
        , decodeString(prepareChars(""))
        , decodeString(prepareChars(""))
        , decodeString(prepareChars(""))
        , decodeString(prepareChars(""))
        };


static {
 ajc$preClinit();
}

/**
 * A one-character input has that character XORed with 2 before decodeString runs. Other lengths
 * are passed through unchanged.
 */
private static char[] prepareChars(String s)
    {
    char[] chars = s.toCharArray();
    if(chars.length == 1)
        {
        chars[0] = (char)(((int)chars[0]) ^ 2);
        }
    return chars;
    }

// * decodes an entry of the string table with a repeating five-value key
private static String decodeString(char[] s)
{
 // The key is chosen by position modulo 5. For example, position 8 gives 8 % 5 = 3 and so key 73.
 int len = s.length;
 for(int i = 0; i < len; i++)
 {
  int key;
  switch(i % 5)
  {
   case 0:
    key = 8;
    break;
   case 1:
    key = 58;
    break;
   case 2:
    key = 68;
    break;
   case 3:
    key = 73;
    break;
   default:
    key = 2;
    break;
  }
  s[i] = (char) (s[i] ^ key);
 }
 return (new String(s)).intern();
}
}
