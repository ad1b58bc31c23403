/*
 * Holds three flags for one license plate, one for each required document type, telling whether it
 * is present.
 */
package com.elvato.MitarbeiterVerwaltung.model;

/**
 * Welche Pflicht-Unterlagen zu einem Kennzeichen hinterlegt sind.
 */
public class AutoDokumentStatus {

    /**
     * Identifies the vehicle by its plate, not by its id.
     */
    private String kennzeichen;
    /**
     * Each flag defaults to false, so an object made with the empty constructor reports all three
     * documents as missing until they are set.
     */
    private boolean fahrzeugschein;
    private boolean konzession;
    private boolean tuev;

    public AutoDokumentStatus() {
    }

    /**
     * Arguments follow field order.
     */
    public AutoDokumentStatus(String kennzeichen, boolean fahrzeugschein, boolean konzession, boolean tuev) {
        this.kennzeichen = kennzeichen;
        this.fahrzeugschein = fahrzeugschein;
        this.konzession = konzession;
        this.tuev = tuev;
    }

    public String getKennzeichen() { return kennzeichen; }
    public void setKennzeichen(String kennzeichen) { this.kennzeichen = kennzeichen; }
    public boolean isFahrzeugschein() { return fahrzeugschein; }
    public void setFahrzeugschein(boolean fahrzeugschein) { this.fahrzeugschein = fahrzeugschein; }
    public boolean isKonzession() { return konzession; }
    public void setKonzession(boolean konzession) { this.konzession = konzession; }
    public boolean isTuev() { return tuev; }
    public void setTuev(boolean tuev) { this.tuev = tuev; }
}
