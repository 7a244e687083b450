/*
 * Immutable description of one purchasable product; PurchaseManager copies each field into the
 * billing library's own ProductDescriptor during setup.
 */
package com.bravador.dinhunter.managers.purchases;

public class ProductDescriptor
{
    public final String productId;
    public final int productType;
    public final boolean noVerify;

    ProductDescriptor(String cProductId, int cProductType, boolean cIsNoVerify)
    {
        productId = cProductId;
        productType = cProductType;
        noVerify = cIsNoVerify;
    }
}
