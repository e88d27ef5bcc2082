/*
 * Fluent builder that fills one TelbetixDataNode, the item the printer writes into its children
 * arrays; setters chain, and build returns the same node each time, so reusing the builder changes
 * nodes already built.
 */
package com.telbetix.kokos.sdk.util;

import com.telbetix.kokos.sdk.model.data.TelbetixDataNode;
import com.telbetix.kokos.sdk.model.data.TelbetixDataObj;

public class TelbetixDataNodeBuilder {
    private final TelbetixDataNode node = new TelbetixDataNode();

    public static TelbetixDataNodeBuilder builder() {
        return new TelbetixDataNodeBuilder();
    }

    public TelbetixDataNodeBuilder value(String value) {
        node.setValue(value);
        return this;
    }

    public TelbetixDataNodeBuilder decode(String decode) {
        node.setDecode(decode);
        return this;
    }

    /**
     * Always wraps the two strings in a new TelbetixDataObj, replacing any object set before.
     */
    public TelbetixDataNodeBuilder obj(String t, String p) {
        node.setObj(new TelbetixDataObj(t, p));
        return this;
    }

    public TelbetixDataNodeBuilder fun(String fun) {
        node.setFun(fun);
        return this;
    }

    public TelbetixDataNodeBuilder icon(String icon) {
        node.setIcon(icon);
        return this;
    }

    public TelbetixDataNode build() {
        return node;
    }
}
