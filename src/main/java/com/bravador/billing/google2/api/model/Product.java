/*
 * A purchasable item: its sku, its display name, the developer payload sent with the purchase
 * flow, and a mutable bought flag. Equality and hashing use only sku, name and payload, so a
 * product keeps its place in a HashSet when setBought flips its flag.
 */
package com.bravador.billing.google2.api.model;

public class Product {
    final String sku;
    final String name;
    final String payload;
    boolean isBought;

    /**
     * Copies all four fields; the arguments go to the three-argument constructor in its sku,
     * payload, name order.
     */
    public Product(Product product) {
        this(product.sku, product.payload, product.name);
        isBought = product.isBought;
    }

    /**
     * The payload defaults to the empty string here.
     */
    public Product(String sku, String name) {
        this(sku, "", name);
    }

    public Product(String sku, String payload, String name) {
        this.sku = sku;
        this.name = name;
        this.payload = payload;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Product product = (Product) o;

        // Compares name, payload and sku in a null-safe way; two products that differ only in
        // isBought are equal.
        return !(name != null ? !name.equals(product.name) : product.name != null) && !(payload != null ? !payload.equals(product.payload) : product.payload != null) && !(sku != null ? !sku.equals(product.sku) : product.sku != null);

    }

    public String getName() {
        return name;
    }

    public String getPayload() {
        return payload;
    }

    public String getSku() {
        return sku;
    }

    @Override
    public int hashCode() {
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (sku != null ? sku.hashCode() : 0);
        result = 31 * result + (payload != null ? payload.hashCode() : 0);
        return result;
    }

    public boolean isBought() {
        return isBought;
    }

    public void setBought(boolean b) {
        isBought = b;
    }

    @Override
    public String toString() {
        return "Product{" +
                "name='" + name + '\'' +
                ", sku='" + sku + '\'' +
                ", payload='" + payload + '\'' +
                ", isBought=" + isBought +
                '}';
    }
}
