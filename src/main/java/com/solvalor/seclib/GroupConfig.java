package com.solvalor.seclib;

/**
 * Group to join, passed to SecLibJNI.addGroup and addGroup_ex; no Java code reads or sets it.
 */
public class GroupConfig {
}
