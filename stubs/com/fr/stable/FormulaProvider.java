// Stand-in for the platform's FormulaProvider: a formula's text.
package com.fr.stable;

public interface FormulaProvider {

    void setContent(String content);

    String getContent();

    /**
     * The content less its leading "=".
     */
    String getPureContent();
}
