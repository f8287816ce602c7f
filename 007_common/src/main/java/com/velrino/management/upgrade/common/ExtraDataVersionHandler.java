/*
 * Writes the server and upgrade-tool versions to an XML file with JAXB, and reads them back the
 * same way. When the tool version has no version value, export then reparses the written file as
 * DOM. It inserts an element holding the version resolved from the version name and rewrites the
 * file in place. Marshal, parse and transform failures are rethrown as CpmGeneralException with
 * the cause attached. Export needs setMigrateUtilsSvc called first.
 */
package com.velrino.management.upgrade.common;

import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.upgrade.itf.ExtraDataCustomHandler;
import com.velrino.management.upgrade.itf.MigrateUtilsSvc;
import com.velrino.management.upgrade.objects.ExtraDataInputObject;
import com.velrino.management.upgrade.objects.UpgradeVersion;
import com.velrino.management.upgrade.objects.UpgradeVersionInfo;

import java.io.File;
import java.io.IOException;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

public class ExtraDataVersionHandler implements ExtraDataCustomHandler{
	/**
	 * Filled at class initialization; the code uses its entries as marshaller, factory and
	 * transformer property names, XML tag names and error texts.
	 */
	private static final String[] messages= {
	/*0*/fromXorChars(toXorChars("")),
	/*1*/fromXorChars(toXorChars("")),
	/*2*/fromXorChars(toXorChars("")),
	/*3*/fromXorChars(toXorChars("")),
	/*4*/fromXorChars(toXorChars("")),
	/*5*/fromXorChars(toXorChars("")),
	/*6*/fromXorChars(toXorChars("")),
	/*7*/fromXorChars(toXorChars("")),
	/*8*/fromXorChars(toXorChars("")),
	/*9*/fromXorChars(toXorChars("")),
	/*10*/fromXorChars(toXorChars("")),
	/*11*/fromXorChars(toXorChars("")),
	/*12*/fromXorChars(toXorChars("")),
	/*13*/fromXorChars(toXorChars("")),
	/*14*/fromXorChars(toXorChars("")),
	/*15*/fromXorChars(toXorChars("")),
	/*16*/fromXorChars(toXorChars("")),
	/*17*/fromXorChars(toXorChars(""))
	};
	private MigrateUtilsSvc migrateUtilsSvc;

	@Override
	public <T extends ExtraDataInputObject> void exportHandler(String file, CPUUID dbServerId, T inputObject) {
		UpgradeVersion serverVersion = migrateUtilsSvc.getServerVersion();
		UpgradeVersion upgradeToolsVersion = migrateUtilsSvc.getUpgradeToolsVersion();
		UpgradeVersionInfo upgradeVersionInfo = new UpgradeVersionInfo(serverVersion, upgradeToolsVersion);
		File targetFile= new File(file);
		try {
			JAXBContext jaxbContext = JAXBContext.newInstance(UpgradeVersionInfo.class);
			Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
			jaxbMarshaller.setProperty(messages[15], true);
			jaxbMarshaller.marshal(upgradeVersionInfo,targetFile);
		} catch (JAXBException e) {
			e.printStackTrace();
			// A failed marshal throws here, so the version fix below never runs on a file that was
			// not written.
			throw new CpmGeneralException(messages[16],null,messages[17],e);
		}
		// The fix must follow marshal because it parses the file that marshal just wrote.
		if (upgradeToolsVersion.getVersion() == null) {
			fixMigrateToolsVersion(file, upgradeToolsVersion.getVersionName());
		}
	}

	/**
	 * Resolves the version before opening the file, so an unresolvable name throws without
	 * changing the file. Then inserts the new element into the first element with tag messages[7]
	 * and saves the whole document back to the same path.
	 */
	private void fixMigrateToolsVersion(String targetFile, String versionName)
			{
		String version= migrateUtilsSvc.getVersionFromVersionName(versionName);
		// StringUtils.isEmpty is true for both null and an empty result, so either case logs and
		// throws.
		if (StringUtils.isEmpty(version)){
			TdLog.error(messages[10], new Object[] { versionName });
			throw new CpmGeneralException(messages[3], null, new StringBuilder(messages[5]).append(versionName)
					.toString());
		}

		try {
			File targetDataFile = new File(targetFile);
			DocumentBuilderFactory targetDataFactory;
			targetDataFactory = DocumentBuilderFactory.newInstance();
			// Attributes are set on the factory before newDocumentBuilder, so they apply to the
			// builder created from it.
			targetDataFactory.setAttribute(messages[1],"");
			targetDataFactory.setAttribute(messages[6],"");
			DocumentBuilder builder = targetDataFactory.newDocumentBuilder();
			Document doc = builder.parse(targetDataFile);
			doc.getDocumentElement().normalize();
			// parent element that receives the resolved version entry
			Node node = doc.getElementsByTagName(messages[7]).item(0);
			if ( node.getNodeType() == Node.ELEMENT_NODE) {
			    Element parentElement = (Element) node;
				// create the migrate utils version element holding the resolved version
			    Element migrateVersionElement = doc.createElement(messages[11]);
			    migrateVersionElement.appendChild(doc.createTextNode(version));
			    Text comment=doc.createTextNode(messages[12]);
				// When no child has this tag, nextSibling is null and insertBefore appends both
				// nodes at the end of the parent.
				Node nextSibling=parentElement.getElementsByTagName(messages[9]).item(0);
				// Both nodes are inserted before the same sibling, element first and text node
				// second, so they end up in that order.
				parentElement.insertBefore(migrateVersionElement, nextSibling);
				parentElement.insertBefore(comment,nextSibling);
			}
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer= transformerFactory.newTransformer();
			DOMSource source = new DOMSource(doc);
			// overwrite the exported file
			StreamResult result = new StreamResult(targetFile);
			// Set before transform so that it affects the rewritten file.
			transformer.setOutputProperty(messages[8], messages[4]);
			transformer.transform(source, result);
		}
		catch (ParserConfigurationException|SAXException|IOException|TransformerException e) {
			e.printStackTrace();
			throw new CpmGeneralException(messages[2], null, messages[0], e);
		}
	}


	/**
	 * Builds a fresh JAXBContext on each call and casts the unmarshalled root to
	 * UpgradeVersionInfo; a JAXB failure becomes CpmGeneralException.
	 */
	@Override
	public UpgradeVersionInfo importHandler(String file, CPUUID dbServerId) {
		UpgradeVersionInfo res ;
		try {
			File targetFile= new File(file);
			JAXBContext jaxbContext = JAXBContext.newInstance(UpgradeVersionInfo.class);
			Unmarshaller jaxbUnMarshaller = jaxbContext.createUnmarshaller();
			res = (UpgradeVersionInfo) jaxbUnMarshaller.unmarshal(targetFile);
		} catch (JAXBException e) {
			e.printStackTrace();
			throw new CpmGeneralException(messages[13], null, messages[14], e);
		}

		return res;
	}

	public void setMigrateUtilsSvc(MigrateUtilsSvc migrateUtilsSvc) {
		this.migrateUtilsSvc = migrateUtilsSvc;
	}

	/**
	 * Only a one-character array has its char XORed with 93; other arrays are returned unchanged.
	 */
	private static char[] toXorChars(String str) {
		char[] cArr = str.toCharArray();
		if (cArr.length == 1) {
			cArr[0] = (char) (cArr[0] ^ 93);
		}
		return cArr;
	}

	/**
	 * XORs each char with a key chosen by index modulo 5: indexes 0 to 4 use 80, 67, 122, 85 and
	 * 93, so index 6 uses 67; the result is interned.
	 */
	private static String fromXorChars(char[] cArr) {
		for (int i = 0; i < cArr.length; i++) {
			cArr[i] = (char) (cArr[i] ^ (i % 5 != 0 ? i % 5 != 1 ? i % 5 != 2 ? i % 5 != 3 ? 93 : 85 : 122 : 67 : 80));
		}
		return String.valueOf(cArr).intern();
	}
}
