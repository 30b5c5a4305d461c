/*
 * Gives each ASPFile implementation in this package a stored special type, which ASPFile callers
 * see as a string.
 */
package com.bridatix.asp.datamodel.filebrowser;

import com.bridatix.asp.common.datamodel.ASPFile;
import com.bridatix.asp.common.datamodel.ASPFileSpecialType;

abstract class BaseASPFile implements ASPFile {

    private ASPFileSpecialType specialType;

    public ASPFileSpecialType getSpecialType() {
        return specialType;
    }

    public void setSpecialType(ASPFileSpecialType type) {
        this.specialType = type;
    }

    @Override
    public String getSpecialDirectoryType() {
        // Returns the enum's toString text, or null when no special type has been set.
        return specialType != null ? specialType.toString() : null;
    }
}
