// Stand-in for the host platform's chart axis.
package kd.bos.form.chart;

public class Axis {
    private String[] categorys;

    public void setCategorys(String[] categorys) {
        this.categorys = categorys;
    }

    public String[] getCategorys() {
        return categorys;
    }
}
