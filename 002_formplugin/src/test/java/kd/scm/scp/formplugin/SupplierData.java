package kd.scm.scp.formplugin;

/** The supplier user and partner the order and delivery scripts share. */
final class SupplierData {
    /** The supplier user 1001 of partner 400 (supplier 300), in org 100. */
    static final String USER = "'user':{'id':1001,'org':100,'orgs':[100]},'params':{'eae607fb000143ac.isautoreceive':false},";
    /**
     * Supplier 301 belongs to partner 401, not to the user's partner 400, so it is not one of the
     * user's suppliers.
     */
    static final String PARTNER = "'bos_bizpartneruser':[{'id':9001,'user':{'id':1001},'bizpartner':{'id':400}}],"
            + "'bd_supplier':[{'id':300,'number':'S01','bizpartner':{'id':400}},{'id':301,'number':'S02','bizpartner':{'id':401}}],";

    private SupplierData() {
    }
}
