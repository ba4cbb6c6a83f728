// Stand-in for the platform's extension point that names script files served to report pages.
package com.fr.stable.fun.impl;

public abstract class AbstractJavaScriptFileHandler {

    public abstract String[] pathsForFiles();
}
