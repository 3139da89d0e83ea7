/*
 * Callback for CatalogFilterDialog: one method takes a chosen list kind, key and price limit, the
 * other only a price limit.
 */
package com.dorvifen.catalog;

interface FilterReceiver
{
    public abstract void onFilter(final CatalogFilterDialog.ComicsFilter filter, final String key, final double maxPrice);

    public abstract void onFilter(final double maxPrice);
}
