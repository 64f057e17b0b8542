// Stand-in for the platform class kd.bos.entity.format.CurrencyFormat: a user's currency format settings.
package kd.bos.entity.format;

public class CurrencyFormat extends NumberFormat {
    private String currencySymbols = "";

    public String getCurrencySymbols() {
        return currencySymbols;
    }

    public void setCurrencySymbols(String currencySymbols) {
        this.currencySymbols = currencySymbols;
    }
}
