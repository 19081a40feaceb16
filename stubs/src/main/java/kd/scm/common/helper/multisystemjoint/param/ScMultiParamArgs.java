// Stand-in for the vendor module's arguments of one joint call.
package kd.scm.common.helper.multisystemjoint.param;

public abstract class ScMultiParamArgs {
}
