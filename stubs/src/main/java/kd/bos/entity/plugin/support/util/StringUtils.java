// Stand-in for the host platform's string helpers.
package kd.bos.entity.plugin.support.util;

public class StringUtils extends kd.bos.dataentity.utils.StringUtils {
}
