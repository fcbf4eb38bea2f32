/*
 * Supplies extra React packages; the list it returns is always new and empty, so nothing is added.
 */
package com.renvedor;

import com.facebook.react.ReactPackage;

import java.util.ArrayList;
import java.util.List;

public class BuildFlavorSpecificPackages {
    public List<ReactPackage> getPackages() {
        return new ArrayList<>();
    }
}
