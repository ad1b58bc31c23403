/*
 * Describes one stored vehicle file by name, size and upload time, as plain fields with an empty
 * constructor and setters.
 */
package com.elvato.MitarbeiterVerwaltung.model;

/**
 * Eine Datei im Unterlagen-Ordner eines Fahrzeugs.
 */
public class AutoDokument {

    private String dateiname;
    /**
     * Zero is a real size and is separate from the negative unknown marker.
     */
    private long groesse;  // Bytes; < 0 = unbekannt
    /**
     * Kept as text; nothing here parses it.
     */
    private String hochgeladenAm;  // ISO-Zeitpunkt mit Z

    public AutoDokument() {
    }

    public AutoDokument(String dateiname, long groesse, String hochgeladenAm) {
        this.dateiname = dateiname;
        this.groesse = groesse;
        this.hochgeladenAm = hochgeladenAm;
    }

    public String getDateiname() { return dateiname; }
    public void setDateiname(String dateiname) { this.dateiname = dateiname; }
    public long getGroesse() { return groesse; }
    public void setGroesse(long groesse) { this.groesse = groesse; }
    public String getHochgeladenAm() { return hochgeladenAm; }
    public void setHochgeladenAm(String hochgeladenAm) { this.hochgeladenAm = hochgeladenAm; }
}
