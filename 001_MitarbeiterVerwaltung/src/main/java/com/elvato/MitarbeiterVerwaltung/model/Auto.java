/*
 * Plain data holder for one vehicle, filled through the setters or through the ten-argument
 * constructor, which leaves the service and status fields unset. Date fields are kept as text and
 * not parsed here. Wartung.pruefen reads the three service fields to rate the next service.
 */
package com.elvato.MitarbeiterVerwaltung.model;

/**
 * Ein Fahrzeug der Firma.
 */
public class Auto {

    private int id;
    private String kennzeichen;
    private String marke;
    private String modell;
    /**
     * Primitive, so an unset year reads 0.
     */
    private int baujahr;
    private String fahrgestellnummer;
    /**
     * Kept as entered; nothing here checks the format.
     */
    private String tuevEnddatum;  // dd.MM.yyyy, MM.yyyy oder Freitext
    private String konzessionEnddatum;
    private String versicherungKartenNr;
    private String standort;
    /**
     * Boxed so it can be null. Wartung.pruefen treats null and any value of zero or below the same
     * way and skips the mileage check.
     */
    private Integer wartungKm;  // Kilometerstand der nächsten Wartung; null/0 = keine
    /**
     * Wartung.datum parses this strictly; an empty or differently formatted value counts as no
     * date.
     */
    private String wartungDatum;  // dd.MM.yyyy
    /**
     * Added, trimmed, to the service text only when at least one service target exists.
     */
    private String wartungNotiz;
    /**
     * This class does not enforce the listed values; any string can be set.
     */
    private String autoStatus;  // BEREIT / WERKSTATT / BESETZT; leer = BEREIT
    /**
     * statusVon and statusBis are plain text, and no format is checked here.
     */
    private String statusVon;
    private String statusBis;

    /**
     * Lets the object be created empty and filled one field at a time.
     */
    public Auto() {
    }

    /**
     * Takes its arguments in field order; every field after standort keeps its default.
     */
    public Auto(int id, String kennzeichen, String marke, String modell,
                int baujahr, String fahrgestellnummer, String tuevEnddatum, String konzessionEnddatum,
                String versicherungKartenNr, String standort) {
        this.id = id;
        this.kennzeichen = kennzeichen;
        this.marke = marke;
        this.modell = modell;
        this.baujahr = baujahr;
        this.fahrgestellnummer = fahrgestellnummer;
        this.tuevEnddatum = tuevEnddatum;
        this.konzessionEnddatum = konzessionEnddatum;
        this.versicherungKartenNr = versicherungKartenNr;
        this.standort = standort;
    }

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getKennzeichen() { return kennzeichen; }
    public void setKennzeichen(String kennzeichen) { this.kennzeichen = kennzeichen; }
    public String getMarke() { return marke; }
    public void setMarke(String marke) { this.marke = marke; }
    public String getModell() { return modell; }
    public void setModell(String modell) { this.modell = modell; }
    public int getBaujahr() { return baujahr; }
    public void setBaujahr(int baujahr) { this.baujahr = baujahr; }
    public String getFahrgestellnummer() { return fahrgestellnummer; }
    public void setFahrgestellnummer(String fahrgestellnummer) { this.fahrgestellnummer = fahrgestellnummer; }
    public String getTuevEnddatum() { return tuevEnddatum; }
    public void setTuevEnddatum(String tuevEnddatum) { this.tuevEnddatum = tuevEnddatum; }
    public String getKonzessionEnddatum() { return konzessionEnddatum; }
    public void setKonzessionEnddatum(String konzessionEnddatum) { this.konzessionEnddatum = konzessionEnddatum; }
    public String getVersicherungKartenNr() { return versicherungKartenNr; }
    public void setVersicherungKartenNr(String versicherungKartenNr) { this.versicherungKartenNr = versicherungKartenNr; }
    public String getStandort() { return standort; }
    public void setStandort(String standort) { this.standort = standort; }
    public Integer getWartungKm() { return wartungKm; }
    public void setWartungKm(Integer wartungKm) { this.wartungKm = wartungKm; }
    public String getWartungDatum() { return wartungDatum; }
    public void setWartungDatum(String wartungDatum) { this.wartungDatum = wartungDatum; }
    public String getWartungNotiz() { return wartungNotiz; }
    public void setWartungNotiz(String wartungNotiz) { this.wartungNotiz = wartungNotiz; }
    public String getAutoStatus() { return autoStatus; }
    public void setAutoStatus(String autoStatus) { this.autoStatus = autoStatus; }
    public String getStatusVon() { return statusVon; }
    public void setStatusVon(String statusVon) { this.statusVon = statusVon; }
    public String getStatusBis() { return statusBis; }
    public void setStatusBis(String statusBis) { this.statusBis = statusBis; }
}
