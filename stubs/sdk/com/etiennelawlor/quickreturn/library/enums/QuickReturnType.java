/*
 * Stand-in for QuickReturn's QuickReturnType (not the vendor's code): which views slide.
 */
package com.etiennelawlor.quickreturn.library.enums;

public enum QuickReturnType {
    HEADER
}
