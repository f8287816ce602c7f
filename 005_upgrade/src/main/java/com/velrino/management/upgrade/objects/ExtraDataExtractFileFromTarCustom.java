package com.velrino.management.upgrade.objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * A custom extra data item that is imported straight from the export archive: its file is taken
 * out of the tar before the custom handler reads it.
 */
@com.velrino.management.upgrade.anno.ExtraData(
        exportHandler = "com.velrino.management.upgrade.common.ExtraDataExtractFileFromTarCustomHandlerImpl",
        importHandler = "com.velrino.management.upgrade.common.ExtraDataExtractFileFromTarCustomHandlerImpl")
@XmlType(name = "extraDataExtractFileFromTarCustom")
@XmlAccessorType(XmlAccessType.FIELD)
public class ExtraDataExtractFileFromTarCustom extends ExtraDataCustom {
}
