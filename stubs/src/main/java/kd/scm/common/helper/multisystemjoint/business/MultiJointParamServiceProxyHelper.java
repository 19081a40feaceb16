// Stand-in for the vendor module's binding of an integration-flow joint call to the other ERP's facade method.
package kd.scm.common.helper.multisystemjoint.business;

import kd.scm.common.helper.multisystemjoint.ScDataChannelInfo;
import kd.scm.common.helper.multisystemjoint.param.ScMultiCosmicIscParamArgs;

public class MultiJointParamServiceProxyHelper {
    /** Binds "facade://...Facade:method" to the call, and fills the link and source numbers left unset from the channel. */
    public static void modifyIscJointParamArgs(ScMultiCosmicIscParamArgs args, ScDataChannelInfo channel, String facadeService) {
        int colon = facadeService.lastIndexOf(':');
        args.setFacade(facadeService.substring(0, colon));
        args.setMethod(facadeService.substring(colon + 1));
        if (args.getIscLinkNumber() == null && channel != null) {
            args.setIscLinkNumber(channel.getIscLinkNumber());
        }
        if (args.getIscSourceNumber() == null && channel != null) {
            args.setIscSourceNumber(channel.getIscDataSourceNumber());
        }
    }
}
