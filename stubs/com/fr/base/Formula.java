// Stand-in for the platform's Formula: the text of a formula, "=" then a JEXL expression here.
package com.fr.base;

import com.fr.stable.FormulaProvider;

public class Formula implements FormulaProvider {

    private String content;

    public Formula() {
    }

    public Formula(String content) {
        this.content = content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    public String getPureContent() {
        if (content == null) {
            return "";
        }
        return content.startsWith("=") ? content.substring(1) : content;
    }
}
