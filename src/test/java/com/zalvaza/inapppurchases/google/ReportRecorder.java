/*
 * Turns each UnityProxyListener call into one line made of the method name and its arguments
 * separated by spaces, then stores and prints it. A Purchase argument expands to its product id,
 * token and description. The handler returns null, which suits these methods because all of them
 * return void.
 */
package com.zalvaza.inapppurchases.google;

import com.zalvaza.inapppurchases.google.data.Purchase;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/** The game's listener, a proxy as Unity's: records and prints each report, such as "ConsumeFailed coins ITEM_NOT_OWNED". */
class ReportRecorder {

    final List<String> reports = new ArrayList<>();

    final UnityProxyListener listener = (UnityProxyListener) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {UnityProxyListener.class}, (proxy, method, args) -> {
                StringBuilder line = new StringBuilder(method.getName());
                // The proxy passes null args for methods without parameters, hence the empty
                // array.
                for (Object arg : args == null ? new Object[0] : args) {
                    Purchase purchase = arg instanceof Purchase ? (Purchase) arg : null;
                    line.append(' ').append(purchase == null ? arg
                            : purchase.productId + " " + purchase.purchaseToken + " " + purchase.billingErrorDescription);
                }
                reports.add(line.toString());
                System.out.println(line);
                return null;
            });
}
