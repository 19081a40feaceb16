// Stand-in for the vendor module's row calculator: quantity, price, tax rate (%), discount, amount, tax and their sums.
package kd.scm.common.util.caldynamic;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.common.util.CommonUtil;

public class RowCalculator implements ICalDynamic {
    private static final BigDecimal HUNDRED = new BigDecimal(100);

    private static BigDecimal money(BigDecimal v) {
        return v.setScale(2, RoundingMode.HALF_UP);
    }

    private static BigDecimal price(BigDecimal v) {
        return v.setScale(6, RoundingMode.HALF_UP);
    }

    private static BigDecimal rate(DynamicObject row, String s) {
        return row.getBigDecimal("taxrate" + s);
    }

    /** Unmatched amounts of each row: unmatched (else the row's) quantity at the row's prices. */
    @Override
    public void calEntryUnmatchAmt(DynamicObject bill, String entryKey) {
        unmatched(bill, entryKey, "unmatchtaxamount", "taxprice");
    }

    @Override
    public void calEntryUnmatchAmount(DynamicObject bill, String entryKey) {
        unmatched(bill, entryKey, "unmatchamount", "price");
    }

    private static void unmatched(DynamicObject bill, String entryKey, String field, String priceField) {
        String s = suffix(entryKey);
        for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
            BigDecimal qty = row.get("unmatchqty" + s) == null ? row.getBigDecimal("qty" + s) : row.getBigDecimal("unmatchqty" + s);
            row.set(field + s, money(qty.multiply(row.getBigDecimal(priceField + s))));
        }
    }

    /** From the checked tax-inclusive amount: taxamount, tax (taxamount * r / (100 + r)) and amount. */
    @Override
    public void calByEntryActCheckTaxAmountChange(DynamicObject bill, String entryKey, String s) {
        for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
            calByEntryActCheckTaxAmountRow(row, s);
        }
    }

    /** From the checked amount: amount, tax (amount * r / 100), taxamount. */
    @Override
    public void calByEntryActCheckAmountChange(DynamicObject bill, String entryKey, String s) {
        for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
            BigDecimal amount = row.getBigDecimal("actcheckamount");
            BigDecimal tax = money(amount.multiply(rate(row, s)).divide(HUNDRED, 10, RoundingMode.HALF_UP));
            row.set("amount" + s, money(amount));
            row.set("tax" + s, tax);
            row.set("taxamount" + s, money(amount.add(tax)));
            row.set("actchecktaxamount", money(amount.add(tax)));
        }
    }

    /** From the quantity at the checked (else the row's) prices, less the discount; a missing price follows the other one. */
    @Override
    public void calByEntryActQtyChange(DynamicObject bill, String entryKey, String s) {
        for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
            quantityChanged(row, s);
        }
    }

    private static void quantityChanged(DynamicObject row, String s) {
        BigDecimal qty = row.getBigDecimal("qty" + s);
        BigDecimal priceValue = row.get("actcheckprice") != null ? row.getBigDecimal("actcheckprice") : row.getBigDecimal("price" + s);
        BigDecimal taxPrice = row.get("actchecktaxprice") != null ? row.getBigDecimal("actchecktaxprice") : row.getBigDecimal("taxprice" + s);
        // a row with one of the two prices only gets the other through the tax rate
        BigDecimal factor = BigDecimal.ONE.add(rate(row, s).divide(HUNDRED, 10, RoundingMode.HALF_UP));
        if (taxPrice.signum() == 0) {
            taxPrice = priceValue.multiply(factor);
        } else if (priceValue.signum() == 0) {
            priceValue = taxPrice.divide(factor, 10, RoundingMode.HALF_UP);
        }
        BigDecimal discount = BigDecimal.ONE.subtract(row.getBigDecimal("dctrate" + s).divide(HUNDRED, 10, RoundingMode.HALF_UP));
        BigDecimal amount = money(qty.multiply(priceValue).multiply(discount));
        BigDecimal taxAmount = money(qty.multiply(taxPrice).multiply(discount));
        row.set("amount" + s, amount);
        row.set("taxamount" + s, taxAmount);
        row.set("tax" + s, taxAmount.subtract(amount));
        row.set("actcheckamount", amount);
        row.set("actchecktaxamount", taxAmount);
    }

    @Override
    public void proChanged(DynamicObject bill, String entryKey, String fieldKey, int rowIndex) {
        proChanged(bill, entryKey, fieldKey, "", rowIndex);
    }

    /**
     * Replays a change of one field of a row: prices follow each other through the tax rate, amounts follow
     * quantity and prices (or prices follow a changed amount), the basic quantity follows the quantity.
     */
    @Override
    public void proChanged(DynamicObject bill, String entryKey, String fieldKey, String s, int rowIndex) {
        // Some callers pass their entity key where the field suffix goes: the fields then have none.
        s = s.matches("\\d*") ? s : "";
        if (rowIndex < 0) {
            return; // a head field: no row to replay
        }
        DynamicObject row = bill.getDynamicObjectCollection(entryKey).get(rowIndex);
        String field = fieldKey.endsWith(s) ? fieldKey.substring(0, fieldKey.length() - s.length()) : fieldKey;
        BigDecimal factor = BigDecimal.ONE.add(rate(row, s).divide(HUNDRED, 10, RoundingMode.HALF_UP));
        switch (field) {
            case "actchecktaxamount":
                calByEntryActCheckTaxAmountRow(row, s);
                return;
            case "actcheckamount":
                row.set("amount" + s, money(row.getBigDecimal("actcheckamount")));
                row.set("tax" + s, money(row.getBigDecimal("actcheckamount").multiply(factor.subtract(BigDecimal.ONE))));
                row.set("taxamount" + s, money(row.getBigDecimal("actcheckamount").multiply(factor)));
                row.set("actchecktaxamount", row.get("taxamount" + s));
                return;
            case "actcheckprice":
                row.set("actchecktaxprice", price(row.getBigDecimal("actcheckprice").multiply(factor)));
                break;
            case "actchecktaxprice":
                row.set("actcheckprice", price(row.getBigDecimal("actchecktaxprice").divide(factor, 10, RoundingMode.HALF_UP)));
                break;
            case "price":
            case "taxrate":
                row.set("taxprice" + s, price(row.getBigDecimal("price" + s).multiply(factor)));
                break;
            case "taxprice":
                row.set("price" + s, price(row.getBigDecimal("taxprice" + s).divide(factor, 10, RoundingMode.HALF_UP)));
                break;
            case "amount": {
                BigDecimal qty = row.getBigDecimal("qty" + s);
                if (qty.signum() != 0) {
                    row.set("price" + s, price(row.getBigDecimal("amount" + s).divide(qty, 10, RoundingMode.HALF_UP)));
                    row.set("taxprice" + s, price(row.getBigDecimal("price" + s).multiply(factor)));
                }
                break;
            }
            case "taxamount": {
                BigDecimal qty = row.getBigDecimal("qty" + s);
                if (qty.signum() != 0) {
                    row.set("taxprice" + s, price(row.getBigDecimal("taxamount" + s).divide(qty, 10, RoundingMode.HALF_UP)));
                    row.set("price" + s, price(row.getBigDecimal("taxprice" + s).divide(factor, 10, RoundingMode.HALF_UP)));
                }
                break;
            }
            case "qty":
                basicQty(row, s);
                break;
            default:
                break;
        }
        quantityChanged(row, s);
    }

    private static void calByEntryActCheckTaxAmountRow(DynamicObject row, String s) {
        BigDecimal taxAmount = row.getBigDecimal("actchecktaxamount");
        BigDecimal r = rate(row, s);
        BigDecimal tax = money(taxAmount.multiply(r).divide(HUNDRED.add(r), 10, RoundingMode.HALF_UP));
        row.set("taxamount" + s, money(taxAmount));
        row.set("tax" + s, tax);
        row.set("amount" + s, money(taxAmount.subtract(tax)));
        row.set("actcheckamount", money(taxAmount.subtract(tax)));
    }

    private static void basicQty(DynamicObject row, String s) {
        DynamicObject unit = row.getDynamicObject("unit" + s);
        DynamicObject basicUnit = row.getDynamicObject("basicunit" + s);
        BigDecimal qty = row.getBigDecimal("qty" + s);
        BigDecimal basic = unit == null || basicUnit == null ? qty
                : CommonUtil.getDesQtyConv(row.getDynamicObject("material" + s), unit, qty, basicUnit);
        row.set("basicqty" + s, basic == null ? qty : basic);
    }

    /** Header sums of the rows: sumqty, sumamount, sumtax, sumtaxamount. */
    @Override
    public void calSum(DynamicObject bill, String entryKey) {
        String s = suffix(entryKey);
        BigDecimal[] sums = {BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO};
        String[] fields = {"qty", "amount", "tax", "taxamount"};
        for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
            for (int i = 0; i < fields.length; i++) {
                sums[i] = sums[i].add(row.getBigDecimal(fields[i] + s));
            }
        }
        for (int i = 0; i < fields.length; i++) {
            bill.set("sum" + fields[i], sums[i]);
        }
    }

    /** The field suffix of an entry: the digit its key ends with ("entryentity1" gives "1"). */
    private static String suffix(String entryKey) {
        char last = entryKey.charAt(entryKey.length() - 1);
        return Character.isDigit(last) ? String.valueOf(last) : "";
    }
}
