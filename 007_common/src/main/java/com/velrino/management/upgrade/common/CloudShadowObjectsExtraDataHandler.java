/*
 * Exports and imports the cloud shadow object records kept for one MDS. exportHandler fills a
 * query template with the MDS id and runs it through the injected PsqlUtils. It turns each
 * three-value row into a CloudShadowObject and passes the list to writeExportObjects, which writes
 * one JSON object per line. importHandler reads such a file back through JsonUtils into a
 * CloudShadowObjectsExtraDataObject. setPsqlUtils must be called before exportHandler.
 */
package com.velrino.management.upgrade.common;

import com.velrino.infrastructure.jackson_context.JacksonContext;
import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.upgrade.itf.ExtraDataCustomHandler;
import com.velrino.management.upgrade.objects.CloudShadowObjectsExtraDataObject;
import com.velrino.management.upgrade.objects.ExtraDataInputObject;
import com.velrino.management.upgrade.objects.JsonUtils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public class CloudShadowObjectsExtraDataHandler
  implements ExtraDataCustomHandler
{
  private static final CPLogger logger = new CPLogger(CloudShadowObjectsExtraDataHandler.class);

  private PsqlUtils psqlUtils;
  /**
   * The static table is filled during class initialization, so it is ready when this instance
   * field is set; the MDS id is the single argument String.format gets for this template.
   */
  private String exportQuery = messages[0];

  public void setPsqlUtils(PsqlUtils psqlUtils)
  {
    this.psqlUtils = psqlUtils;
  }

  @Override
  public <T extends ExtraDataInputObject> void exportHandler(String outputFileName, CPUUID mdsId, T mdsObject)
  {
    // Stays empty if the query fails, and is still written out below.
    List<CloudShadowObjectsExtraDataObject.CloudShadowObject> cloudShadowObjects = new ArrayList();

    String[] columnLabels = {messages[13], messages[1], messages[3] };
    String queryFormat = String.format(this.exportQuery, new Object[] { mdsId.toString() });
    TdLog.info(logger, messages[8], queryFormat);
    try
    {
      List rawResults = this.psqlUtils.query(queryFormat, columnLabels);
      TdLog.info(logger, messages[6], Integer.valueOf(rawResults.size()));

      for (Object[] row : (List<Object[]>) rawResults) {
        TdLog.info(logger, messages[9], row[0], row[1], row[2]);
        // Rows without exactly three values are logged and skipped; each good row yields MDS id,
        // host and object id, with both ids parsed from strings.
        if (row.length != 3) {
          TdLog.info(logger, messages[4]);
        } else {
          CPUUID cloudMdsId = CPUUID.fromString((String)row[0]);
          String cloudHost = (String)row[1];
          CPUUID cloudObjectId = CPUUID.fromString((String)row[2]);
          cloudShadowObjects.add(new CloudShadowObjectsExtraDataObject.CloudShadowObject(cloudMdsId, cloudHost, cloudObjectId));
          TdLog.info(logger, messages[2], cloudMdsId, cloudHost, cloudObjectId);
        }
      }
    }
    catch (Exception e) {
      // A failure in the query or in parsing a row is logged and not rethrown, so the export goes
      // on with the rows collected up to that point.
      TdLog.info(logger, messages[12], e.getMessage(), e.getCause());
    }

    TdLog.info(logger, messages[5]);
    try {
      TdLog.info(logger, messages[7]);
      // Only a write failure ends the export with an error, wrapped in CpmGeneralException.
      writeExportObjects(outputFileName, cloudShadowObjects); } catch (IOException e) {
      throw new CpmGeneralException(messages[11], 
        null, 
        messages[10], 
        e);
    }
  }

  @Override
  public CloudShadowObjectsExtraDataObject importHandler(String inputFileName, CPUUID mdsId)
  {
    TdLog.info(logger, messages[14], mdsId);

    File file = new File(inputFileName);
    CloudShadowObjectsExtraDataObject extraDataObj = new CloudShadowObjectsExtraDataObject();

    // A missing input file is not an error: the object is returned without its list set.
    if (!file.exists()) {
      TdLog.warn(logger, messages[15], file);
      return extraDataObj; 
    }
    extraDataObj.setCloudShadowObjects(JsonUtils.deserializeJsonFile(file, CloudShadowObjectsExtraDataObject.CloudShadowObject.class));

    return extraDataObj;
  }

  private void writeExportObjects(String outputFileName, List<CloudShadowObjectsExtraDataObject.CloudShadowObject> cloudShadowObjects)
    throws IOException
  {
    TdLog.info(logger, messages[18], outputFileName);
    PrintWriter writer = null;
    int objectsCount = 0;
    try {
      for (CloudShadowObjectsExtraDataObject.CloudShadowObject cloudShadowObject : cloudShadowObjects) {
        objectsCount++;
        // The file is opened lazily on the first object, so an empty list never opens or creates
        // it.
        if (writer == null) {
          writer = new PrintWriter(outputFileName);
        }
        try {
          // An object that fails to serialize is logged with its id and skipped, though
          // objectsCount already includes it.
          writer.println(JacksonContext.getObjectMapper().writeValueAsString(cloudShadowObject));
        } catch (IOException e) {
          TdLog.error(logger, messages[16], cloudShadowObject.getObjId(), e);
        }

      }

      // Zero here means the list was empty and writer is still null, so returning avoids flushing
      // a null writer.
      if (objectsCount == 0) {
        TdLog.info(logger, messages[19], outputFileName);
        return;
      }
      TdLog.info(logger, messages[17], Integer.valueOf(objectsCount), outputFileName);
      writer.flush();
      // PrintWriter does not throw on write errors, so checkError is how a lost line is found; it
      // becomes an IOException naming the file.
      if (writer.checkError()) {
        throw new IOException(outputFileName);
      }
    }
    finally {
      if (writer != null)
        writer.close();
    }
  }
  /**
   * Entries are picked by index above, so the indexes must stay in step with their uses.
   */
  private static final String[] messages = { 
    xorDecode(toXorChars("")), 
    xorDecode(toXorChars("")), 
    xorDecode(toXorChars("")), 
    xorDecode(toXorChars("")), 
    xorDecode(toXorChars("")), 
    xorDecode(toXorChars("")), 
    xorDecode(toXorChars("")), 
    xorDecode(toXorChars("")), 
    xorDecode(toXorChars("")), 
    xorDecode(toXorChars("")), 
    xorDecode(toXorChars("")), 
    xorDecode(toXorChars("")), 
    xorDecode(toXorChars("")), 
    xorDecode(toXorChars("")), 
    xorDecode(toXorChars("")), 
    xorDecode(toXorChars("")), 
    xorDecode(toXorChars("")), 
    xorDecode(toXorChars("")), 
    xorDecode(toXorChars("")), 
    xorDecode(toXorChars("")) };

  // Decoding helpers for the obfuscated string constants.
  private static char[] toXorChars(String xorString) {
    char[] arr = xorString.toCharArray();
    if (arr.length == 1)
      arr[0] = (char)(arr[0] ^ 0x6c);
    return arr;
  }

  /**
   * Each char is XORed with a key chosen by its position modulo 5, so positions 0 to 6 use 107,
   * 19, 29, 116, 108, 107, 19; a one-char input is first XORed with 0x6c in toXorChars.
   */
  private static String xorDecode(char[] arr) {
    for (int i = 0; i < arr.length; i++) {
      int pwd = 0;
      switch (i % 5) {
      case 0:
        pwd = 107; break;
      case 1:
        pwd = 19; break;
      case 2:
        pwd = 29; break;
      case 3:
        pwd = 116; break;
      default:
        pwd = 108;
      }
      arr[i] = (char)(arr[i] ^ pwd);
    }
    return new String(arr).intern();
  }
}
