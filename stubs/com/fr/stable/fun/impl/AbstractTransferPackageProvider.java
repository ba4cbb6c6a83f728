// Stand-in for the platform's extension point that maps old plugin class names to new ones.
package com.fr.stable.fun.impl;

public abstract class AbstractTransferPackageProvider {

    public abstract boolean accept(String packageClass);

    public abstract String transfer(String packageClass);
}
