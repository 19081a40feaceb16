// Stand-in for the vendor module's data provider of the bill lists: the host's list rows as they are.
package kd.scm.common.provider;

import kd.bos.mvc.list.ListDataProvider;

public class MateriaListDataProvider extends ListDataProvider {
}
