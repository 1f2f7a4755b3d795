package de.minerel.erp.common.request.generic;

/**
 * The CU-Request-Object for updating / creating a Dictionary Item
 */
public class DictionaryItemUpdateRequest extends DictionaryItemModificationItem {
}
