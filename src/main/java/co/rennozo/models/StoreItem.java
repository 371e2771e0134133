/*
 * A store product with a display name, an image resource, an optional price and a SKU, classified
 * as a fact pack, a fact type or a shirt. The first constructor records a fact count; the second
 * sets the count to -1 and can flag the item as a fact type. getItemType derives the category from
 * those fields. Prices can be set as a number or parsed from text, and a null price is shown as
 * "...".
 */
package co.rennozo.models;

import java.text.NumberFormat;

public class StoreItem {
    private final String name;
    @Deprecated
    public String sku;
    /**
     * Null until known; getPriceString then shows "...".
     */
    private Double price;
    private final int numFacts;
    private final int imageResourceId;
    private boolean isFactType;

    public StoreItem(int imageResourceId, String name, Double price, int numFacts, String sku) {
        this.imageResourceId = imageResourceId;
        this.name = name;
        this.price = price;
        this.numFacts = numFacts;
        this.sku = sku;
    }

    public StoreItem(int imageResourceId, String name, Double price, String sku, boolean isFactType) {
        this.imageResourceId = imageResourceId;
        this.name = name;
        this.price = price;
        // -1 means no fact count, which getItemType reads as a shirt unless isFactType is set.
        this.numFacts = -1;
        this.sku = sku;
        this.isFactType = isFactType;
    }

    public StoreItemType getItemType() {
        // The fact-type flag wins. Otherwise an empty SKU or no fact count gives SHIRT, and
        // anything else gives FACT_PACK: the first constructor with 50 facts and a non-empty sku
        // gives FACT_PACK, but with sku "" it gives SHIRT.
        if (isFactType)
            return StoreItemType.FACT_TYPE;
        if (getSku().isEmpty() || numFacts == -1)
            return StoreItemType.SHIRT;
        return StoreItemType.FACT_PACK;
    }

    public String getItemTypeString(){
        return getItemType().getName();
    }

    public int getImage() {
        return imageResourceId;
    }

    public String getName() {
        return name;
    }

    public Double getPrice() {
        return price;
    }

    public void setPrice(Double price){
        this.price = price;
    }

    public String getPriceString(){
        if (price == null) { return "..."; }
        // Formats with the default locale's currency, so the symbol and separators follow the
        // device.
        return NumberFormat.getCurrencyInstance().format(price);
    }

    // strips a leading $ before parsing; unparsable input leaves the price null
    public void setPriceString(String priceStr) {
        if (!priceStr.isEmpty() && priceStr.charAt(0) == '$'){
            priceStr = priceStr.substring(1);
        }

        Double value = null;
        try {
            // Any exception leaves the value null: "$4.99" becomes 4.99, while "abc" becomes null.
            value = Double.valueOf(priceStr);
        } catch (Exception ignored) {}

        this.price = value;
    }

    public int getNumFacts() {
        return numFacts;
    }

    public String getSku() {
        return sku;
    }

    public enum StoreItemType {
        FACT_PACK("Fact Pack"),
        FACT_TYPE("Fact Type"),
        SHIRT("Shirt");

        private final String mName;

        StoreItemType(String name) {
            this.mName = name;
        }

        /**
         * Package-private; outside the package, getItemTypeString is the way to read the label.
         */
        String getName() { return mName; }
    }
}
