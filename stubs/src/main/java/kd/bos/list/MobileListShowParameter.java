// Stand-in for the host platform's parameters of a mobile list to show.
package kd.bos.list;

public class MobileListShowParameter extends ListShowParameter {
}
