// Stand-in for the vendor module's ways of passing a micro-service's parameters.
package kd.scm.common.helper.multisystemjoint.constant;

public enum MServiceParamType {
    /** The parameter map is passed as the service method's one argument. */
    GATHERMAP
}
