/*
 * Checked exception that carries only a message text.
 */
package com.elvato.MitarbeiterVerwaltung.service;

public class UnauthorizedException extends Exception {
    public UnauthorizedException(String message) {
        super(message);
    }
}
