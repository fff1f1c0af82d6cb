package com.eldatro.saukintelli.protonobdpro2;

/**
 * The extra functions (erase, signal status, diagnosis status) live on ScanError's screen, which
 * takes the same "modelName" extra.
 */
public class extraFunction extends ScanError {
}
