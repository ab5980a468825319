package com.nortetix.license.client;

import java.util.Date;

/**
 * What a license grants: the order it belongs to, the product, version and variant, the order,
 * expiration and latest usable release dates (milliseconds; 0 for none), the key it came from
 * and whom it is registered to.
 */
public class License {
    private final int orderID;
    private final short productCode;
    private final int version;
    private final int variant;
    private final long orderDate;
    private final long expirationDate;
    private final long maxReleaseDate;
    private final String encryptedKey;
    private final String registeredTo;

    public License(int orderID, short productCode, int version, int variant, long orderDate, long expirationDate,
                   long maxReleaseDate, String encryptedKey, String registeredTo) {
        this.orderID = orderID;
        this.productCode = productCode;
        this.version = version;
        this.variant = variant;
        this.orderDate = orderDate;
        this.expirationDate = expirationDate;
        this.maxReleaseDate = maxReleaseDate;
        this.encryptedKey = encryptedKey;
        this.registeredTo = registeredTo;
    }

    /**
     * The license of demo mode: order 0, no key.
     */
    static License demo(short productCode, int version) {
        return new License(0, productCode, version, 0, 0, 0, 0, "", "Demo");
    }

    public int getOrderID() {
        return orderID;
    }

    public short getProductCode() {
        return productCode;
    }

    public int getVersion() {
        return version;
    }

    public int getVariant() {
        return variant;
    }

    public long getOrderDate() {
        return orderDate;
    }

    public long getExpirationDate() {
        return expirationDate;
    }

    public String getEncryptedKey() {
        return encryptedKey;
    }

    public String getRegisteredTo() {
        return registeredTo;
    }

    @Override
    public String toString() {
        return "order " + orderID + ", product " + productCode + " version " + version + ", registered to " + registeredTo
            + (maxReleaseDate == 0 ? "" : ", releases until " + new Date(maxReleaseDate));
    }
}
