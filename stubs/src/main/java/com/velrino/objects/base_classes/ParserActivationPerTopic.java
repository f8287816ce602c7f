/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.objects.base_classes;

public class ParserActivationPerTopic extends FwParserActivationPerTopic {

    private FwParserActivation parserActivation;

    public FwParserActivation getParserActivation() {
        return parserActivation;
    }

    public void setParserActivation(FwParserActivation parserActivation) {
        this.parserActivation = parserActivation;
    }
}
