package com.pelsavio.pixiebob.dataimport.logProcessor.util;

/**
 * Names the logger that the generic date and field functions (TMFKFunction, WinEvtFunction) write
 * to.
 */
public class DefaultFunction {
}
