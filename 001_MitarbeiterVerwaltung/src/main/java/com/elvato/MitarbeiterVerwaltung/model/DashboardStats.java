/*
 * Carries three dashboard counts as plain ints, filled through the three-argument constructor or
 * the setters.
 */
package com.elvato.MitarbeiterVerwaltung.model;

/**
 * Kennzahlen für das Dashboard.
 */
public class DashboardStats {

    /**
     * All counts default to 0, so an empty object shows zeros rather than a "not known" marker;
     * nothing here rejects negative values.
     */
    private int activeMitarbeiter;
    private int onlineDrivers;
    private int totalAutos;

    public DashboardStats() {
    }

    public DashboardStats(int activeMitarbeiter, int onlineDrivers, int totalAutos) {
        this.activeMitarbeiter = activeMitarbeiter;
        this.onlineDrivers = onlineDrivers;
        this.totalAutos = totalAutos;
    }

    public int getActiveMitarbeiter() { return activeMitarbeiter; }
    public void setActiveMitarbeiter(int activeMitarbeiter) { this.activeMitarbeiter = activeMitarbeiter; }
    public int getOnlineDrivers() { return onlineDrivers; }
    public void setOnlineDrivers(int onlineDrivers) { this.onlineDrivers = onlineDrivers; }
    public int getTotalAutos() { return totalAutos; }
    public void setTotalAutos(int totalAutos) { this.totalAutos = totalAutos; }
}
