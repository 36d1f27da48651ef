/*
 * Derives each shop row's SKU list and pack sizes from one fixed SKU list by splitting each name
 * at its type prefix.
 */
package com.drasano.emojipoptw;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The shop's SKUs. Each SKU is "<type>_<pack size>", listed per type in row order.
 */
public class IAPHelper {

    /** Placeholder: no signature is checked in the app, the server checks the receipt. */
    public static final String IAP_BASE64_ENCODED_PUBLIC_KEY = "PLACEHOLDER_NOT_A_KEY";

    /**
     * Order within a type is row order, and pack sizes rise along each row.
     */
    public static final List<String> ITEM_LIST = Arrays.asList(
            "reveal_10", "reveal_30", "reveal_80", "reveal_200", "reveal_500",
            "skip_5", "skip_15", "skip_40", "skip_100", "skip_250",
            "remove_10", "remove_30", "remove_80", "remove_200");

    /** The SKUs of "reveal", "skip" or "remove", in row order. */
    public static List<String> getList(String type) {
        return new ArrayList<>(getMap(type).keySet());
    }

    /** SKU to pack size for the type, in row order. */
    public static HashMap<String, Integer> getMap(String type) {
        // LinkedHashMap keeps ITEM_LIST order, which getList relies on, even though the declared
        // type is HashMap.
        HashMap<String, Integer> map = new LinkedHashMap<>();
        for (String sku : ITEM_LIST) {
            // The "_" keeps a type from matching a longer type name. Example: type "skip" takes
            // "skip_15" and parses 15; an unknown type gives an empty map.
            if (sku.startsWith(type + "_")) {
                map.put(sku, Integer.parseInt(sku.substring(type.length() + 1)));
            }
        }
        return map;
    }
}
