package com.velrino.management.upgrade.objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * An extra data item written and read by its own handler bean (customHandler: the class name of
 * an ExtraDataCustomHandler).
 */
@com.velrino.management.upgrade.anno.ExtraData(
        exportHandler = "com.velrino.management.upgrade.common.ExtraDataCustomHandlerImpl",
        importHandler = "com.velrino.management.upgrade.common.ExtraDataCustomHandlerImpl")
@XmlType(name = "extraDataCustom")
@XmlAccessorType(XmlAccessType.FIELD)
public class ExtraDataCustom extends ExtraData {

    private String customHandler;

    public String getCustomHandler() {
        return customHandler;
    }

    public void setCustomHandler(String customHandler) {
        this.customHandler = customHandler;
    }
}
