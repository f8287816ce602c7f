/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.objects.ips_static_objects;

import com.velrino.objects.base_classes.FwParserActivationPerTopic;

public class IpsStaticActivationPerTopic extends FwParserActivationPerTopic {
}
