// Stand-in for the maker's store module (outside code): how a virtual item is bought.
package com.dralatec.store.purchaseTypes;

public abstract class PurchaseType {
}
